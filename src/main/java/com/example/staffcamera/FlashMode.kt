package com.example.staffcamera

enum class FlashMode {
    OFF,
    AUTO,
    ON;

    /**
     * The flash control steps OFF, AUTO, ON and back to OFF.
     */
    fun next(): FlashMode = entries[(ordinal + 1) % entries.size]
}
