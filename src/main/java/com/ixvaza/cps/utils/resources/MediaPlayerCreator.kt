/*
 * Creates MediaPlayer instances from a raw resource id, using the context given at construction.
 */
package com.ixvaza.cps.utils.resources

import android.content.Context
import android.media.MediaPlayer

class MediaPlayerCreator(private val context: Context) {
    fun create(idRes: Int): MediaPlayer {
        return MediaPlayer.create(context, idRes)
    }
}
