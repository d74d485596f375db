/*
 * Stores and restores streaming settings in one private SharedPreferences file: a destination
 * (RTMP server and key, or SRT host, port and stream id), a separate source endpoint of the same
 * two kinds, and the video and audio encoding numbers. Simple save and get pairs handle each
 * group, while getStreamingConfig and saveStreamingConfig convert between those stored fields and
 * a StreamingConfig model. Saves use apply, so later reads in the same process see the new values
 * at once while the disk write happens in the background. Missing keys fall back to empty strings,
 * port 9999 or the DEFAULT_ numbers.
 */
package com.calterex.app.utils

import android.content.Context
import android.content.SharedPreferences
import com.calterex.app.model.StreamingConfig
import com.calterex.app.model.StreamingType
import com.calterex.app.model.VideoQuality

class PreferencesManager(context: Context) {

    /**
     * These strings are the names under which values sit in the file, so renaming one leaves
     * values saved under the old name unread.
     */
    companion object {
        private const val PREFS_NAME = "rtmp_director_prefs"

        // RTMP Keys
        private const val KEY_RTMP_SERVER = "rtmp_server"
        private const val KEY_RTMP_STREAM_KEY = "rtmp_stream_key"

        // SRT Keys
        private const val KEY_SRT_HOST = "srt_host"
        private const val KEY_SRT_PORT = "srt_port"
        private const val KEY_SRT_STREAM_ID = "srt_stream_id"

        // Video parameters
        private const val KEY_VIDEO_WIDTH = "video_width"
        private const val KEY_VIDEO_HEIGHT = "video_height"
        private const val KEY_VIDEO_FPS = "video_fps"
        private const val KEY_VIDEO_BITRATE = "video_bitrate"
        private const val KEY_AUDIO_BITRATE = "audio_bitrate"
        private const val KEY_SAMPLE_RATE = "sample_rate"

        /**
         * These are returned for any value not yet saved; the bitrates are in kbps, like the
         * stored ones.
         */
        private const val DEFAULT_WIDTH = 1280
        private const val DEFAULT_HEIGHT = 720
        private const val DEFAULT_FPS = 30
        private const val DEFAULT_VIDEO_BITRATE = 2500
        private const val DEFAULT_AUDIO_BITRATE = 128
        private const val DEFAULT_SAMPLE_RATE = 44100

        // Source RTMP Keys
        private const val KEY_SOURCE_RTMP_SERVER = "source_rtmp_server"
        private const val KEY_SOURCE_RTMP_STREAM_KEY = "source_rtmp_stream_key"

        // Source SRT Keys
        private const val KEY_SOURCE_SRT_HOST = "source_srt_host"
        private const val KEY_SOURCE_SRT_PORT = "source_srt_port"
        private const val KEY_SOURCE_SRT_STREAM_ID = "source_srt_stream_id"
    }

    /**
     * This is the single store every method here reads and writes, and MODE_PRIVATE keeps it to
     * this app.
     */
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // RTMP Configuration
    fun saveRtmpConfig(server: String, streamKey: String) {
        // Both values go through one editor, so they are written together by a single apply.
        sharedPreferences.edit()
            .putString(KEY_RTMP_SERVER, server)
            .putString(KEY_RTMP_STREAM_KEY, streamKey)
            .apply()
    }

    fun getRtmpServer(): String {
        // The elvis turns a null from getString into an empty string, so an empty result means
        // nothing was saved.
        return sharedPreferences.getString(KEY_RTMP_SERVER, "") ?: ""
    }

    fun getRtmpStreamKey(): String {
        return sharedPreferences.getString(KEY_RTMP_STREAM_KEY, "") ?: ""
    }

    // SRT Configuration
    fun saveSrtConfig(host: String, port: Int, streamId: String) {
        // The port is stored as an Int, while the host and stream id are stored as strings.
        sharedPreferences.edit()
            .putString(KEY_SRT_HOST, host)
            .putInt(KEY_SRT_PORT, port)
            .putString(KEY_SRT_STREAM_ID, streamId)
            .apply()
    }

    fun getSrtHost(): String {
        return sharedPreferences.getString(KEY_SRT_HOST, "") ?: ""
    }

    fun getSrtPort(): Int {
        // 9999 is returned when no SRT port has been saved, and saveStreamingConfig uses the same
        // number when parsing fails.
        return sharedPreferences.getInt(KEY_SRT_PORT, 9999)
    }

    fun getSrtStreamId(): String {
        return sharedPreferences.getString(KEY_SRT_STREAM_ID, "") ?: ""
    }

    // Streaming Parameters
    fun saveStreamingParams(
        width: Int,
        height: Int,
        fps: Int,
        videoBitrate: Int,
        audioBitrate: Int,
        sampleRate: Int
    ) {
        // All six values are overwritten at once and none is checked, so zero or negative numbers
        // are stored as given.
        sharedPreferences.edit()
            .putInt(KEY_VIDEO_WIDTH, width)
            .putInt(KEY_VIDEO_HEIGHT, height)
            .putInt(KEY_VIDEO_FPS, fps)
            .putInt(KEY_VIDEO_BITRATE, videoBitrate)
            .putInt(KEY_AUDIO_BITRATE, audioBitrate)
            .putInt(KEY_SAMPLE_RATE, sampleRate)
            .apply()
    }

    /**
     * Each field falls back on its own, so a partly saved set mixes stored and default values.
     */
    fun getStreamingParams(): StreamingParams {
        return StreamingParams(
            width = sharedPreferences.getInt(KEY_VIDEO_WIDTH, DEFAULT_WIDTH),
            height = sharedPreferences.getInt(KEY_VIDEO_HEIGHT, DEFAULT_HEIGHT),
            fps = sharedPreferences.getInt(KEY_VIDEO_FPS, DEFAULT_FPS),
            videoBitrate = sharedPreferences.getInt(KEY_VIDEO_BITRATE, DEFAULT_VIDEO_BITRATE),
            audioBitrate = sharedPreferences.getInt(KEY_AUDIO_BITRATE, DEFAULT_AUDIO_BITRATE),
            sampleRate = sharedPreferences.getInt(KEY_SAMPLE_RATE, DEFAULT_SAMPLE_RATE)
        )
    }

    /**
     * This reads the same key that getStreamingParams uses for videoBitrate, so the two always
     * agree.
     */
    fun getVideoBitrate(): Int {
        return sharedPreferences.getInt(KEY_VIDEO_BITRATE, DEFAULT_VIDEO_BITRATE)
    }

    /**
     * Only the video bitrate changes; the other five encoding values keep what is stored.
     */
    fun saveVideoBitrate(bitrate: Int) {
        sharedPreferences.edit()
            .putInt(KEY_VIDEO_BITRATE, bitrate)
            .apply()
    }

    // Get complete streaming configuration
    fun getStreamingConfig(): StreamingConfig {
        val rtmpServer = getRtmpServer()
        val rtmpStreamKey = getRtmpStreamKey()
        val srtHost = getSrtHost()
        val srtStreamId = getSrtStreamId()

        // The type is not stored but inferred: a non-empty RTMP server always gives RTMP, and SRT
        // is returned only when that server is empty, even if no SRT host was saved either.
        val streamingType = if (rtmpServer.isNotEmpty()) {
            StreamingType.RTMP
        } else {
            StreamingType.SRT
        }

        val url = when (streamingType) {
            StreamingType.RTMP -> rtmpServer
            // The stored host and port go back together, in the form saveStreamingConfig reads.
            StreamingType.SRT -> if (srtHost.isEmpty()) srtHost else "srt://$srtHost:${getSrtPort()}"
        }

        // For SRT, the stream id fills the config's stream key slot.
        val streamKey = when (streamingType) {
            StreamingType.RTMP -> rtmpStreamKey
            StreamingType.SRT -> srtStreamId
        }

        // Determine quality based on height
        val height = sharedPreferences.getInt(KEY_VIDEO_HEIGHT, DEFAULT_HEIGHT)
        // Only these three exact heights pick a preset; any other stored height, such as 540, is
        // reported as MEDIUM.
        val quality = when (height) {
            480 -> VideoQuality.LOW
            720 -> VideoQuality.MEDIUM
            1080 -> VideoQuality.HIGH
            else -> VideoQuality.MEDIUM
        }

        // An empty key or stream id becomes null, so the config carries no key rather than a blank
        // one.
        return StreamingConfig(
            type = streamingType,
            url = url,
            streamKey = if (streamKey.isEmpty()) null else streamKey,
            videoQuality = quality
        )
    }

    // Save streaming configuration
    fun saveStreamingConfig(config: StreamingConfig) {
        // Only the fields of the chosen type are written and the other type's fields stay, so
        // after saving an SRT config getStreamingConfig still reports RTMP while an RTMP server
        // remains stored.
        when (config.type) {
            StreamingType.RTMP -> {
                saveRtmpConfig(config.url, config.streamKey ?: "")
            }
            StreamingType.SRT -> {
                val host = if (config.url.startsWith("srt://")) {
                    config.url.substringAfter("srt://").substringBefore(":")
                } else {
                    config.url.substringBefore(":")
                }
                // The port is the text after the last colon; with no colon the whole url is
                // parsed, so "cam" fails and gives 9999.
                val port = try {
                    config.url.substringAfterLast(":").toInt()
                } catch (e: Exception) {
                    9999
                }
                saveSrtConfig(host, port, config.streamKey ?: "")
            }
        }

        // Save quality
        val (width, height) = when (config.videoQuality.height) {
            // The size is chosen from the preset's height, so a 720 preset stores 1280x720. The
            // division by 1000 truncates, so 2500500 bps is stored as 2500.
            480 -> Pair(854, 480)
            720 -> Pair(1280, 720)
            1080 -> Pair(1920, 1080)
            else -> Pair(1280, 720)
        }
        // Frame rate, audio bitrate and sample rate are fixed here rather than taken from the
        // config. The preset's bitrate is in bps; the stored one is in kbps like the defaults.
        saveStreamingParams(width, height, DEFAULT_FPS, config.videoQuality.bitrate / 1000, DEFAULT_AUDIO_BITRATE, DEFAULT_SAMPLE_RATE)
    }

    // Source RTMP Configuration
    fun saveSourceRtmpConfig(server: String, streamKey: String) {
        // Source settings use their own keys, so they never overwrite the destination values that
        // getStreamingConfig reads.
        sharedPreferences.edit()
            .putString(KEY_SOURCE_RTMP_SERVER, server)
            .putString(KEY_SOURCE_RTMP_STREAM_KEY, streamKey)
            .apply()
    }

    fun getSourceRtmpServer(): String {
        return sharedPreferences.getString(KEY_SOURCE_RTMP_SERVER, "") ?: ""
    }

    fun getSourceRtmpStreamKey(): String {
        return sharedPreferences.getString(KEY_SOURCE_RTMP_STREAM_KEY, "") ?: ""
    }

    // Source SRT Configuration
    fun saveSourceSrtConfig(host: String, port: Int, streamId: String) {
        sharedPreferences.edit()
            .putString(KEY_SOURCE_SRT_HOST, host)
            .putInt(KEY_SOURCE_SRT_PORT, port)
            .putString(KEY_SOURCE_SRT_STREAM_ID, streamId)
            .apply()
    }

    fun getSourceSrtHost(): String {
        return sharedPreferences.getString(KEY_SOURCE_SRT_HOST, "") ?: ""
    }

    fun getSourceSrtPort(): Int {
        // When unset, this defaults to 9999, the same fallback as the destination port.
        return sharedPreferences.getInt(KEY_SOURCE_SRT_PORT, 9999)
    }

    fun getSourceSrtStreamId(): String {
        return sharedPreferences.getString(KEY_SOURCE_SRT_STREAM_ID, "") ?: ""
    }

    // Clear all configurations
    fun clearAllConfigs() {
        // This removes every key in the file, including destination, source and encoding values,
        // so later reads return the fallbacks.
        sharedPreferences.edit().clear().apply()
    }
}
