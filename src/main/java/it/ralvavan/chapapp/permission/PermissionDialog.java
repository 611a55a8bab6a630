/*
 * Shows a non-cancellable alert with the message and allow and deny buttons; the caller's listener
 * runs only on allow, and deny just dismisses the alert.
 */
package it.ralvavan.chapapp.permission;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import it.ralvavan.chapapp.R;

public class PermissionDialog {

    public static void show(AppCompatActivity activity, String message, DialogInterface.OnClickListener onPositiveClick) {

        new AlertDialog.Builder(activity)
                .setPositiveButton(R.string.permission_allow, onPositiveClick)
                .setNegativeButton(R.string.permission_deny, null)
                .setCancelable(false)
                .setMessage(message).show();

    }
}
