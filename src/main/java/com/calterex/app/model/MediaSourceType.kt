package com.calterex.app.model

enum class MediaSourceType {
    CAMERA,
    RTMP_STREAM,
    /**
     * SRT_STREAM sources play through datasource.SrtDataSource.
     */
    SRT_STREAM,
    IMAGE,
    VIDEO
}
