/*
 * Part of the Facebook SDK stand-in: content for the share screen, put into its intent.
 */
package com.facebook.share.model;

import android.content.Intent;

public abstract class ShareContent {
    public abstract void putInto(Intent intent);
}
