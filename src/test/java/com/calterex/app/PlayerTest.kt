package com.calterex.app

import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.ContextThemeWrapper
import android.view.View
import com.calterex.app.adapter.PreviewWindowAdapter
import com.calterex.app.manager.CameraManager
import com.calterex.app.manager.MediaManager
import com.calterex.app.manager.MediaSourceViewManager
import com.calterex.app.media.IJKPlayerWrapper
import com.calterex.app.model.MediaSource
import com.calterex.app.model.MediaSourceType
import com.calterex.app.testing.TestHost
import com.calterex.app.testing.TestHost.idleUntil
import com.calterex.app.testing.TestMedia
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** IJKPlayerWrapper (the ExoPlayer wrapper every source plays through) and the older PreviewWindowAdapter. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    @get:Rule
    val files = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()

    private class Events : IJKPlayerWrapper.PlaybackListener {
        val seen = mutableListOf<String>()
        override fun onStarted() { seen += "started" }
        override fun onStopped() { seen += "stopped" }
        override fun onPaused() { seen += "paused" }
        override fun onError(error: String) { seen += "error: $error" }
        override fun onPrepared() { seen += "prepared" }
        override fun onBuffering(percent: Int) { seen += "buffering" }
        override fun onVideoSizeChanged(width: Int, height: Int) {}
    }

    @Test
    fun playsAFileStartsPausesAndSeeks() {
        TestHost.installAacDecoder()
        val file = File(files.root, "clip.flv").apply { writeBytes(TestMedia.flv()) }
        val player = IJKPlayerWrapper(app)
        val events = Events()
        player.setPlaybackListener(events)
        player.setVolume(1.5f)
        player.setMute(true)
        player.setLooping(true)

        player.playMedia(file.toURI().toString())
        idleUntil(message = "prepared") { "prepared" in events.seen }
        assertEquals(3018, player.getDuration())
        player.start()
        idleUntil(message = "playing") { player.isPlaying() }
        player.pause()
        assertFalse(player.isPlaying())
        assertTrue("paused" in events.seen)
        player.seekTo(2000)
        assertEquals(2000, player.getCurrentPosition())

        player.release()
        player.playMedia(file.toURI().toString())
        assertEquals("error: 播放器未初始化", events.seen.last())
    }

    @Test
    fun playMediaReportsABlankUrl() {
        val player = IJKPlayerWrapper(app)
        val events = Events()
        player.setPlaybackListener(events)
        player.playMedia(" ")
        assertEquals("error: 媒体URL为空", events.seen.last())
        player.release()
    }

    @Test
    fun previewWindowAdapterShowsEachTypeAndReportsClicks() {
        val context = ContextThemeWrapper(app, R.style.Theme_CalteRex)
        val mediaManager = MediaManager(context)
        val cameraManager = CameraManager(context)
        val clicked = mutableListOf<String>()
        val adapter = PreviewWindowAdapter(
            mediaManager, cameraManager, MediaSourceViewManager(context, mediaManager, cameraManager),
            onItemClick = { clicked += "item ${it.title}" },
            onSettingsClick = { clicked += "settings ${it.title}" }
        )
        val list = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            itemAnimator = null
            this.adapter = adapter
        }
        FrameLayout(context).addView(list)
        adapter.updateMediaSources(
            listOf(
                MediaSource("1", MediaSourceType.IMAGE, "图片", "file:///a.png"),
                MediaSource("2", MediaSourceType.RTMP_STREAM, "RTMP", "rtmp://127.0.0.1:1/live"),
                MediaSource("3", MediaSourceType.CAMERA, "摄像头")
            )
        )
        val relayout = {
            list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 400, 800)
        }
        relayout()
        val row = { position: Int -> list.findViewHolderForAdapterPosition(position)!!.itemView }
        assertEquals(View.VISIBLE, row(0).findViewById<View>(R.id.imageView).visibility)
        assertEquals(View.VISIBLE, row(1).findViewById<View>(R.id.vlcSurfaceView).visibility)
        listOf(R.id.cameraPreview, R.id.vlcSurfaceView, R.id.playerView, R.id.imageView).forEach {
            assertEquals(View.GONE, row(2).findViewById<View>(it).visibility)
        }

        adapter.setSelectedPosition(1)
        relayout()
        assertTrue(row(1).isSelected)
        row(0).performClick()
        row(1).findViewById<View>(R.id.btnSettings).performClick()
        assertEquals(listOf("item 图片", "settings RTMP"), clicked)
        adapter.cleanup()
        mediaManager.release()
    }
}
