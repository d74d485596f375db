package com.calterex.app.model

// Streaming protocol options
enum class StreamingType {
    /**
     * Used as StreamingConfig.type; SrtDataSource always fails when opened.
     */
    RTMP,
    SRT
}
