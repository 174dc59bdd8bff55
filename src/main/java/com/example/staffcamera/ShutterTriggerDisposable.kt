/*
 * Removes MainActivity's shutter trigger on disposal; any other context is left unchanged.
 */
package com.example.staffcamera

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

class ShutterTriggerDisposable(private val context: Context) : DisposableEffectResult {
    override fun dispose() {
        (context as? MainActivity)?.setShutterTrigger(null)
    }
}
