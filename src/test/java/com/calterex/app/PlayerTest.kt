/*
 * Tests IJKPlayerWrapper directly, and PreviewWindowAdapter and the main output through
 * MediaSourceViewManager. The wrapper plays an FLV file from TestMedia, and an Events listener
 * records each callback as a string that tests wait on and compare. The adapter test binds three
 * source types into a RecyclerView that is measured and laid out by hand. It then watches
 * MediaSourceViewManager's previewPlayerPool drop and regain a row as the list scrolls. The last
 * test switches the main output between two videos and reads the private pools and the wrapped
 * ExoPlayer's volume through reflection.
 */
package com.calterex.app

import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.view.PreviewView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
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

    /**
     * Records each callback by name; buffering is recorded without its percent, and size changes
     * are ignored.
     */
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
        // The AAC decoder is installed before the FLV is played, as in the main-output test below.
        TestHost.installAacDecoder()
        val file = File(files.root, "clip.flv").apply { writeBytes(TestMedia.flv()) }
        val player = IJKPlayerWrapper(app)
        val events = Events()
        player.setPlaybackListener(events)
        // Volume, mute and looping are set before any media is loaded.
        player.setVolume(1.5f)
        player.setMute(true)
        player.setLooping(true)

        player.playMedia(file.toURI().toString())
        idleUntil(message = "prepared") { "prepared" in events.seen }
        // The duration in milliseconds is known once the file is prepared.
        assertEquals(3018, player.getDuration())
        player.start()
        idleUntil(message = "playing") { player.isPlaying() }
        player.pause()
        assertFalse(player.isPlaying())
        assertTrue("paused" in events.seen)
        player.seekTo(2000)
        // The position reflects the seek immediately, while playback is paused.
        assertEquals(2000, player.getCurrentPosition())

        player.release()
        player.playMedia(file.toURI().toString())
        // After release, playMedia reports an error through the listener instead of throwing.
        assertEquals("error: 播放器未初始化", events.seen.last())
    }

    @Test
    fun playMediaReportsABlankUrl() {
        val player = IJKPlayerWrapper(app)
        val events = Events()
        player.setPlaybackListener(events)
        // A URL of whitespace only is reported as empty.
        player.playMedia(" ")
        assertEquals("error: 媒体URL为空", events.seen.last())
        player.release()
    }

    @Test
    fun previewWindowAdapterShowsEachTypeAndReportsClicks() {
        // Item layouts are inflated from this context, so it carries the app theme.
        val context = ContextThemeWrapper(app, R.style.Theme_CalteRex)
        val mediaManager = MediaManager(context)
        val cameraManager = CameraManager(context)
        val clicked = mutableListOf<String>()
        val viewManager = MediaSourceViewManager(context, mediaManager, cameraManager)
        val adapter = PreviewWindowAdapter(
            mediaManager, cameraManager, viewManager,
            onItemClick = { clicked += "item ${it.title}" },
            onSettingsClick = { clicked += "settings ${it.title}" }
        )
        val list = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            // No item animator, so updates and scrolls apply at once, without animations left
            // pending.
            itemAnimator = null
            this.adapter = adapter
        }
        // Gives the list a parent, as a RecyclerView in a real layout has.
        FrameLayout(context).addView(list)
        val sources = listOf(
            MediaSource("1", MediaSourceType.IMAGE, "图片", "file:///a.png"),
            MediaSource("2", MediaSourceType.RTMP_STREAM, "RTMP", "rtmp://127.0.0.1:1/live"),
            MediaSource("3", MediaSourceType.CAMERA, "摄像头")
        )
        adapter.updateMediaSources(sources)
        // With no window around the list, measuring and laying it out by hand is what binds the
        // rows; the height decides how many rows are on screen.
        val relayout = { height: Int ->
            list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 400, height)
        }
        relayout(800)
        val row = { position: Int -> list.findViewHolderForAdapterPosition(position)!!.itemView }
        assertEquals(View.VISIBLE, row(0).findViewById<View>(R.id.imageView).visibility)
        // The RTMP row previews in vlcSurfaceView, and the camera row hides all four preview
        // views.
        assertEquals(View.VISIBLE, row(1).findViewById<View>(R.id.vlcSurfaceView).visibility)
        listOf(R.id.cameraPreview, R.id.vlcSurfaceView, R.id.playerView, R.id.imageView).forEach {
            assertEquals(View.GONE, row(2).findViewById<View>(it).visibility)
        }

        adapter.setSelectedPosition(1)
        // The relayout rebinds the rows, so the selected one shows isSelected.
        relayout(800)
        assertTrue(row(1).isSelected)
        row(0).performClick()
        row(1).findViewById<View>(R.id.btnSettings).performClick()
        assertEquals(listOf("item 图片", "settings RTMP"), clicked)

        // The RTMP row scrolled off and back from the cache shows its preview again.
        adapter.updateMediaSources(sources + MediaSource("4", MediaSourceType.CAMERA, "摄像头 4") + MediaSource("5", MediaSourceType.CAMERA, "摄像头 5"))
        relayout(200)
        assertTrue("2" in pool(viewManager, "previewPlayerPool"))
        list.scrollBy(0, 300)
        assertFalse("2" in pool(viewManager, "previewPlayerPool"))
        list.scrollBy(0, -300)
        assertTrue("2" in pool(viewManager, "previewPlayerPool"))
        adapter.cleanup()
        mediaManager.release()
    }

    /** One of MediaSourceViewManager's player pools, by field name. */
    private fun pool(manager: MediaSourceViewManager, name: String): Map<*, *> =
        MediaSourceViewManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(manager) as Map<*, *>

    /**
     * Reads the private ExoPlayer inside the wrapper to get its actual volume.
     */
    private fun volume(player: IJKPlayerWrapper): Float =
        (IJKPlayerWrapper::class.java.getDeclaredField("exoPlayer").apply { isAccessible = true }.get(player) as ExoPlayer).volume

    @Test
    fun mainOutputKeepsTheUsersMuteAndVolumeAndCleanupKeepsOtherSources() {
        TestHost.installAacDecoder()
        val context = ContextThemeWrapper(app, R.style.Theme_CalteRex)
        val mediaManager = MediaManager(context)
        val manager = MediaSourceViewManager(context, mediaManager, CameraManager(context))
        manager.initializeViews(PlayerView(context), SurfaceView(context), PreviewView(context), ImageView(context), View(context))
        val uri = File(files.root, "clip.flv").apply { writeBytes(TestMedia.flv()) }.toURI().toString()
        val first = MediaSource("1", MediaSourceType.VIDEO, "视频 1", uri)
        // The second id begins with the first, so cleanup of "1" must not remove it; pool keys
        // combine type and id, as in "VIDEO_11".
        val second = MediaSource("11", MediaSourceType.VIDEO, "视频 11", uri)

        manager.switchMediaSource(first)
        manager.setVolume(0.4f)
        manager.setMute(true)
        // The mute set while the first source played carries over, so the new player starts at
        // volume 0.
        manager.switchMediaSource(second)
        val player = pool(manager, "ijkPlayerPool")["VIDEO_11"] as IJKPlayerWrapper
        assertEquals(0f, volume(player))
        manager.setMute(false)
        // Unmuting restores the user's volume of 0.4.
        assertEquals(0.4f, volume(player))

        // Cleaning up source "1" leaves source "11" playing.
        manager.cleanupMediaSource("1")
        assertEquals(setOf("VIDEO_11"), pool(manager, "ijkPlayerPool").keys)
        // The remaining source still prepares after the cleanup and reports the clip's 3018 ms.
        idleUntil(message = "prepared") { manager.getDuration() == 3018L }
        manager.cleanup()
        mediaManager.release()
    }
}
