package com.calterex.app.model

enum class MediaSourceType {
    CAMERA,
    RTMP_STREAM,
    /**
     * SRT_STREAM sources cannot play, because SrtDataSource.open always throws.
     */
    SRT_STREAM,
    IMAGE,
    VIDEO
}
