package com.calterex.app.model

// Streaming configuration data class
data class StreamingConfig(
    val type: StreamingType,
    val url: String,
    val streamKey: String? = null,
    val videoQuality: VideoQuality = VideoQuality.MEDIUM
)
