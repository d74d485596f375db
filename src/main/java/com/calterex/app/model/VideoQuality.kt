package com.calterex.app.model

// Video quality presets
enum class VideoQuality(val height: Int, val bitrate: Int) {
    /**
     * bitrate is in bits per second, so 1_000_000 means 1 Mbps.
     */
    LOW(480, 1_000_000),     // 480p, 1 Mbps
    MEDIUM(720, 2_500_000),  // 720p, 2.5 Mbps
    HIGH(1080, 5_000_000)    // 1080p, 5 Mbps
}
