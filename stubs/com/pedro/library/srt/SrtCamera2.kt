// Stand-in for RootEncoder's com.pedro.library.srt.SrtCamera2 (camera, encoder and SRT publisher),
// which no registry serves; see Camera2Base for what is not rebuilt. SRT itself is not rebuilt
// either: the caller sends one datagram over plain UDP to the URL's host and port and counts as
// connected when the listener answers with any datagram within 3 s; it fails when nothing answers
// or the port is unreachable.
package com.pedro.library.srt

import android.content.Context
import com.pedro.common.ConnectChecker
import com.pedro.library.base.Camera2Base
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.URI

class SrtCamera2(context: Context, connectChecker: ConnectChecker) : Camera2Base(context, connectChecker) {

    override fun connect(url: String): Closeable {
        val uri = URI(url)
        val host = uri.host ?: throw IllegalArgumentException("无效的推流地址: $url")
        val socket = DatagramSocket()
        try {
            socket.connect(InetSocketAddress(host, uri.port))
            socket.soTimeout = 3000
            socket.send(DatagramPacket(ByteArray(1), 1))
            socket.receive(DatagramPacket(ByteArray(1500), 1500))
        } catch (e: Exception) {
            socket.close()
            throw e
        }
        return socket
    }
}
