/*
 * Checks PreferencesManager, MediaManager and StreamingManager directly, without an activity. One
 * MediaManager is built from the application for each test and released after it. The tests cover
 * how streaming settings are stored and read back, and how sources are added, updated, made
 * current and removed without disturbing the current source's players. They also cover which
 * ExoPlayer media source each source type yields, and two streaming loops, which are observed only
 * through the frames they log under the MediaManager tag.
 */
package com.calterex.app

import android.graphics.Bitmap
import android.view.View
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.calterex.app.manager.MediaManager
import com.calterex.app.manager.StreamingManager
import com.calterex.app.model.MediaSource
import com.calterex.app.model.MediaSourceType
import com.calterex.app.model.StreamingConfig
import com.calterex.app.model.StreamingType
import com.calterex.app.model.VideoQuality
import com.calterex.app.testing.TestHost.idleUntil
import com.calterex.app.utils.PreferencesManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/** The public calls of PreferencesManager, MediaManager and StreamingManager that the screens rest on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ManagersTest {

    @get:Rule
    val files = TemporaryFolder()

    /**
     * JUnit builds a new test instance for each test, so each test gets its own MediaManager.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val mediaManager = MediaManager(app)

    @After
    fun release() = mediaManager.release()

    @Test
    fun preferencesPreferRtmpAndSplitSrtHostAndPort() {
        val preferences = PreferencesManager(app)
        // Defaults when nothing is stored: SRT with an empty URL, no key and MEDIUM quality, and a
        // bitrate of 2500.
        assertEquals(StreamingConfig(StreamingType.SRT, "", null, VideoQuality.MEDIUM), preferences.getStreamingConfig())
        assertEquals(2500, preferences.getVideoBitrate())

        // An SRT URL is split into its host and port.
        preferences.saveStreamingConfig(StreamingConfig(StreamingType.SRT, "srt://10.0.0.5:7001", "sid", VideoQuality.LOW))
        assertEquals("10.0.0.5", preferences.getSrtHost())
        assertEquals(7001, preferences.getSrtPort())
        assertEquals(StreamingConfig(StreamingType.SRT, "srt://10.0.0.5:7001", "sid", VideoQuality.LOW), preferences.getStreamingConfig())
        // LOW quality maps to a width of 854 and a bitrate of 1000.
        assertEquals(854, preferences.getStreamingParams().width)
        assertEquals(1000, preferences.getStreamingParams().videoBitrate)
        // Saving what was read keeps the port.
        preferences.saveStreamingConfig(preferences.getStreamingConfig())
        assertEquals(7001, preferences.getSrtPort())

        // An SRT address with no port falls back to 9999.
        preferences.saveStreamingConfig(StreamingConfig(StreamingType.SRT, "srt-host", null, VideoQuality.HIGH))
        assertEquals(9999, preferences.getSrtPort())

        // A stored RTMP server wins over SRT.
        preferences.saveStreamingConfig(StreamingConfig(StreamingType.RTMP, "rtmp://host/live", null, VideoQuality.HIGH))
        assertEquals(StreamingConfig(StreamingType.RTMP, "rtmp://host/live", null, VideoQuality.HIGH), preferences.getStreamingConfig())
        preferences.saveVideoBitrate(1800)
        assertEquals(1800, preferences.getVideoBitrate())
    }

    @Test
    fun sourcesAreAddedUpdatedMadeCurrentAndRemoved() {
        // Titles carry a running number over all sources, whatever their type: "摄像头 1", "图片 2",
        // "RTMP 3".
        val camera = mediaManager.addCameraSource()
        val image = mediaManager.addImageSource("file:///a.png")
        val rtmp = mediaManager.addRtmpSource("rtmp://127.0.0.1:1/live", "key", 800)
        val sources = mediaManager.mediaSources.value!!
        assertEquals(listOf("摄像头 1", "图片 2", "RTMP 3"), sources.map { it.title })
        // The stream key is appended to the server URL after a "/".
        assertEquals("rtmp://127.0.0.1:1/live/key", mediaManager.getMediaSourceById(rtmp)!!.uri)
        assertEquals(800, mediaManager.getMediaSourceById(rtmp)!!.bufferDelayMs)

        val current = mediaManager.getMediaSourceById(image)!!
        mediaManager.setCurrentMediaSource(current)
        // Updating the current source also updates currentMediaSource, while the list keeps its
        // order.
        mediaManager.updateMediaSource(current.copy(volume = 0.3f, isMuted = true))
        assertEquals(0.3f, mediaManager.currentMediaSource.value!!.volume)
        assertEquals(listOf(camera, image, rtmp), mediaManager.mediaSources.value!!.map { it.id })
        // An unknown id is not added.
        mediaManager.updateMediaSource(current.copy(id = "unknown"))
        // The list keeps its three sources.
        assertEquals(3, mediaManager.mediaSources.value!!.size)

        // Removing the current source clears currentMediaSource.
        mediaManager.removeMediaSource(image)
        assertNull(mediaManager.currentMediaSource.value)
        assertEquals(listOf(camera, rtmp), mediaManager.mediaSources.value!!.map { it.id })

        // Removing streams that are not playing leaves the current one's players alone.
        val srt = mediaManager.addSrtSource("srt://127.0.0.1:1")
        val otherRtmp = mediaManager.addRtmpSource("rtmp://127.0.0.1:1/other")
        mediaManager.setCurrentMediaSource(mediaManager.getMediaSourceById(rtmp)!!)
        // Gives the ExoPlayer one media item, so a later count of 1 shows that removing the other
        // streams did not clear it.
        val exoPlayer = mediaManager.exoPlayer!!.apply { setMediaItem(MediaItem.fromUri("rtmp://127.0.0.1:1/live/key")) }
        val ijkPlayer = mediaManager.getIJKPlayer()
        mediaManager.removeMediaSource(srt)
        mediaManager.removeMediaSource(otherRtmp)
        assertSame(exoPlayer, mediaManager.exoPlayer)
        assertSame(ijkPlayer, mediaManager.getIJKPlayer())
        assertEquals(1, exoPlayer.mediaItemCount)
        assertEquals(rtmp, mediaManager.currentMediaSource.value!!.id)
    }

    @Test
    fun exoPlayerMediaSourcesByType() {
        // Builds a source with a fixed id and title, so only the type and URI vary between cases.
        fun source(type: MediaSourceType, uri: String?) = MediaSource("id", type, "t", uri)
        assertTrue(mediaManager.createExoPlayerMediaSource(source(MediaSourceType.VIDEO, "file:///v.mp4")) is ProgressiveMediaSource)
        assertTrue(mediaManager.createExoPlayerMediaSource(source(MediaSourceType.RTMP_STREAM, "rtmp://h/live")) is ProgressiveMediaSource)
        assertTrue(mediaManager.createExoPlayerMediaSource(source(MediaSourceType.SRT_STREAM, "srt://h:9000")) is ProgressiveMediaSource)
        // An SRT URI with no //host part yields no media source, and neither do a null URI or an
        // image.
        assertNull(mediaManager.createExoPlayerMediaSource(source(MediaSourceType.SRT_STREAM, "srt:no-host")))
        assertNull(mediaManager.createExoPlayerMediaSource(source(MediaSourceType.VIDEO, null)))
        assertNull(mediaManager.createExoPlayerMediaSource(source(MediaSourceType.IMAGE, "file:///a.png")))
    }

    /**
     * Counts the log lines of a tag that match a pattern; the streaming loops report progress only
     * through these logs.
     */
    private fun frames(tag: String, pattern: Regex) = ShadowLog.getLogsForTag(tag).count { pattern.containsMatchIn(it.msg) }

    @Test
    fun imageStreamingRunsOneStreamAtATime() {

        val file = File(files.root, "a.png")
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val image = MediaSource("id", MediaSourceType.IMAGE, "图片", file.toURI().toString())
        // A source that is not an image, and an image whose file does not exist, are both refused
        // with false.
        assertFalse(mediaManager.startImageStreaming(image.copy(type = MediaSourceType.VIDEO), "rtmp://h/live", 64, 48, 20, 1000))
        assertFalse(mediaManager.startImageStreaming(image.copy(uri = File(files.root, "missing.png").toURI().toString()), "rtmp://h/live", 64, 48, 20, 1000))

        assertTrue(mediaManager.startImageStreaming(image, "rtmp://h/live", 64, 48, 20, 1000))
        // A second start while one stream is running returns false.
        assertFalse(mediaManager.startImageStreaming(image, "rtmp://h/live", 64, 48, 20, 1000))
        // Waits for at least five pushed frames, each logged with its number.
        idleUntil(message = "image frames") { frames("MediaManager", Regex("推送第\\d+帧")) >= 5 }
        mediaManager.stopImageStreaming()
        // Once stopped, a new stream can start again.
        assertTrue(mediaManager.startImageStreaming(image, "rtmp://h/live", 64, 48, 20, 1000))
        mediaManager.stopImageStreaming()
    }

    @Test
    fun fragmentContentStreamingCapturesTheContainerView() {
        // Laid out to 200x100 so the captured frames have a size, which the log pattern below
        // checks.
        val container = View(app).apply { layout(0, 0, 200, 100) }
        val streamingManager = StreamingManager(app, mediaManager, container)
        val states = mutableListOf<StreamingManager.StreamingStatus>()
        // observeForever needs no lifecycle owner and records every status in order.
        streamingManager.streamingStatus.observeForever { states += it }

        streamingManager.startFragmentContentStreaming("rtmp://h/live")
        idleUntil(message = "captured frames") { frames("MediaManager", Regex("模拟推流帧 #\\d+: 200x100")) >= 3 }
        assertEquals(StreamingManager.StreamingStatus.STREAMING, states.last())

        streamingManager.stopStreaming()
        idleUntil { states.last() == StreamingManager.StreamingStatus.STOPPED }
        // Waits for the loop's end message, so the background loop has finished before release
        // runs.
        idleUntil { ShadowLog.getLogsForTag("MediaManager").any { it.msg.startsWith("Fragment视图推流循环结束") } }
    }
}
