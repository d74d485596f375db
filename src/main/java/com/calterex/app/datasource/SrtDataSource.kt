/*
 * Streams live data over an SRT socket as a Media3 DataSource, connecting to the host and port
 * given at construction and only storing the DataSpec's uri. open configures and connects the
 * socket, then reports the transfer start. read refills an in-memory byte deque from the socket in
 * payload-sized chunks, may pause briefly for the application buffer delay, and drains the deque
 * into the caller's array. close takes the same lock as read, marks the source closed, closes the
 * socket, empties the deque and ends the transfer. Factory gives each consumer a fresh instance
 * with identical settings.
 */
package com.calterex.app.datasource

import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import io.github.thibaultbee.srtdroid.enums.SockOpt
import io.github.thibaultbee.srtdroid.enums.Transtype
import io.github.thibaultbee.srtdroid.models.Socket
import java.io.IOException

/**
 * Custom DataSource for SRT protocol
 * Handles real-time streaming from SRT sources
 */
class SrtDataSource(
    private val host: String,
    private val port: Int,
    private val passPhrase: String? = null,
    private val bufferDelayMs: Int = 500 // 应用层缓冲延迟设置
) : DataSource {
    
    /**
     * Null before open, after a failed open and after close; read treats a null socket as end of
     * input.
     */
    private var socket: Socket? = null
    private var uri: Uri? = null
    /**
     * Kept so read can pass the spec to onBytesTransferred.
     */
    private var dataSpec: DataSpec? = null
    
    // Application-level buffering
    private val byteQueue = ArrayDeque<Byte>(32 * 1024)
    // Lock shared by read() and close()
    private val readLock = Any()
    
    // Buffer management
    private var lastReadTime = 0L
    /**
     * Stays zero until the first payload arrives, and read applies the buffer delay only once it
     * is nonzero; neither open nor close resets it.
     */
    private var bufferStartTime = 0L
    /**
     * Volatile so the receive loop sees close's flag.
     */
    @Volatile private var isClosed = false // 标志着连接是否已关闭
    
    // 延迟优化监控统计
    private var lastStatsTime = 0L
    /**
     * Running totals since the source was created, used only for the periodic throughput log.
     */
    private var totalBytesRead = 0L
    private var statsCounter = 0
    
    companion object {
        private const val TAG = "SrtDataSource"
        // SRT Buffer Config
        private const val PAYLOAD_SIZE = 1316 // MTU-friendly payload size
        private const val RECV_BUFFER_SIZE = 32 * 1024 * 1024 // 接收缓冲区 (32MB)
        private const val SEND_BUFFER_SIZE = 16 * 1024 * 1024 // 发送缓冲区 (16MB)
        private const val FC_SIZE = 128 * 1024 // 接收窗口 (128KB)
        private const val INPUT_BW = 0
        private const val OVERHEAD_BW = 25
        private const val MAX_BW = 0
        private const val LATENCY_MS = 120 // 延迟目标
        private const val PEER_LATENCY_MS = 120 // 对端延迟
        private const val RECV_LATENCY_MS = 120 // 接收延迟
    }

    /**
     * Only one listener is held, so a later call replaces the earlier one.
     */
    override fun addTransferListener(transferListener: TransferListener) {
        this.transferListener = transferListener
    }
    
    private var transferListener: TransferListener? = null

    /**
     * Always returns LENGTH_UNSET for an open-ended stream. Any failure while configuring or
     * connecting closes and nulls the socket and is rethrown as an IOException.
     */
    @Throws(IOException::class)
    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        this.dataSpec = dataSpec
        isClosed = false // 重置关闭状态
        
        try {
            Log.d(TAG, "Opening SRT connection to: $host:$port")
            
            // Configure Socket
            socket = Socket().also { s ->
                s.setSockFlag(SockOpt.TRANSTYPE, Transtype.LIVE)
                // The same size is requested from the socket on every recv in read.
                s.setSockFlag(SockOpt.PAYLOADSIZE, PAYLOAD_SIZE)
                
                // Set buffer sizes
                s.setSockFlag(SockOpt.RCVBUF, RECV_BUFFER_SIZE)
                s.setSockFlag(SockOpt.SNDBUF, SEND_BUFFER_SIZE)
                
                // Set Connection Timeout
                s.setSockFlag(SockOpt.CONNTIMEO, 10000) // 10s timeout
                // Receive timeout
                s.setSockFlag(SockOpt.RCVTIMEO, 5000) // 5s timeout
                
                // SRT视频流优化配置 - 降低延迟
                // SRT Latency (Timestamp based packet delivery delay)
                val latency = maxOf(300, bufferDelayMs) // 300ms最小值
                // The socket latency never drops below 300 ms: a bufferDelayMs of 500 gives 500,
                // and 120 gives 300.
                s.setSockFlag(SockOpt.LATENCY, latency)
                
                // 启用智能丢包和重传优化
                try {
                    // 尝试启用TSBPD模式以进一步优化延迟
                    s.setSockFlag(SockOpt.TSBPDMODE, true)
                    // All four options share one try, so the first that throws skips the rest, and
                    // open goes on with only a warning.
                    Log.d(TAG, "TSBPD模式已启用")
                    
                    // 启用智能丢包 - 在网络拥塞时丢弃过期帧
                    s.setSockFlag(SockOpt.TLPKTDROP, true)
                    Log.d(TAG, "TLPKTDROP智能丢包已启用")
                    
                    // 启用重传优化
                    s.setSockFlag(SockOpt.NAKREPORT, true)
                    Log.d(TAG, "NAKREPORT重传优化已启用")
                    
                    // 配置发送端丢包延迟
                    s.setSockFlag(SockOpt.SNDDROPDELAY, 0)
                    Log.d(TAG, "发送端丢包延迟已配置")
                    
                } catch (e: Exception) {
                    Log.w(TAG, "部分智能丢包参数配置失败，可能是srtdroid版本不支持: ${e.message}")
                }
                
                Log.d(TAG, "SRT配置参数: 接收缓冲区=${RECV_BUFFER_SIZE}B, 动态延迟=${latency}ms, 应用缓冲=${bufferDelayMs}ms, 智能丢包=启用")
                
                // Start of the throughput window, reset on each open.
                lastStatsTime = System.currentTimeMillis()
                
                // Passphrase for encryption
                if (passPhrase != null) {
                    // Encryption is set up only when a passphrase was given.
                    s.setSockFlag(SockOpt.PASSPHRASE, passPhrase)
                }
            }
            
            // Connect
            socket?.connect(host, port)
            
            // Listener Start - 立即通知传输开始
            transferListener?.onTransferStart(this, dataSpec, true)
            
            Log.d(TAG, "SRT connection established successfully")
            return C.LENGTH_UNSET.toLong() // Unknown length for stream
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open SRT connection", e)
            socket?.close()
            socket = null
            throw IOException("Failed to open SRT connection: ${e.message}", e)
        }
    }

    /**
     * Blocks while it fills the deque from the network, then returns the bytes copied, 0 when
     * nothing is queued yet or a timeout occurs, or end of input once closed.
     */
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        synchronized(readLock) { // 使用读锁确保读操作的原子性
            // A zero-length request returns 0 without checking the closed flag or the socket.
            if (length == 0) return 0
            if (isClosed) {
                Log.d(TAG, "SRT data source is closed, stopping read")
                return C.RESULT_END_OF_INPUT
            }
            
            val currentSocket = socket ?: return C.RESULT_END_OF_INPUT
            
            try {
                // 1. Fill internal buffer (receive from network)
                // Accumulate at least 8 packets (1316 * 8) or the requested length before reading.
                val safetyMargin = PAYLOAD_SIZE * 8
                // For length 4096 the target is 10528 bytes (8 × 1316); for length 20000 it is
                // 20000.
                val minBuffering = maxOf(length, safetyMargin)

                var retryCount = 0
                
                // The loop stops at the target, on close, or after three receives in a row that
                // come back empty or throw, because both cases add to the same counter.
                while (byteQueue.size < minBuffering && !isClosed && retryCount < 3) { // 重试最多3次
                    try {
                        val (bytesRead, byteBuffer) = currentSocket.recv(PAYLOAD_SIZE)
                        if (bytesRead > 0) {
                            // 更新首次数据接收时间
                            if (bufferStartTime == 0L) {
                                bufferStartTime = System.currentTimeMillis()
                            }
                            
                            // 调试日志：显示缓冲区状态
                            val currentQueueSize = byteQueue.size
                            Log.d(TAG, "Read $bytesRead bytes from SRT socket, queue size: $currentQueueSize")
                            
                            totalBytesRead += bytesRead
                            statsCounter++
                            
                            // 每100次读取输出一次统计信息
                            if (statsCounter % 100 == 0) {
                                val elapsedTime = System.currentTimeMillis() - lastStatsTime
                                if (elapsedTime > 0) {
                                    // Average since open in kilobits per second with a divisor of
                                    // 1024: 1,316,000 bytes over 10,000 ms gives 10,528,000 / 10 /
                                    // 1024 ≈ 1028.13.
                                    val throughputKbps = (totalBytesRead * 8) / (elapsedTime / 1000.0) / 1024.0
                                    Log.i(TAG, "SRT统计: 吞吐量=${String.format("%.2f", throughputKbps)}Kbps, " +
                                          "总字节=$totalBytesRead, 队列大小=$currentQueueSize")
                                          
                                    // 输出网络状态信息
                                    Log.i(TAG, "SRT网络状态: 连接正常, 数据包大小=${bytesRead}字节")
                                }
                            }
                            
                            // Copy received bytes into the deque
                             for (k in 0 until bytesRead) {
                                byteQueue.addLast(byteBuffer[k])
                            }
                            
                            retryCount = 0 // 收到数据，重置重试次数

                            // A 128 KB cap can end the loop below the target when length is larger
                            // than 131072.
                            if (byteQueue.size >= 128 * 1024) { // Cap at 128KB
                                Log.d(TAG, "Buffer full, stopping recv loop")
                                break
                            }
                        } else {
                            // 没有数据，继续重试
                            retryCount++
                            if (retryCount < 3) {
                                // The wait happens only between attempts; after the third empty
                                // receive the loop exits at once.
                                Thread.sleep(5) // 减少等待时间到5ms
                            }
                        }
                    } catch (recvError: Exception) {
                        retryCount++
                        Log.w(TAG, "SRT recv attempt $retryCount failed: ${recvError.message}")
                        if (retryCount >= 3) {
                            // The rethrown error is caught by the outer handler, which reports it
                            // to the caller as an IOException.
                            throw recvError // 重试多次后仍然失败，抛出异常
                        }
                        // Waits after the first and second failure; the third is rethrown without
                        // waiting.
                        Thread.sleep(20) // 重试前等待20ms
                    }
                }
                
                // 简化的缓冲延迟控制
                if (bufferDelayMs > 0 && bufferStartTime > 0) {
                    // Waits only when the queue already covers the request. With bufferDelayMs
                    // 500, a bufferTime of 480 sleeps 20 ms, and a bufferTime of 100 sleeps the 50
                    // ms maximum. The sleep holds readLock, so close waits for it.
                    val bufferTime = System.currentTimeMillis() - bufferStartTime
                    if (bufferTime < bufferDelayMs && byteQueue.size >= length) {
                        // 只在必要时进行短暂延迟
                        val remainingDelay = bufferDelayMs - bufferTime
                        if (remainingDelay > 0) {
                            Thread.sleep(minOf(remainingDelay, 50)) // 最长50ms
                        }
                    }
                }
                
                // 2. Read requested amount from internal buffer (ExoPlayer)
                // 简化循环
                var bytesRead = 0
                while (bytesRead < length && byteQueue.isNotEmpty()) {
                    // Copies byte by byte from the front of the deque, so bytes reach the caller
                    // in the order they were received.
                    val byte = byteQueue.removeFirstOrNull() ?: break
                    buffer[offset + bytesRead] = byte
                    bytesRead++
                }
                
                // Only a nonzero delivery is reported to the listener and updates lastReadTime.
                if (bytesRead > 0) {
                    lastReadTime = System.currentTimeMillis()
                    dataSpec?.let { spec ->
                        transferListener?.onBytesTransferred(this, spec, true, bytesRead)
                    }
                    Log.d(TAG, "Delivered $bytesRead bytes, queue remaining: ${byteQueue.size}")
                    return bytesRead
                } else if (byteQueue.isEmpty() && !isClosed) {
                    // Queue empty, no data read.
                    // Return 0 to let consumer decide if it wants to retry immediately or wait.
                    Log.d(TAG, "No data available, queue empty, returning 0")
                    return 0
                }
                
                // Reached only when nothing was copied and the source has been closed in the
                // meantime.
                return C.RESULT_END_OF_INPUT
            } catch (e: Exception) {
                // Any exception lands here, including an interrupted sleep; only a message
                // containing "timeout" returns 0, and everything else becomes an IOException.
                Log.e(TAG, "Error reading from SRT socket", e)
                // 更智能的错误处理
                when {
                    // A timeout returns 0 and leaves the socket open, so the caller decides whether to
                    // keep reading; any other error fails the read.
                    e.message?.contains("timeout", ignoreCase = true) == true -> {
                        Log.w(TAG, "SRT read timeout, returning 0")
                        return 0 // 超时返回0，让上层根据需要重试
                    }
                    else -> {
                        // 连接已断开：交给上层处理
                        throw IOException("Error reading from SRT socket: ${e.message}", e)
                    }
                }
            }
        }
    }

    override fun getUri(): Uri? {
        return uri
    }

    override fun close() {
        // Because read holds the same lock, close waits for a read in progress, including its
        // receive retries and sleeps.
        synchronized(readLock) { // 确保关闭操作也是原子性的
            try {
                isClosed = true // 标记为已关闭
                // Captured before the socket is nulled so the end event fires only when a
                // connection was open.
                val opened = socket != null
            socket?.close()
            socket = null
                byteQueue.clear() // 清理缓冲区
                // Only a transfer that open started is ended. The end event uses a DataSpec rebuilt
                // from the stored uri.
                if (opened) transferListener?.onTransferEnd(this, DataSpec.Builder().setUri(uri ?: Uri.EMPTY).build(), true)
                // Errors from closing the socket are logged and not rethrown, so close never
                // throws.
                Log.d(TAG, "SRT connection closed and resources cleaned")
            } catch (e: Exception) {
                Log.e(TAG, "Error closing SRT connection", e)
            }
        }
    }
    
    /**
     * Factory for creating SRT DataSource instances
     */
    class Factory(
        private val host: String,
        private val port: Int,
        private val passPhrase: String? = null,
        private val bufferDelayMs: Int = 500
    ) : DataSource.Factory {
        /**
         * Each call builds an independent instance with its own socket, deque and counters.
         */
        override fun createDataSource(): DataSource {
            return SrtDataSource(host, port, passPhrase, bufferDelayMs)
        }
    }
}
