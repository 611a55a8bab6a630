/*
 * Part of the ExoPlayer stand-in (a renderer): where a video's media comes from.
 */
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
