// Stand-in for RootEncoder's com.pedro.library.base.Camera2Base, which no registry serves: what its
// publishers (RtmpCamera2, SrtCamera2) share. Camera and encoders are not rebuilt: preview and
// camera switch do nothing, prepare only checks its parameters. startStream opens the publisher's
// connection on a background thread and reports the outcome through the ConnectChecker; no media
// is sent. stopStream closes the connection.
package com.pedro.library.base

import android.content.Context
import com.pedro.common.ConnectChecker
import java.io.Closeable

abstract class Camera2Base(context: Context, private val connectChecker: ConnectChecker) {

    @Volatile
    var isStreaming = false
        private set
    @Volatile
    private var connection: Closeable? = null

    /** Opens the publisher's connection to [url]; throws when it cannot be made. */
    protected abstract fun connect(url: String): Closeable

    fun startPreview() {}

    fun stopPreview() {}

    fun switchCamera() {}

    fun prepareVideo(width: Int, height: Int, fps: Int, bitrate: Int, rotation: Int): Boolean =
        width > 0 && height > 0 && fps > 0 && bitrate > 0

    fun prepareAudio(bitrate: Int, sampleRate: Int, isStereo: Boolean): Boolean =
        bitrate > 0 && sampleRate > 0

    fun startStream(url: String) {
        isStreaming = true
        connectChecker.onConnectionStarted(url)
        Thread {
            try {
                val c = connect(url)
                connection = c
                if (isStreaming) connectChecker.onConnectionSuccess() else c.close()
            } catch (e: Exception) {
                if (isStreaming) {
                    isStreaming = false
                    connectChecker.onConnectionFailed(e.message ?: e.toString())
                }
            }
        }.start()
    }

    fun stopStream() {
        val wasStreaming = isStreaming
        isStreaming = false
        connection?.close()
        connection = null
        if (wasStreaming) connectChecker.onDisconnect()
    }
}
