// Stand-in for media3's RtmpDataSource (androidx.media3:media3-datasource-rtmp, which no registry
// serves; an RTMP client is not rebuilt). It reads the stream's FLV bytes as they come from a TCP
// connection to the URL's host and port (1935 when none is given).
package androidx.media3.datasource.rtmp

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket

class RtmpDataSource : BaseDataSource(true) {
    private var socket: Socket? = null
    private var input: InputStream? = null
    private var uri: Uri? = null

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        val host = dataSpec.uri.host ?: throw IOException("Invalid RTMP URL: ${dataSpec.uri}")
        val port = if (dataSpec.uri.port != -1) dataSpec.uri.port else 1935
        val s = Socket()
        s.connect(InetSocketAddress(host, port), 10000)
        socket = s
        input = s.getInputStream()
        uri = dataSpec.uri
        transferStarted(dataSpec)
        return C.LENGTH_UNSET.toLong()
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        val read = input?.read(buffer, offset, length) ?: return C.RESULT_END_OF_INPUT
        if (read == -1) return C.RESULT_END_OF_INPUT
        bytesTransferred(read)
        return read
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        val wasOpen = socket != null
        socket?.close()
        socket = null
        input = null
        uri = null
        if (wasOpen) transferEnded()
    }

    class Factory : DataSource.Factory {
        override fun createDataSource(): DataSource = RtmpDataSource()
    }
}
