/*
 * Sign-in provider contract: start login, take forwarded activity results, expose user id.
 */
package it.ralvavan.chapapp.login;

import android.content.Intent;

public interface LoginManager {
   void login();
   void onActivityResult(int requestCode, int resultCode, Intent data);
   String getUserId();
}
