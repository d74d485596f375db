/*
 * Holds the six encoding values that PreferencesManager reads together in one call.
 */
package com.calterex.app.utils

data class StreamingParams(
    val width: Int,
    val height: Int,
    val fps: Int,
    val videoBitrate: Int,
    val audioBitrate: Int,
    val sampleRate: Int
)
