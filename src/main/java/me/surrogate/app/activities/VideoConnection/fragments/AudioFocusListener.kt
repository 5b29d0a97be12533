/*
 * Receives audio focus changes from AudioManager and takes no action on any of them.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.media.AudioManager

internal object AudioFocusListener: AudioManager.OnAudioFocusChangeListener{
    override fun onAudioFocusChange(focusChange: Int) {
    }

}
