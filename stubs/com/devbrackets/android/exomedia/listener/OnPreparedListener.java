/*
 * Part of the ExoMedia stand-in: told when the video can play.
 */
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
