/*
 * Callback contract for audio focus changes, where loss also reports whether ducking is allowed.
 */
package com.Ralsalia.truckingtodaytv.interfaces

interface IStreamFocusableListener {
    fun onLostAudioFocus(canDuck: Boolean)

    fun onGainedAudioFocus()
}
