/*
 * Drives the stream-out side of MainActivity and the simpler push screen, StreamFragment, against
 * local sockets. Settings go in through the dialog that btnStartStreaming opens and are confirmed
 * with btnConfirm. They are checked by opening that dialog again in a fresh activity, and
 * StreamingManager's pushed URL is read back from its log. Start, stop and error cases watch
 * tvStreamingStatus and the button label; listener and udpListener give a peer that answers,
 * closedPort and closedUdpPort one that does not. Every socket a helper opens goes into servers
 * and is closed in @After, which ends its accept or receive thread.
 */
package com.calterex.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.camera.core.CameraState
import androidx.recyclerview.widget.RecyclerView
import com.calterex.app.fragment.StreamFragment
import com.calterex.app.manager.MediaManager
import com.calterex.app.manager.StreamingManager
import com.calterex.app.model.StreamingConfig
import com.calterex.app.model.StreamingType
import com.calterex.app.testing.TestHost
import com.calterex.app.testing.TestHost.idleUntil
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** Stream out from the main screen, and the plain camera push screen (StreamFragment). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w720dp-h900dp")
class StreamingTest {

    private val servers = mutableListOf<Closeable>()

    @After
    fun close() = servers.forEach { it.close() }

    /** A local stand-in for the push server: accepts connections and holds them open. */
    private fun listener(): ServerSocket = ServerSocket(0).also { server ->
        servers += server
        // Accepted sockets are never closed by the test, so each connection stays up; accept fails
        // once the server is closed, ending the loop.
        thread(isDaemon = true) { while (runCatching { server.accept() }.isSuccess) Unit }
    }

    /**
     * Binds a free port and closes it at once, so nothing listens there when the test connects.
     */
    private fun closedPort(): Int = ServerSocket(0).use { it.localPort }

    /** A local stand-in for an SRT listener: counts the datagrams it receives and answers each. */
    private fun udpListener(received: AtomicInteger): DatagramSocket = DatagramSocket(0).also { socket ->
        servers += socket
        // Each datagram received is counted and answered with a one-byte datagram to its sender;
        // the loop ends when close() makes receive fail.
        thread(isDaemon = true) {
            val packet = DatagramPacket(ByteArray(1500), 1500)
            while (runCatching { socket.receive(packet) }.isSuccess) {
                received.incrementAndGet()
                socket.send(DatagramPacket(ByteArray(1), 1, packet.socketAddress))
            }
        }
    }

    /**
     * Same as closedPort, for UDP: the port is released before the push starts.
     */
    private fun closedUdpPort(): Int = DatagramSocket(0).use { it.localPort }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * The same button opens the settings dialog when idle and stops the stream while streaming.
     */
    private fun openStreamingSettings(activity: MainActivity) {
        activity.findViewById<Button>(R.id.btnStartStreaming).performClick()
    }

    /**
     * Picks RTMP or SRT first, then fills the URL and key fields of the latest dialog.
     */
    private fun fill(rtmp: Boolean, url: String, key: String) {
        dialog().findViewById<RadioButton>(if (rtmp) R.id.rbRtmp else R.id.rbSrt).isChecked = true
        dialog().findViewById<EditText>(R.id.etStreamUrl).setText(url)
        dialog().findViewById<EditText>(R.id.etStreamKey).setText(key)
    }

    /**
     * Returns a String so it compares equal to getString results.
     */
    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun settingsDialogRefusesAnEmptyUrlAndComesBackPrefilled() {
        // The controller is kept so this activity can be taken through pause, stop and destroy.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        openStreamingSettings(first.get())
        // Confirming with nothing filled in leaves the dialog open and sets the SRT prompt as the
        // URL field's error.
        dialog().findViewById<View>(R.id.btnConfirm).performClick()
        assertEquals(first.get().getString(R.string.enter_srt_url), dialog().findViewById<EditText>(R.id.etStreamUrl).error)
        assertTrue(dialog().isShowing)

        // A closed port, so any connection the confirm starts finds no server.
        val url = "rtmp://127.0.0.1:${closedPort()}/live"
        fill(rtmp = true, url = url, key = "abc")
        // Every field gets a non-default value, each checked again below.
        dialog().findViewById<Spinner>(R.id.spinnerQuality).setSelection(2)
        dialog().findViewById<EditText>(R.id.etBitrate).setText("3000")
        dialog().findViewById<View>(R.id.btnConfirm).performClick()
        // Destroying the first activity means the values seen next must come from outside that
        // instance.
        first.pause().stop().destroy()

        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        openStreamingSettings(second)
        // The second activity's dialog comes back with the protocol, URL, key, quality position 2
        // and bitrate 3000 entered before.
        assertTrue(dialog().findViewById<RadioButton>(R.id.rbRtmp).isChecked)
        assertEquals(url, dialog().findViewById<EditText>(R.id.etStreamUrl).text.toString())
        assertEquals("abc", dialog().findViewById<EditText>(R.id.etStreamKey).text.toString())
        assertEquals(2, dialog().findViewById<Spinner>(R.id.spinnerQuality).selectedItemPosition)
        assertEquals("3000", dialog().findViewById<EditText>(R.id.etBitrate).text.toString())
    }

    @Test
    fun srtSettingsKeepHostPortAndStreamId() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        openStreamingSettings(first.get())
        fill(rtmp = false, url = "srt://127.0.0.1:${closedPort()}", key = "sid")
        // The expected URL is read from the field itself after fill, then compared with the field
        // in the next activity.
        val url = dialog().findViewById<EditText>(R.id.etStreamUrl).text.toString()
        dialog().findViewById<View>(R.id.btnConfirm).performClick()
        first.pause().stop().destroy()

        openStreamingSettings(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        assertTrue(dialog().findViewById<RadioButton>(R.id.rbSrt).isChecked)
        assertEquals(url, dialog().findViewById<EditText>(R.id.etStreamUrl).text.toString())
        // For SRT the key field holds the stream id, and it comes back as typed.
        assertEquals("sid", dialog().findViewById<EditText>(R.id.etStreamKey).text.toString())
    }

    @Test
    fun theStreamKeyJoinsTheUrlByProtocol() {
        val app = RuntimeEnvironment.getApplication()
        // One TCP listener serves both protocols here; only the URL written to the log is checked.
        val port = listener().localPort
        // Clears the log, starts a fresh StreamingManager with config, and returns what follows
        // the connection-start prefix in its first such log line.
        fun pushedUrl(config: StreamingConfig): String {
            ShadowLog.clear()
            StreamingManager(app, MediaManager(app), View(app)).startStreaming(config)
            // startStreaming logs asynchronously, so the looper runs until the line shows up.
            idleUntil { ShadowLog.getLogsForTag("StreamingManager").any { it.msg.startsWith("连接开始: ") } }
            return ShadowLog.getLogsForTag("StreamingManager").first { it.msg.startsWith("连接开始: ") }.msg.removePrefix("连接开始: ")
        }
        val rtmp = "rtmp://127.0.0.1:$port/live"
        // RTMP adds a non-empty key as one more path segment: .../live with abc gives
        // .../live/abc.
        assertEquals("$rtmp/abc", pushedUrl(StreamingConfig(StreamingType.RTMP, rtmp, "abc")))
        // An empty key leaves the RTMP URL unchanged, with no trailing slash.
        assertEquals(rtmp, pushedUrl(StreamingConfig(StreamingType.RTMP, rtmp, "")))
        val srt = "srt://127.0.0.1:$port"
        // SRT carries the key as a streamid query parameter instead.
        assertEquals("$srt?streamid=abc", pushedUrl(StreamingConfig(StreamingType.SRT, srt, "abc")))
    }

    @Test
    fun streamOutOverSrtThenRtmpReachesStreamingAgainstListenersAndStopsOnTap() {
        // One activity serves both runs, so the RTMP start also checks that stopping the SRT
        // stream left the activity able to start again.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Counts datagrams reaching the SRT listener across the whole test.
        val datagrams = AtomicInteger()
        // SRT goes over UDP; the RTMP push after it still connects over TCP.
        for ((rtmp, url) in listOf(
            false to "srt://127.0.0.1:${udpListener(datagrams).localPort}",
            true to "rtmp://127.0.0.1:${listener().localPort}/live"
        )) {
            openStreamingSettings(activity)
            fill(rtmp = rtmp, url = url, key = "abc")
            dialog().findViewById<View>(R.id.btnConfirm).performClick()
            // Waits for the started status; only then has the button flipped to stop_streaming.
            idleUntil(message = "streaming to $url") { text(activity, R.id.tvStreamingStatus) == activity.getString(R.string.streaming_started) }
            assertEquals(activity.getString(R.string.stop_streaming), text(activity, R.id.btnStartStreaming))

            // Tapping the same button while streaming stops the stream.
            activity.findViewById<Button>(R.id.btnStartStreaming).performClick()
            idleUntil { text(activity, R.id.tvStreamingStatus) == activity.getString(R.string.streaming_stopped) }
            assertEquals(activity.getString(R.string.start_streaming), text(activity, R.id.btnStartStreaming))
        }
        // Exactly one datagram reached the UDP listener during the SRT run; the RTMP run goes over
        // TCP and adds none.
        assertEquals(1, datagrams.get())
    }

    @Test
    fun streamOutWithNothingListeningShowsTheError() {
        // Each protocol gets a port that was just released, so the push has nothing to reach.
        for ((rtmp, url) in listOf(false to "srt://127.0.0.1:${closedUdpPort()}", true to "rtmp://127.0.0.1:${closedPort()}/live")) {
            // A new activity per run, so neither run sees state left by the other.
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            openStreamingSettings(activity)
            fill(rtmp = rtmp, url = url, key = "")
            dialog().findViewById<View>(R.id.btnConfirm).performClick()
            // The expected status is error_message formatted with error_occurred.
            val error = activity.getString(R.string.error_message, activity.getString(R.string.error_occurred))
            idleUntil(message = "error from $url") { text(activity, R.id.tvStreamingStatus) == error }
            // After the failure the button offers to start again.
            assertEquals(activity.getString(R.string.start_streaming), text(activity, R.id.btnStartStreaming))
        }
    }

    /**
     * Builds the options menu into a RoboMenu, selects the item titled streaming_simple, and waits
     * until the fragment occupies android.R.id.content.
     */
    private fun openStreamFragment(activity: MainActivity): StreamFragment {
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == activity.getString(R.string.streaming_simple) }
        activity.onOptionsItemSelected(item)
        idleUntil { activity.supportFragmentManager.findFragmentById(android.R.id.content) is StreamFragment }
        return activity.supportFragmentManager.findFragmentById(android.R.id.content) as StreamFragment
    }

    @Test
    fun streamFragmentRefusesAnEmptyOrNonRtmpUrl() {
        // Granted up front, unlike the next test, where the start tap first asks for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val fragment = openStreamFragment(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        val view = fragment.requireView()
        // An empty URL is refused with a toast.
        view.findViewById<Button>(R.id.btnStartStop).performClick()
        assertEquals("请输入推流地址", ShadowToast.getTextOfLatestToast())
        // Only RTMP URLs are accepted; an srt URL gets a different toast.
        view.findViewById<EditText>(R.id.etStreamUrl).setText("srt://127.0.0.1:9000")
        view.findViewById<Button>(R.id.btnStartStop).performClick()
        assertEquals("请输入有效的RTMP地址", ShadowToast.getTextOfLatestToast())
        // Both refusals leave the status at its stopped text.
        assertEquals("已停止", view.findViewById<TextView>(R.id.tvStreamStatus).text)
    }

    @Test
    fun streamFragmentPausesTheMainCameraAndStreamsToAListener() {
        // The camera exists only through TestHost, and the finally block shuts CameraX down so
        // later tests do not inherit this provider's state.
        val camera = TestHost.installBackCamera()
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val activity = controller.get()
            val strip = activity.findViewById<RecyclerView>(R.id.rvPreviewWindows)
            idleUntil { strip.findViewHolderForAdapterPosition(0) != null }
            // Adds a camera source through the first strip item's add control and the add_camera
            // menu item.
            strip.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.addSourceLayout).performClick()
            ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.add_camera, 0)
            idleUntil { strip.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.videoPreviewLayout)?.isShown == true }
            // Tapping the camera's preview opens it in the main view.
            strip.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.videoPreviewLayout).performClick()
            idleUntil(message = "main camera open") { TestHost.isOpen(camera) }

            val view = openStreamFragment(activity).requireView()
            // The fragment goes on the back stack, which the back press below pops.
            assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
            // Showing the fragment closes the main camera.
            idleUntil(message = "main camera stopped") { camera.cameraState.value?.type == CameraState.Type.CLOSED }

            // The listener holds the TCP connection open; the key sits in the URL path.
            view.findViewById<EditText>(R.id.etStreamUrl).setText("rtmp://127.0.0.1:${listener().localPort}/live/abc")
            view.findViewById<Button>(R.id.btnStartStop).performClick()
            // The tap asks for the microphone; granting it starts the stream.
            val request = shadowOf(activity).lastRequestedPermission
            // The tap asks for RECORD_AUDIO alone.
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
            // The grant is delivered by hand through the activity's permission callback, with the
            // request code the tap used.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            // The status text 推流中 marks an active stream.
            idleUntil(message = "streaming") { view.findViewById<TextView>(R.id.tvStreamStatus).text == "推流中" }
            assertEquals("停止推流", view.findViewById<Button>(R.id.btnStartStop).text)
            // After the switch, the wait below lets start/stop become enabled again before it is
            // tapped.
            view.findViewById<Button>(R.id.btnSwitchCamera).performClick()
            assertEquals("切换到前置摄像头", ShadowToast.getTextOfLatestToast())
            idleUntil { view.findViewById<Button>(R.id.btnStartStop).isEnabled }
            view.findViewById<Button>(R.id.btnStartStop).performClick()
            // Stopping returns the status to its stopped text.
            idleUntil { view.findViewById<TextView>(R.id.tvStreamStatus).text == "已停止" }

            // Leaving within three seconds of a start: the button's delayed reset finds no view.
            view.findViewById<Button>(R.id.btnStartStop).performClick()
            // The back press pops the fragment right after the new start, before the delayed reset
            // has run.
            activity.onBackPressedDispatcher.onBackPressed()
            idleUntil { activity.supportFragmentManager.backStackEntryCount == 0 }
            // Four seconds of main-looper time passes the three-second delay, so the reset fires
            // while the fragment's view is gone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            // Leaving the fragment opens the main camera again.
            idleUntil(message = "main camera resumed") { TestHost.isOpen(camera) }
        } finally {
            TestHost.shutDownCamera()
        }
    }
}
