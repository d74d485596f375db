package com.calterex.app.model

// Streaming protocol options
enum class StreamingType {
    /**
     * Used as StreamingConfig.type.
     */
    RTMP,
    SRT
}
