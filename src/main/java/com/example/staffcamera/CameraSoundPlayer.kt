/*
 * Plays the platform's MediaActionSound shutter, video-start and video-stop sounds. The player is
 * made and all three sounds are loaded on the first play call, then reused for every later one.
 */
package com.example.staffcamera

import android.media.MediaActionSound

/**
 * The system's own camera sounds: shutter, video start and video stop.
 */
object CameraSoundPlayer {
    private val sound by lazy {
        MediaActionSound().apply {
            load(MediaActionSound.SHUTTER_CLICK)
            load(MediaActionSound.START_VIDEO_RECORDING)
            load(MediaActionSound.STOP_VIDEO_RECORDING)
        }
    }

    fun playShutter() = sound.play(MediaActionSound.SHUTTER_CLICK)

    fun playVideoStart() = sound.play(MediaActionSound.START_VIDEO_RECORDING)

    fun playVideoStop() = sound.play(MediaActionSound.STOP_VIDEO_RECORDING)
}
