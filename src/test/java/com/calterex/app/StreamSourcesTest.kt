/*
 * Exercises the RTMP and SRT input sources at three levels: SrtDataSource reads against a local
 * UDP sender, the add-source dialog's URL checks, and the full add-then-play path in MainActivity.
 * That last path runs against a local TCP server serving FLV and a UDP sender serving MPEG-TS. The
 * helper servers bind port 0 so the system picks a free port, register their sockets in
 * closeables, and run daemon threads that end once @After closes those sockets. Dialog tests reach
 * the add dialog through the last item of the preview strip and its popup menu, then fill and
 * confirm it with confirm.
 */
package com.calterex.app

import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.recyclerview.widget.RecyclerView
import com.calterex.app.datasource.SrtDataSource
import com.calterex.app.testing.TestHost
import com.calterex.app.testing.TestHost.idleUntil
import com.calterex.app.testing.TestMedia
import com.google.android.material.textfield.TextInputLayout
import io.github.thibaultbee.srtdroid.models.Socket
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.ServerSocket
import java.net.SocketAddress
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** RTMP and SRT sources: the add dialog, the connection test and playback through the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w720dp-h900dp")
class StreamSourcesTest {

    /**
     * Every socket a helper opens goes here and is closed after each test, so its loop threads
     * stop and the port is freed.
     */
    private val closeables = mutableListOf<AutoCloseable>()

    @After
    fun close() = closeables.forEach { it.close() }

    /** Answers each caller's first datagram with [payload], cut into SRT-sized datagrams. */
    private fun udpSender(payload: ByteArray, delayMs: Long = 0): DatagramSocket {
        // Port 0 lets the system choose a free port; tests read it back as localPort.
        val socket = DatagramSocket(0).also { closeables += it }
        thread(isDaemon = true) {
            // Only the sender's address is used, so a 64-byte buffer is enough; receive truncates
            // a longer datagram to fit.
            val hello = DatagramPacket(ByteArray(64), 64)
            while (!socket.isClosed) {
                // A failed receive, which happens once close() shuts the socket, ends the loop and
                // the thread.
                runCatching { socket.receive(hello) }.onFailure { return@thread }
                val to: SocketAddress = hello.socketAddress
                // Every datagram received starts its own sender thread to that address, so each
                // datagram that arrives gets the whole payload again, and the receive loop stays
                // free meanwhile.
                thread(isDaemon = true) {
                    // Chunks are 1316 bytes, seven 188-byte TS packets, and the last chunk takes
                    // what is left: a 98,888-byte ts(500) goes out as 75 full datagrams and one of
                    // 188 bytes.
                    for (at in payload.indices step 1316) {
                        runCatching { socket.send(DatagramPacket(payload, at, minOf(1316, payload.size - at), to)) }
                        // The pause follows every datagram, so with delayMs = 20 datagram n
                        // (counting from 0) leaves about n × 20 ms after the first.
                        Thread.sleep(delayMs)
                    }
                }
            }
        }
        return socket
    }

    /** Serves [payload] to every TCP connection, then closes it. */
    private fun tcpServer(payload: ByteArray): ServerSocket {
        val server = ServerSocket(0).also { closeables += it }
        thread(isDaemon = true) {
            while (!server.isClosed) {
                // accept fails once the server is closed, which ends the loop.
                val client = runCatching { server.accept() }.getOrNull() ?: return@thread
                // use closes the connection after the write, so a client sees the whole payload
                // and then end of stream; write errors are dropped.
                thread(isDaemon = true) { client.use { runCatching { it.getOutputStream().write(payload) } } }
            }
        }
        return server
    }

    @Test
    fun srtDataSourceBuffersEightPayloadsThenReadsInOrderAndEndsAfterClose() {
        // 12 × 1316 = 15,792 bytes go out as 12 datagrams; the byte pattern repeats every 251
        // bytes, a period that matches neither 1316 nor 4096, so a lost, repeated or reordered
        // datagram changes the bytes compared below.
        val sent = ByteArray(12 * 1316) { (it % 251).toByte() }
        val sender = udpSender(sent, delayMs = 20)
        val source = SrtDataSource("127.0.0.1", sender.localPort, null, 0)
        // open reports C.LENGTH_UNSET, since a live stream has no known length.
        assertEquals(C.LENGTH_UNSET.toLong(), source.open(DataSpec(Uri.parse("srt://127.0.0.1:${sender.localPort}"))))

        val started = System.currentTimeMillis()
        val first = ByteArray(4096)
        assertEquals(4096, source.read(first, 0, 4096))
        // Eight payloads (8 * 1316 bytes, one every 20 ms) are queued before the first bytes go out.
        assertTrue(System.currentTimeMillis() - started >= 7 * 20)
        assertArrayEquals(sent.copyOfRange(0, 4096), first)
        val second = ByteArray(4096)
        // The second read continues at byte 4096 with nothing skipped, still within the 10,528
        // bytes of the first eight datagrams.
        assertEquals(4096, source.read(second, 0, 4096))
        assertArrayEquals(sent.copyOfRange(4096, 8192), second)

        source.close()
        // After close a read returns C.RESULT_END_OF_INPUT instead of blocking or throwing.
        assertEquals(C.RESULT_END_OF_INPUT, source.read(second, 0, 4096))
    }

    @Test
    fun srtDataSourceFailsTheReadWhenTheConnectionDropsAndEndsOnlyStartedTransfers() {
        // Collects the DataSpec of each onTransferEnd call; the other callbacks do nothing.
        val ended = mutableListOf<DataSpec>()
        val listener = object : TransferListener {
            override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
            override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
            override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {}
            override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) { ended += dataSpec }
        }
        // A single 1316-byte datagram; this test needs a connection, not a stream.
        val sender = udpSender(ByteArray(1316), delayMs = 0)
        val spec = DataSpec(Uri.parse("srt://127.0.0.1:${sender.localPort}"))
        val source = SrtDataSource("127.0.0.1", sender.localPort, null, 0).apply { addTransferListener(listener) }
        source.open(spec)
        // The connection drops: every receive on the socket now fails.
        (SrtDataSource::class.java.getDeclaredField("socket").apply { isAccessible = true }.get(source) as Socket).close()
        // With its socket closed underneath it, read throws IOException rather than reporting end
        // of input.
        assertThrows(IOException::class.java) { source.read(ByteArray(4096), 0, 4096) }
        source.close()
        // The one open that succeeded ends exactly one transfer on close, even though its read
        // failed.
        assertEquals(1, ended.size)

        // Closing after a failed open ends no transfer.
        for (failed in listOf(SrtDataSource("no-such-host.invalid", 9000, null, 0), com.calterex.app.media.SrtDataSource())) {
            // The same listener is attached, so any onTransferEnd here would push the count above
            // 1.
            failed.addTransferListener(listener)
            // Both opens must fail with IOException: one names a host under the reserved .invalid
            // domain, the other source is built with no arguments.
            assertThrows(IOException::class.java) { failed.open(spec) }
            failed.close()
        }
        assertEquals(1, ended.size)
    }

    /**
     * Waits for the last strip item, the one holding addSourceLayout, to be bound, taps it, and
     * picks itemId from the popup menu it shows; the add dialog is then the latest AlertDialog.
     */
    private fun openAddDialog(activity: MainActivity, itemId: Int) {
        val strip = activity.findViewById<RecyclerView>(R.id.rvPreviewWindows)
        // The RecyclerView lays out through the main looper, so the holder can be null until the
        // looper has run.
        idleUntil { strip.findViewHolderForAdapterPosition(strip.adapter!!.itemCount - 1) != null }
        strip.findViewHolderForAdapterPosition(strip.adapter!!.itemCount - 1)!!.itemView
            .findViewById<View>(R.id.addSourceLayout).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(itemId, 0)
    }

    /**
     * Always the most recent dialog, so after openAddDialog each call sees the one just opened.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * The key is typed into etStreamKey even where that field is hidden, as in the SRT dialog.
     */
    private fun confirm(url: String, key: String = "") {
        dialog().findViewById<EditText>(R.id.etUrl).setText(url)
        dialog().findViewById<EditText>(R.id.etStreamKey).setText(key)
        dialog().findViewById<View>(R.id.btnConfirm).performClick()
    }

    @Test
    fun addDialogRefusesAnEmptyOrWrongSchemeUrl() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        openAddDialog(activity, R.id.add_rtmp)
        assertEquals(activity.getString(R.string.add_rtmp_title), dialog().findViewById<TextView>(R.id.tvTitle).text)
        confirm("")
        // An empty URL sets the RTMP prompt as the URL field's error.
        assertEquals(activity.getString(R.string.enter_rtmp_url), dialog().findViewById<TextInputLayout>(R.id.tilUrl).error)
        confirm("srt://127.0.0.1:9000")
        assertTrue(dialog().isShowing)
        dialog().dismiss()

        openAddDialog(activity, R.id.add_srt)
        assertEquals(activity.getString(R.string.add_srt_title), dialog().findViewById<TextView>(R.id.tvTitle).text)
        // The SRT dialog hides the stream key field.
        assertEquals(View.GONE, dialog().findViewById<View>(R.id.tilStreamKey).visibility)
        confirm("rtmp://127.0.0.1/live")
        assertEquals(activity.getString(R.string.enter_srt_url), dialog().findViewById<TextInputLayout>(R.id.tilUrl).error)
        assertTrue(dialog().isShowing)
        // After both refusals the strip holds four items.
        assertEquals(4, activity.findViewById<RecyclerView>(R.id.rvPreviewWindows).adapter!!.itemCount)
    }

    @Test
    fun rtmpAndSrtSourcesConnectAndPlay() {
        // The test media carry only AAC audio, so the host needs this decoder before either source
        // can play.
        TestHost.installAacDecoder()
        val rtmp = tcpServer(TestMedia.flv())
        // 500 frames, about 11.6 s of audio (500 × 23.2 ms), sent to each address that sends a
        // datagram.
        val srt = udpSender(TestMedia.ts(500))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.tvStatus)

        openAddDialog(activity, R.id.add_rtmp)
        // Confirming with key "test" both adds the source and shows the added toast checked next.
        confirm("rtmp://127.0.0.1:${rtmp.localPort}/live", "test")
        assertEquals(activity.getString(R.string.rtmp_source_added), ShadowToast.getTextOfLatestToast())
        // The connection test reports asynchronously; the status line starts with the kind's label
        // only once it has a result.
        idleUntil(20_000, "RTMP connection test") { status.text.startsWith("RTMP流") }
        // Sources are titled by kind and a running number: the first added is RTMP 1, the second
        // SRT 2.
        assertEquals("RTMP流 RTMP 1 连接成功", status.text)

        openAddDialog(activity, R.id.add_srt)
        confirm("srt://127.0.0.1:${srt.localPort}")
        assertEquals(activity.getString(R.string.srt_source_added), ShadowToast.getTextOfLatestToast())
        idleUntil(20_000, "SRT connection test") { status.text.startsWith("SRT流") }
        assertEquals("SRT流 SRT 2 连接成功", status.text)

        val strip = activity.findViewById<RecyclerView>(R.id.rvPreviewWindows)
        // Positions 0 and 1 hold the two added sources in the order they were added.
        listOf("RTMP 1", "SRT 2").forEachIndexed { position, title ->
            strip.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.videoPreviewLayout).performClick()
            // Tapping a preview plays it in the main view: the status names the source and the
            // main surface is shown.
            assertEquals("正在播放: $title", status.text)
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mainVlcSurfaceView).visibility)
        }
    }
}
