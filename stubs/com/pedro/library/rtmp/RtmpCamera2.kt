// Stand-in for RootEncoder's com.pedro.library.rtmp.RtmpCamera2 (camera, encoder and RTMP
// publisher), which no registry serves; see Camera2Base for what is not rebuilt. A URL whose scheme
// is not rtmp or rtmps is refused ("Endpoint malformed"); otherwise the connection is a real TCP
// connection to the URL's host and port (1935 when none is given).
package com.pedro.library.rtmp

import android.content.Context
import com.pedro.common.ConnectChecker
import com.pedro.library.base.Camera2Base
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI

class RtmpCamera2(context: Context, connectChecker: ConnectChecker) : Camera2Base(context, connectChecker) {

    override fun connect(url: String): Closeable {
        val uri = URI(url)
        if (uri.scheme?.lowercase() !in setOf("rtmp", "rtmps")) throw IllegalArgumentException("Endpoint malformed: $url")
        val host = uri.host ?: throw IllegalArgumentException("无效的推流地址: $url")
        return Socket().apply { connect(InetSocketAddress(host, if (uri.port != -1) uri.port else 1935), 5000) }
    }
}
