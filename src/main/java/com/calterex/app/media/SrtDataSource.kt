package com.calterex.app.media

import android.net.Uri
import android.util.Log
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException

/**
 * Passes true to BaseDataSource, marking it a network source; open always throws, so nothing is
 * ever read.
 */
class SrtDataSource : BaseDataSource(true) {
    private var opened = false

    companion object {
        private const val TAG = "SrtDataSource"
    }

    override fun open(dataSpec: DataSpec): Long {
        // For now, we'll throw an exception since we don't have full SRT support
        Log.e(TAG, "SRT protocol is not yet implemented")
        throw IOException("SRT protocol support requires additional configuration and dependencies. Please use RTMP or HTTP protocols instead.")
    }

    override fun getUri(): Uri? {
        // Null because open never succeeds, so no URI is ever open.
        return null
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        // No SRT connection exists, so always report end of input
        return -1
    }

    override fun close() {
        Log.d(TAG, "SRT DataSource closed")
        // Only a transfer that open started is ended.
        if (opened) {
            opened = false
            transferEnded()
        }
    }

    class Factory : DataSource.Factory {
        /**
         * Returns a new instance per call.
         */
        override fun createDataSource(): DataSource {
            return SrtDataSource()
        }
    }
}
