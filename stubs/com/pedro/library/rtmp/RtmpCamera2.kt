// Stand-in for RootEncoder's com.pedro.library.rtmp.RtmpCamera2 (camera, encoder and RTMP
// publisher), which no registry serves. Camera and encoders are not rebuilt: preview and camera
// switch do nothing, prepare only checks its parameters. startStream opens a real TCP connection to
// the URL's host and port (1935 when none is given) and reports the outcome through the
// ConnectChecker; no media is sent.
package com.pedro.library.rtmp

import android.content.Context
import com.pedro.common.ConnectChecker
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI

class RtmpCamera2(context: Context, private val connectChecker: ConnectChecker) {

    @Volatile
    var isStreaming = false
        private set
    private var socket: Socket? = null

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
                val uri = URI(url)
                val host = uri.host ?: throw IllegalArgumentException("无效的推流地址: $url")
                val s = Socket()
                socket = s
                s.connect(InetSocketAddress(host, if (uri.port != -1) uri.port else 1935), 5000)
                if (isStreaming) connectChecker.onConnectionSuccess() else s.close()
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
        socket?.close()
        socket = null
        if (wasStreaming) connectChecker.onDisconnect()
    }
}
