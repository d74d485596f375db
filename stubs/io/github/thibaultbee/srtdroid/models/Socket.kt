// Stand-in for srtdroid 1.x's Socket, an SRT caller socket (no registry serves that API; SRT itself
// is not rebuilt). It carries the payload over plain UDP: connect sends one datagram to host:port
// so that the sender knows where to send, recv returns the next datagram's payload, and the
// RCVTIMEO option is the receive timeout (a timeout returns 0 bytes).
package io.github.thibaultbee.srtdroid.models

import io.github.thibaultbee.srtdroid.enums.SockOpt
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException

class Socket {
    private val options = mutableMapOf<SockOpt, Any>()
    private var socket: DatagramSocket? = null

    fun setSockFlag(opt: SockOpt, value: Any) {
        options[opt] = value
    }

    fun connect(address: String, port: Int) {
        val s = DatagramSocket()
        socket = s
        s.connect(InetSocketAddress(address, port))
        s.soTimeout = options[SockOpt.RCVTIMEO] as? Int ?: 0
        s.send(DatagramPacket(ByteArray(1), 1))
    }

    fun recv(size: Int): Pair<Int, ByteArray> {
        val s = socket ?: throw IllegalStateException("Socket is not connected")
        val packet = DatagramPacket(ByteArray(size), size)
        return try {
            s.receive(packet)
            Pair(packet.length, packet.data.copyOf(packet.length))
        } catch (e: SocketTimeoutException) {
            Pair(0, ByteArray(0))
        }
    }

    fun close() {
        socket?.close()
        socket = null
    }
}
