/*
 * Keeps an in-memory list of media sources (camera, RTMP, SRT, image and video) and publishes
 * copies of it, along with the chosen current source, as LiveData. It also owns one shared
 * ExoPlayer and one IJKPlayerWrapper, both built at construction. Adding an RTMP or SRT source
 * launches a short-lived IJK probe whose outcome is posted as status text.
 * createExoPlayerMediaSource turns a stored source into a progressive ExoPlayer source, using
 * SrtDataSource for SRT. The shared players are released and rebuilt after a MediaCodec error or
 * when the playing SRT source is removed, so callers must re-read them rather than keep
 * references. Image and view streaming run coroutines on the IO dispatcher that count, capture and
 * log frames at a set rate without sending them anywhere.
 */
package com.calterex.app.manager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.util.Log
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.pedro.library.rtmp.RtmpCamera2
import com.calterex.app.datasource.SrtDataSource
import com.calterex.app.media.IJKPlayerWrapper
import com.calterex.app.model.MediaSource
import com.calterex.app.model.MediaSourceType
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Nothing here is persisted: the source list, the current source and the status texts live only as
 * long as this object.
 */
class MediaManager(private val context: Context) {
    
    // ExoPlayer实例
    var exoPlayer: ExoPlayer? = null
        /**
         * The instance is replaced by the MediaCodec rebuild and by removal of a playing SRT
         * source, so readers must fetch this property again afterwards. It is null after release()
         * or if the first build threw.
         */
        private set
        
    // IJKPlayer实例
    private var ijkPlayerWrapper: IJKPlayerWrapper? = null
    
    // RTMP推流实例
    private var rtmpCamera: RtmpCamera2? = null
    
    // LiveData for observing changes
    private val _mediaSources = MutableLiveData<List<MediaSource>>()
    /**
     * Each emission is a copy made by toList() in updateMediaSources, so observers never see the
     * internal list change under them.
     */
    val mediaSources: LiveData<List<MediaSource>> get() = _mediaSources
    
    // Status observers
    private val _rtmpConnectionStatus = MutableLiveData<String>()
    val rtmpConnectionStatus: LiveData<String> get() = _rtmpConnectionStatus
    
    /**
     * Holds only the latest SRT probe result or removal reset; each newer probe or removal
     * overwrites the previous text.
     */
    private val _srtConnectionStatus = MutableLiveData<String>()
    val srtConnectionStatus: LiveData<String> get() = _srtConnectionStatus

    private val _currentMediaSource = MutableLiveData<MediaSource?>()
    /**
     * Set only by setCurrentMediaSource, updateMediaSource and removeMediaSource. Choosing a
     * source here does not by itself start any player.
     */
    val currentMediaSource: LiveData<MediaSource?> = _currentMediaSource
    
    // Internal list of media sources
    private val mediaSourceList = mutableListOf<MediaSource>()
    
    // 推流相关的协程作用域和变量
    private val imageStreamingScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var imageStreamingJob: Job? = null
    /**
     * The loop in simulateImageStreaming polls this flag on every frame, so clearing it ends the
     * stream at the next iteration even without cancelling the job.
     */
    private var isImageStreaming = false
    
    // Fragment视图推流相关
    private val fragmentViewStreamingScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var fragmentViewStreamingJob: Job? = null
    /**
     * simulateFragmentViewStreaming checks only this flag in its loop condition; cancelling the
     * job stops it instead through a CancellationException from delay.
     */
    private var isFragmentViewStreaming = false

    // 非MediaCodec错误的连续重新准备次数
    private var errorRecoveryAttempts = 0
    
    /**
     * Both players are built when the manager is constructed. A failure in either is only logged
     * and leaves that player null, so every caller has to handle null.
     */
    init {
        // 初始化ExoPlayer
        initializeExoPlayer()
        
        // 初始化IJKPlayer
        initializeIJKPlayer()
    }
    
    /**
     * 获取IJKPlayer包装器实例
     */
    fun getIJKPlayer(): IJKPlayerWrapper? {
        // The wrapper is replaced when a playing SRT source is removed, so fetch it anew rather
        // than keeping the returned reference.
        return ijkPlayerWrapper
    }
    
    /**
     * Builds a fresh player with its listener and stores it in exoPlayer; the delayed rebuilds
     * call this again. If building throws, exoPlayer keeps its earlier value, which is null at
     * construction. Decoder fallback lets the player try another decoder when the first fails to
     * initialise. Extension renderers, if present, are allowed but rank after the built-in ones.
     * The 5000 ms increments set how far seekBack and seekForward jump.
     */
    private fun initializeExoPlayer() {
        try {
            // 启用解码器回退并开启扩展渲染器
            val renderersFactory = DefaultRenderersFactory(context)
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            
            // 创建播放器实例
            exoPlayer = ExoPlayer.Builder(context)
                .setRenderersFactory(renderersFactory)
                .setSeekBackIncrementMs(5000)  // 设置快退时间
                .setSeekForwardIncrementMs(5000)  // 设置快进时间
                .build()
            
            // 添加播放器状态监听器
            exoPlayer?.addListener(object : Player.Listener {
                // This is called with null when the error clears, hence the let. Only a cause
                // whose message mentions MediaCodec triggers a full rebuild. Any other error
                // re-prepares the current player, up to three times until it is ready again.
                override fun onPlayerErrorChanged(error: PlaybackException?) {
                    error?.let {
                        Log.e("MediaManager", "ExoPlayer error: ${it.message}", it)
                        
                        // 检查是否是MediaCodec错误
                        if (it.cause?.message?.contains("MediaCodec") == true) {
                            // Only the cause's message is matched. An error whose own message
                            // names MediaCodec but whose cause does not falls through to the
                            // re-prepare branch.
                            Log.w("MediaManager", "MediaCodec error detected, attempting recovery")
                            handleMediaCodecError()
                        } else if (errorRecoveryAttempts++ < 3) {
                            // 其他错误，尝试重新准备
                            try {
                                // errorRecoveryAttempts is compared before it is incremented, so
                                // the values 0, 1 and 2 pass. A fourth error since the last READY
                                // state is therefore only logged.
                                exoPlayer?.prepare()
                            } catch (e: Exception) {
                                Log.e("MediaManager", "Failed to recover from player error", e)
                            }
                        }
                    }
                }
                
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_IDLE -> Log.d("MediaManager", "Player idle")
                        Player.STATE_BUFFERING -> Log.d("MediaManager", "Player buffering...")
                        Player.STATE_READY -> {
                            Log.d("MediaManager", "Player ready")
                            // Reaching READY restores the budget, so each later run of errors gets
                            // its own three re-prepares. A player rebuilt after a MediaCodec error
                            // keeps the old count until it becomes READY.
                            errorRecoveryAttempts = 0
                        }
                        Player.STATE_ENDED -> Log.d("MediaManager", "Playback ended")
                    }
                }
            })
            
        } catch (e: Exception) {
            Log.e("MediaManager", "Failed to initialize ExoPlayer", e)
        }
    }
    
    /**
     * Stores a new wrapper whose listener only logs. On an exception the field keeps its earlier
     * value. Called at construction and when a playing SRT source is removed.
     */
    private fun initializeIJKPlayer() {
        try {
            ijkPlayerWrapper = IJKPlayerWrapper(context).apply {
                setPlaybackListener(object : IJKPlayerWrapper.PlaybackListener {
                    override fun onPrepared() {
                        Log.d("MediaManager", "IJKPlayer prepared")
                    }
                    
                    override fun onStarted() {
                        Log.d("MediaManager", "IJKPlayer started playing")
                    }
                    
                    override fun onPaused() {
                        Log.d("MediaManager", "IJKPlayer paused")
                    }
                    
                    override fun onStopped() {
                        Log.d("MediaManager", "IJKPlayer stopped")
                    }
                    
                    override fun onError(error: String) {
                        Log.e("MediaManager", "IJKPlayer error: $error")
                    }
                    
                    override fun onBuffering(percent: Int) {
                        Log.d("MediaManager", "IJKPlayer buffering: $percent%")
                    }
                    
                    override fun onVideoSizeChanged(width: Int, height: Int) {
                        Log.d("MediaManager", "IJKPlayer video size changed: ${width}x${height}")
                    }
                })
            }
        } catch (e: Exception) {
            Log.e("MediaManager", "Failed to initialize IJKPlayer", e)
        }
    }
    
    /**
     * 处理MediaCodec错误的恢复方法
     */
    private fun handleMediaCodecError() {
        Log.w("MediaManager", "Handling MediaCodec error, attempting recovery")
        
        try {
            // 停止当前播放器
            exoPlayer?.stop()
            // The released player stays in exoPlayer for the two seconds before the rebuild, so a
            // call on it in that window acts on a released instance. The rebuilt player has no
            // media item and does not resume, so the source has to be set on it again.
            exoPlayer?.release()
            
            // 延迟后重新初始化播放器
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                // After release() exoPlayer is null, and no player is built for a released manager.
                if (exoPlayer != null) initializeExoPlayer()
                Log.i("MediaManager", "ExoPlayer recreated after MediaCodec error")
            }, 2000) // 延迟2秒重新初始化
            
        } catch (e: Exception) {
            Log.e("MediaManager", "Error during MediaCodec recovery", e)
        }
    }
    
    /**
     * Add a camera as media source
     */
    fun addCameraSource(): String {
        // The number in the title is the size of the whole list plus one, counted across all
        // types. A camera added after one RTMP and one image source is titled 摄像头 3, and after a
        // removal numbers can repeat.
        val id = UUID.randomUUID().toString()
        val mediaSource = MediaSource(
            id = id,
            type = MediaSourceType.CAMERA,
            title = "摄像头 ${mediaSourceList.size + 1}"
        )
        
        // The generated UUID is the only key that the lookup, update and remove methods use.
        mediaSourceList.add(mediaSource)
        updateMediaSources()
        return id
    }
    
    /**
     * Add an RTMP stream source
     */
    fun addRtmpSource(url: String, streamKey: String? = null, bufferDelayMs: Int = 500): String {
        val id = UUID.randomUUID().toString()
        // With a url ending in /live and the key abc, the stored uri ends in /live/abc. A null or
        // empty key leaves url unchanged, and a trailing slash on url is not trimmed.
        val uri = if (!streamKey.isNullOrEmpty()) {
            // If stream key is provided, append it to the URL
            "$url/$streamKey"
        } else {
            url
        }
        
        // Only the base url is logged, not the combined uri that contains the key.
        Log.d("MediaManager", "添加RTMP流源: $url, 缓冲延时: ${bufferDelayMs}ms")
        
        // streamKey is kept in its own field as well as inside uri.
        val mediaSource = MediaSource(
            id = id,
            type = MediaSourceType.RTMP_STREAM,
            title = "RTMP ${mediaSourceList.size + 1}",
            uri = uri,
            streamKey = streamKey,
            bufferDelayMs = bufferDelayMs
        )
        
        // Test RTMP connection
        testRtmpConnection(mediaSource)
        
        // The probe was launched just before this line, but it is dispatched later on the main
        // thread. The source is therefore already in the list when any status arrives.
        mediaSourceList.add(mediaSource)
        updateMediaSources()
        return id
    }
    
    /**
     * Add an SRT stream source
     */
    fun addSrtSource(url: String, bufferDelayMs: Int = 500): String {
        // Unlike addRtmpSource, the url is stored unchanged. Host and port are parsed from it only
        // in createExoPlayerMediaSource.
        val id = UUID.randomUUID().toString()
        
        val mediaSource = MediaSource(
            id = id,
            type = MediaSourceType.SRT_STREAM,
            title = "SRT ${mediaSourceList.size + 1}",
            uri = url,
            bufferDelayMs = bufferDelayMs
        )
        
        mediaSourceList.add(mediaSource)
        updateMediaSources()
        
        // 测试SRT连接
        testSrtConnection(mediaSource)
        
        return id
    }
    
    /**
     * The uri is not checked here. It is read only when startImageStreaming loads it through the
     * ContentResolver.
     */
    fun addImageSource(uri: String): String {
        val id = UUID.randomUUID().toString()
        val mediaSource = MediaSource(
            id = id,
            type = MediaSourceType.IMAGE,
            title = "图片 ${mediaSourceList.size + 1}",
            uri = uri
        )
        
        mediaSourceList.add(mediaSource)
        updateMediaSources()
        return id
    }
    
    /**
     * This uri is later read through a ProgressiveMediaSource over DefaultDataSource in
     * createExoPlayerMediaSource.
     */
    fun addVideoSource(uri: String): String {
        val id = UUID.randomUUID().toString()
        val mediaSource = MediaSource(
            id = id,
            type = MediaSourceType.VIDEO,
            title = "视频 ${mediaSourceList.size + 1}",
            uri = uri
        )
        
        mediaSourceList.add(mediaSource)
        updateMediaSources()
        return id
    }
    
    /**
     * Remove a media source by ID
     */
    fun removeMediaSource(id: String) {
        // The source is looked up and wasCurrent captured before removal, because the block below
        // clears currentMediaSource and the type switch still needs both. An unknown id changes
        // nothing in the list but still republishes it, and it lands in the else branch with a
        // null title in the log.
        val mediaSource = mediaSourceList.find { it.id == id }
        val wasCurrent = _currentMediaSource.value?.id == id
        mediaSourceList.removeAll { it.id == id }
        updateMediaSources()
        
        // 如果要删除的是当前播放源，停止播放并清除当前源
        if (_currentMediaSource.value?.id == id) {
            // 停止ExoPlayer播放
            exoPlayer?.stop()
            // Clearing the items as well as stopping means a later prepare() cannot resume the
            // removed stream.
            exoPlayer?.clearMediaItems()
            
            // 停止IJKPlayer播放
            ijkPlayerWrapper?.stop()
            
            // 清除当前媒体源
            _currentMediaSource.value = null
            
            Log.d("MediaManager", "已停止播放并清除当前媒体源: ${mediaSource?.title}")
        }
        
        // 根据流类型清理连接状态
        when (mediaSource?.type) {
            // Only when the removed SRT source was playing are the shared players replaced: the
            // ExoPlayer is released and rebuilt 100 ms later on the main looper (unless this manager
            // was released by then), and the IJKPlayerWrapper is rebuilt by initializeIJKPlayer.
            // postValue(null) means srtConnectionStatus observers must accept null despite the
            // String type.
            MediaSourceType.SRT_STREAM -> {
                // 清理SRT连接状态
                _srtConnectionStatus.postValue(null)
                if (wasCurrent) {
                    // 强制关闭SRT Socket连接
                    Log.d("MediaManager", "强制释放ExoPlayer以关闭SRT Socket连接")
                    // This release goes beyond the stop above by freeing the player itself. The
                    // field still points to the released instance until the rebuild 100 ms later.
                    exoPlayer?.release()
                    // 延迟重新初始化，确保资源释放完成后再创建新实例
                    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                        // 重新初始化ExoPlayer（管理器已释放时 exoPlayer 为 null，不再创建）
                        if (exoPlayer != null) initializeExoPlayer()
                        Log.d("MediaManager", "ExoPlayer已重新初始化")
                    }, 100)
                    // 停止并释放IJKPlayer，然后重新创建
                    ijkPlayerWrapper?.stop()
                    ijkPlayerWrapper?.release()
                    // The replacement wrapper is built synchronously, so getIJKPlayer returns the
                    // new instance as soon as this method returns. Any holder of the old one keeps
                    // a released player.
                    initializeIJKPlayer()
                }
                Log.d("MediaManager", "已强制清理SRT源和Socket连接: ${mediaSource?.title}")
            }
            // rtmpConnectionStatus observers also receive null here. Only a removed source that was
            // playing stops the players; another current source keeps playing.
            MediaSourceType.RTMP_STREAM -> {
                // 清理RTMP连接状态
                _rtmpConnectionStatus.postValue(null)
                // 删除的是当前播放的RTMP流时，停止相关播放器
                if (wasCurrent) {
                    exoPlayer?.stop()
                    exoPlayer?.clearMediaItems()
                    ijkPlayerWrapper?.stop()
                }
                Log.d("MediaManager", "已强制清理RTMP源和连接: ${mediaSource?.title}")
            }
            else -> {
                // 其他类型源的清理逻辑
                Log.d("MediaManager", "已删除媒体源: ${mediaSource?.title}")
            }
        }
    }
    
    /**
     * Set the current media source to display
     */
    fun setCurrentMediaSource(mediaSource: MediaSource) {
        // Uses setValue, so it must run on the main thread. The source need not be in the list,
        // and no player is started.
        _currentMediaSource.value = mediaSource
    }
    
    /**
     * Get media source by ID
     */
    fun getMediaSourceById(id: String): MediaSource? {
        // Linear search; returns null when no source has the id.
        return mediaSourceList.find { it.id == id }
    }

    /**
     * Replaces the first entry with the same id in place, keeping its list position, and
     * republishes the list. A current source with that id is swapped too, so observers of
     * currentMediaSource see the new fields. An unknown id only logs a warning.
     */
    fun updateMediaSource(updatedSource: MediaSource) {
        val index = mediaSourceList.indexOfFirst { it.id == updatedSource.id }
        if (index != -1) {
            mediaSourceList[index] = updatedSource
            updateMediaSources() // 通知LiveData更新
            
            // 如果当前播放的是更新的源，也更新当前媒体源
            if (_currentMediaSource.value?.id == updatedSource.id) {
                _currentMediaSource.value = updatedSource
            }
            Log.d("MediaManager", "媒体源已更新: ${updatedSource.title}")
        } else {
            Log.w("MediaManager", "未找到要更新的媒体源: ${updatedSource.id}")
        }
    }
    
    // Create an ExoPlayer media source for the given app media source
    fun createExoPlayerMediaSource(appMediaSource: MediaSource): androidx.media3.exoplayer.source.MediaSource? {
        // Returns null for a missing uri, for any type other than RTMP, SRT or VIDEO, and when an
        // RTMP or SRT source cannot be built; the caller gets no exception in those cases. The
        // result is not attached to exoPlayer here.
        if (appMediaSource.uri == null) return null
        
        val exoMediaSource: androidx.media3.exoplayer.source.MediaSource? = when (appMediaSource.type) {
            MediaSourceType.RTMP_STREAM -> {
                try {
                    Log.d("MediaManager", "Creating RTMP media source for: ${appMediaSource.uri}")
                    
                    // 检查是否为RTMP协议
                    if (appMediaSource.uri.startsWith("rtmp://", ignoreCase = true)) {
                        Log.w("MediaManager", "RTMP协议需要转换为HLS或使用专门的RTMP播放器")
                        
                        // 尝试使用默认数据源，让ExoPlayer自动处理
                        val dataSourceFactory = DefaultDataSource.Factory(context)
                        MediaItem.fromUri(appMediaSource.uri).let { mediaItem: MediaItem ->
                            ProgressiveMediaSource.Factory(dataSourceFactory)
                                .createMediaSource(mediaItem)
                        }
                    } else {
                        // 对于其他协议，使用默认数据源
                        val dataSourceFactory = DefaultDataSource.Factory(context)
                        MediaItem.fromUri(appMediaSource.uri).let { mediaItem: MediaItem ->
                            ProgressiveMediaSource.Factory(dataSourceFactory)
                                .createMediaSource(mediaItem)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("MediaManager", "Failed to create RTMP media source", e)
                    null
                }
            }
            MediaSourceType.SRT_STREAM -> {
                try {
                    // 获取SRT流的基本信息
                    val uri = Uri.parse(appMediaSource.uri)
                    // A uri with no host, such as a bare path, throws here, and the catch below
                    // returns null.
                    val host = uri.host ?: throw IllegalArgumentException("Invalid SRT URL: missing host")
                    val port = if (uri.port != -1) uri.port else 9999  // 默认端口
                    
                    Log.d("MediaManager", "Creating SRT data source for $host:$port with buffer delay ${appMediaSource.bufferDelayMs}ms")
                    
                    // 使用自定义的SrtDataSource.Factory来创建数据源
                    val srtDataSourceFactory = SrtDataSource.Factory(host, port, null, appMediaSource.bufferDelayMs)
                    
                    // 使用SRT数据源工厂创建MediaSource
                    val mediaItem = MediaItem.fromUri(appMediaSource.uri)
                    
                    // The stream is read through SrtDataSource.Factory instead of
                    // DefaultDataSource, carrying the source's bufferDelayMs.
                    ProgressiveMediaSource.Factory(srtDataSourceFactory)
                        .createMediaSource(mediaItem)
                } catch (e: Exception) {
                    Log.e("MediaManager", "Failed to create SRT media source", e)
                    null
                }
            }
            MediaSourceType.VIDEO -> {
                // This branch has no try, so an exception while building a VIDEO source reaches
                // the caller, unlike in the stream branches.
                val dataSourceFactory = DefaultDataSource.Factory(context)
                MediaItem.fromUri(appMediaSource.uri).let { mediaItem: MediaItem ->
                    ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(mediaItem)
                }
            }
            else -> null
        }
        
        return exoMediaSource
    }
    
    /**
     * 使用IJKPlayer播放媒体源
     */
    fun playMediaWithIJKPlayer(mediaSource: MediaSource) {
        // Nothing happens when the source has no uri or the wrapper failed to initialise. The
        // source is not recorded as current.
        mediaSource.uri?.let { uri ->
            ijkPlayerWrapper?.playMedia(
                mediaUrl = uri,
                bufferDelayMs = mediaSource.bufferDelayMs
            )
        }
    }
    
    /**
     * Test SRT connection
     */
    private fun testSrtConnection(srtSource: MediaSource) {
        // A source without a uri is not probed, and no status is posted for it.
        srtSource.uri ?: return
        
        // This is a fresh scope not tied to this manager, so release() does not cancel it. The
        // test player is released only from onPrepared or onError; if neither fires, it stays
        // alive. It runs on the main thread, where the test player (an ExoPlayer) has to be used.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                Log.d("MediaManager", "测试SRT连接: ${srtSource.uri}")
                
                // 使用IJKPlayer测试连接
                val testPlayer = IJKPlayerWrapper(context)
                // The probe is a separate IJKPlayerWrapper, so the shared ijkPlayerWrapper and any
                // playback on it are left alone. Status is published with postValue, so the
                // callbacks may come on any thread.
                testPlayer.setPlaybackListener(object : IJKPlayerWrapper.PlaybackListener {
                    override fun onPrepared() {
                        Log.d("MediaManager", "SRT连接成功: ${srtSource.uri}")
                        _srtConnectionStatus.postValue("SRT流 ${srtSource.title} 连接成功")
                        testPlayer.release()
                    }
                    
                    override fun onError(error: String) {
                        Log.e("MediaManager", "SRT连接失败: ${srtSource.uri}, 错误: $error")
                        _srtConnectionStatus.postValue("SRT流 ${srtSource.title} 连接失败: $error")
                        testPlayer.release()
                    }
                    
                    override fun onStarted() {}
                    override fun onPaused() {}
                    override fun onStopped() {}
                    override fun onBuffering(percent: Int) {}
                    override fun onVideoSizeChanged(width: Int, height: Int) {}
                })
                
                // playMedia is called without a bufferDelayMs argument, so the source's own delay
                // is not applied to the probe.
                testPlayer.playMedia(srtSource.uri)
                
            } catch (e: Exception) {
                Log.e("MediaManager", "SRT连接测试异常: ${e.message}", e)
                // Only exceptions thrown while building the probe or calling playMedia land here.
                // Connection outcomes reported by the wrapper arrive through onPrepared or onError
                // above.
                _srtConnectionStatus.postValue("SRT流 ${srtSource.title} 测试异常: ${e.message}")
            }
        }
    }
    
    /**
     * Test RTMP connection
     */
    private fun testRtmpConnection(rtmpSource: MediaSource) {
        // Mirrors testSrtConnection but posts to rtmpConnectionStatus. Its coroutine scope is
        // created per call and held by nothing else, so release() does not stop a pending probe,
        // and the probe wrapper is freed only in onPrepared or onError.
        rtmpSource.uri ?: return
        
        CoroutineScope(Dispatchers.Main).launch {
            try {
                Log.d("MediaManager", "测试RTMP连接: ${rtmpSource.uri}")
                
                // 使用IJKPlayer测试连接
                val testPlayer = IJKPlayerWrapper(context)
                testPlayer.setPlaybackListener(object : IJKPlayerWrapper.PlaybackListener {
                    override fun onPrepared() {
                        Log.d("MediaManager", "RTMP连接成功: ${rtmpSource.uri}")
                        _rtmpConnectionStatus.postValue("RTMP流 ${rtmpSource.title} 连接成功")
                        testPlayer.release()
                    }
                    
                    override fun onError(error: String) {
                        Log.e("MediaManager", "RTMP连接失败: ${rtmpSource.uri}, 错误: $error")
                        _rtmpConnectionStatus.postValue("RTMP流 ${rtmpSource.title} 连接失败: $error")
                        testPlayer.release()
                    }
                    
                    override fun onStarted() {}
                    override fun onPaused() {}
                    override fun onStopped() {}
                    override fun onBuffering(percent: Int) {}
                    override fun onVideoSizeChanged(width: Int, height: Int) {}
                })
                
                // The probe plays the combined uri, so a stream key appended in addRtmpSource is
                // part of the test.
                testPlayer.playMedia(rtmpSource.uri)
                
            } catch (e: Exception) {
                Log.e("MediaManager", "RTMP连接测试异常: ${e.message}", e)
                _rtmpConnectionStatus.postValue("RTMP流 ${rtmpSource.title} 测试异常: ${e.message}")
            }
        }
    }
    
    /**
     * Publishes with setValue, which LiveData rejects off the main thread, so every add, remove
     * and update must run there.
     */
    private fun updateMediaSources() {
        _mediaSources.value = mediaSourceList.toList()
    }
    
    /**
     * 开始图片推流（模拟）
     * 注意：RtmpCamera2只能使用摄像头推流，不支持直接推流视频文件
     * 这里模拟推流行为用于演示目的
     */
    fun startImageStreaming(
        imageSource: MediaSource,
        streamUrl: String,
        width: Int,
        height: Int,
        fps: Int,
        videoBitrate: Int
    ): Boolean {
        try {
            // Checks run in order: wrong type or missing uri, then a stream already running, then
            // an unloadable image. Each returns false without touching the flag.
            if (imageSource.type != MediaSourceType.IMAGE || imageSource.uri == null) {
                Log.e("MediaManager", "无效的图片媒体源")
                return false
            }
            
            if (isImageStreaming) {
                Log.w("MediaManager", "图片推流已在进行中")
                return false
            }
            
            Log.d("MediaManager", "开始图片推流: ${imageSource.uri} -> $streamUrl")
            // videoBitrate is only logged. width and height set the scaled size, and fps sets the
            // loop delay, so fps must be above zero.
            Log.d("MediaManager", "推流参数: ${width}x${height}, ${fps}fps, ${videoBitrate}bps")
            
            // 由于RtmpCamera2只支持摄像头推流，我们使用模拟推流行为
            val bitmap = loadImageFromUri(imageSource.uri)
            if (bitmap == null) {
                Log.e("MediaManager", "无法加载图片: ${imageSource.uri}")
                return false
            }
            
            // 缩放图片到目标分辨率
            val scaledBitmap = scaleBitmapToSize(bitmap, width, height)
            
            Log.d("MediaManager", "开始图片推流模拟，图片尺寸: ${width}x${height}")
            
            // The flag is set before launch because the loop condition reads it as its first step;
            // left false, the coroutine would exit at once.
            isImageStreaming = true
            
            // 启动模拟推流协程
            imageStreamingJob = imageStreamingScope.launch {
                // The coroutine keeps scaledBitmap referenced for as long as the loop runs.
                simulateImageStreaming(scaledBitmap, fps, streamUrl)
            }
            
            Log.d("MediaManager", "图片推流启动成功")
            // true means only that the coroutine was launched; no connection to streamUrl is made.
            return true
            
        } catch (e: Exception) {
            Log.e("MediaManager", "图片推流启动失败", e)
            rtmpCamera?.stopStream()
            rtmpCamera = null
            // Clearing the flag on failure means a later start is not refused as already running.
            isImageStreaming = false
            return false
        }
    }
    
    /**
     * 停止图片推流
     */
    fun stopImageStreaming() {
        try {
            Log.d("MediaManager", "停止图片推流")
            
            // Also works when nothing is running, because both null checks are skipped. Cancelling
            // makes the pending delay throw, which the loop's catch logs.
            imageStreamingJob?.cancel()
            imageStreamingJob = null
            isImageStreaming = false
            
            Log.d("MediaManager", "图片推流已停止")
            
        } catch (e: Exception) {
            Log.e("MediaManager", "停止图片推流失败", e)
        }
    }
    
    /**
     * 从URI加载图片
     */
    private fun loadImageFromUri(uriString: String): Bitmap? {
        // Reading goes through the ContentResolver, so content, file and android.resource uris
        // work. Returns null when the stream cannot be opened, when BitmapFactory cannot decode
        // the data, or when any exception is thrown. The image is decoded at full size, with no
        // sampling.
        return try {
            val uri = Uri.parse(uriString)
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                BitmapFactory.decodeStream(inputStream)
            }
        } catch (e: Exception) {
            Log.e("MediaManager", "加载图片失败: $uriString", e)
            null
        }
    }
    
    /**
     * 缩放Bitmap到目标尺寸
     */
    private fun scaleBitmapToSize(bitmap: Bitmap, targetWidth: Int, targetHeight: Int): Bitmap {
        return try {
            // An image already at the target size comes back as the same object. For example,
            // 1920x1080 to 1280x720 makes a new filtered bitmap, while 1280x720 to 1280x720
            // returns the input.
            if (bitmap.width == targetWidth && bitmap.height == targetHeight) {
                return bitmap
            }
            
            Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
        } catch (e: Exception) {
            // On failure the unscaled input is returned, so the result may not have the requested
            // size.
            Log.e("MediaManager", "缩放图片失败", e)
            bitmap
        }
    }
    
    /**
     * 模拟图片推流
     */
    private suspend fun simulateImageStreaming(bitmap: Bitmap, fps: Int, streamUrl: String) {
        // With fps 30 the delay is 1000 / 30 = 33 ms, about 30.3 frames per second. Any fps above
        // 1000 gives 0, and delay(0) returns at once, so the loop runs without pausing. fps 0
        // throws ArithmeticException here, before the try.
        val frameDelay = 1000L / fps
        try {
            Log.d("MediaManager", "开始模拟图片推流，帧率: ${fps}fps")
            
            var frameCount = 0
            // The loop can start before launch has returned and imageStreamingJob is assigned, so
            // a job not yet assigned counts as not cancelled.
            while (isImageStreaming && imageStreamingJob?.isCancelled != true) {
                // 模拟发送视频帧数据
                // 由于RtmpCamera2的限制，这里只是记录推流状态
                
                frameCount++
                Log.v("MediaManager", "推送第${frameCount}帧图片数据")
                
                // 每100帧记录一次日志
                if (frameCount % 100 == 0) {
                    // At fps 30 this summary appears roughly every 3.3 seconds.
                    Log.d("MediaManager", "图片推流进行中，已推送${frameCount}帧")
                }
                
                // 控制帧率
                delay(frameDelay)
            }
            
            // Reached only when the flag or job check ends the loop. A cancellation during delay
            // goes to the catch below instead and is logged as an error.
            Log.d("MediaManager", "图片推流结束，总共推送${frameCount}帧")
            
        } catch (e: Exception) {
            Log.e("MediaManager", "图片推流过程中发生错误", e)
        }
    }
    
    /**
     * 开始Fragment视图的实时推流（模拟）
     * 将Fragment主界面的所有内容（包括文字、按钮、视频画面）作为整体捕获
     */
    fun startFragmentViewStreaming(
        fragmentView: View,
        streamUrl: String,
        width: Int,
        height: Int,
        fps: Int,
        videoBitrate: Int
    ): Boolean {
        // Both the fragment loop and the image loop are stopped first, so only one simulated
        // stream runs. width, height and videoBitrate are only logged, and frames are captured at
        // the view's own size. The coroutine holds fragmentView until stopFragmentViewStreaming is
        // called, so call it before the view is destroyed.
        try {
            Log.d("MediaManager", "开始实时推流Fragment视图内容 - 分辨率: ${width}x${height}, 帧率: ${fps}fps")
            
            // 停止现有推流
            stopFragmentViewStreaming()
            stopImageStreaming()
            
            // 由于RtmpCamera2不支持自定义视频帧，我们采用模拟方式
            Log.d("MediaManager", "使用模拟推流方式（RtmpCamera2不支持自定义视频帧）")
            
            // The flag is set before launch for the same reason as in startImageStreaming: the
            // loop condition reads it first.
            isFragmentViewStreaming = true
            fragmentViewStreamingJob = fragmentViewStreamingScope.launch {
                simulateFragmentViewStreaming(fragmentView, fps)
            }
            
            Log.d("MediaManager", "Fragment视图实时推流启动成功（模拟模式）")
            // true means only that the coroutine was launched; failures to capture a frame later
            // show up only as warnings.
            return true
            
        } catch (e: Exception) {
            Log.e("MediaManager", "Fragment视图推流异常: ${e.message}", e)
            isFragmentViewStreaming = false
            return false
        }
    }
    
    /**
     * 模拟Fragment视图推流（RtmpCamera2不支持自定义视频帧）
     * 这里我们模拟视频帧的捕获过程
     */
    private suspend fun simulateFragmentViewStreaming(fragmentView: View, fps: Int) {
        // fps must be above zero, since 1000L / 0 throws before the try. With fps 15 the delay is
        // 66 ms, but each capture on the main thread adds time, so the real rate is lower.
        val frameDelay = 1000L / fps
        var frameCount = 0
        
        Log.d("MediaManager", "开始Fragment视图推流模拟循环，帧率: ${fps}fps")
        
        try {
            while (isFragmentViewStreaming) {
                // 捕获当前Fragment视图为Bitmap
                val capturedBitmap = withContext(Dispatchers.Main) {
                    // Views must be drawn on the main thread, so the capture switches there and
                    // then returns to IO. Passing the view's own size means the scaling branch is
                    // not taken. A view not yet laid out gives 0 targets, so createBitmap throws
                    // and null comes back.
                    captureViewToBitmap(fragmentView, fragmentView.width, fragmentView.height)
                }
                
                // Each frame allocates a new ARGB_8888 bitmap at 4 bytes per pixel, about 3.7 MB
                // for 1280x720. It is recycled within the same iteration.
                if (capturedBitmap != null) {
                    // 模拟发送视频帧数据
                    // 在实际的推流实现中，这里会：
                    // 1. 将Bitmap转换为视频帧格式（如YUV）
                    // 2. 通过媒体编码器编码
                    // 3. 通过RTMP协议发送
                    
                    frameCount++
                    Log.d("MediaManager", "模拟推流帧 #${frameCount}: ${capturedBitmap.width}x${capturedBitmap.height}")
                    
                    // 释放Bitmap内存
                    capturedBitmap.recycle()
                } else {
                    Log.w("MediaManager", "无法捕获Fragment视图")
                }
                
                // 控制帧率
                delay(frameDelay)
            }
            
        } catch (e: Exception) {
            // Cancelling the job makes delay or withContext throw CancellationException, which
            // this catch takes like any other error. The final count is logged either way.
            Log.e("MediaManager", "Fragment视图推流过程中发生错误", e)
        }
        
        Log.d("MediaManager", "Fragment视图推流循环结束，总共处理了 ${frameCount} 帧")
    }
    
    /**
     * 模拟发送Bitmap帧数据
     * 将Android Bitmap转换为YUV420并记录数据大小
     */
    private fun sendBitmapToEncoder(bitmap: Bitmap) {
        // Reads every pixel as a packed ARGB int, with the stride equal to the width, converts the
        // frame and logs only the size of the result. For 1280x720 that is 921600 + 460800 =
        // 1382400 bytes.
        try {
            // 由于RtmpCamera2没有直接的视频帧输入接口，这里只做格式转换
            val width = bitmap.width
            val height = bitmap.height
            
            // 创建像素数组
            val pixels = IntArray(width * height)
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
            
            // 记录成功捕获帧数据
            Log.d("MediaManager", "模拟发送视频帧: ${width}x${height}, YUV数据大小: ${convertARGBtoYUV420(pixels, width, height).size} bytes")
            
            // 实际的推流集成需要：
            // 1. 使用MediaCodec进行编码
            // 2. 配置适当的编码参数（分辨率、帧率、比特率等）
            // 3. 通过RTMP协议发送编码后的数据
            
        } catch (e: Exception) {
            Log.e("MediaManager", "模拟推流处理失败", e)
        }
    }
    
    /**
     * ARGB转YUV420转换方法
     * 将ARGB像素数据转换为YUV420格式，用于视频编码
     */
    private fun convertARGBtoYUV420(argb: IntArray, width: Int, height: Int): ByteArray {
        // Builds a full-resolution Y plane followed by one interleaved U,V pair per 2x2 block, in
        // NV12 order. Each pair is taken from the block's top-left pixel rather than averaged. For
        // 4x2 pixels, the Y bytes fill indices 0..7 and the pairs for (0,0) and (2,0) fill 8..11.
        // Even width and height make the pairs fill the buffer exactly.
        val frameSize = width * height
        val yuv = ByteArray(frameSize + (frameSize / 2))
        
        var yIndex = 0
        var uvIndex = frameSize
        var argbIndex = 0
        
        for (j in 0 until height) {
        for (i in 0 until width) {
                // The alpha byte in the top 8 bits is dropped; only red, green and blue feed the
                // conversion.
                val r = (argb[argbIndex] shr 16) and 0xff
                val g = (argb[argbIndex] shr 8) and 0xff
                val b = argb[argbIndex] and 0xff
                
                // RGB转YUV
                val y = ((66 * r + 129 * g + 25 * b + 128) shr 8) + 16
                // These are integer BT.601 studio-range formulas, where +128 rounds before the
                // shift by 8 (a division by 256). White gives y = (56228 >> 8) + 16 = 235 and u =
                // v = 128. Black gives y = 16 and u = v = 128.
                val u = ((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128
                val v = ((112 * r - 94 * g - 18 * b + 128) shr 8) + 128
                
                // coerceIn keeps each value in 0..255 before toByte, which turns values above 127
                // into negative bytes with the same bits.
                yuv[yIndex++] = y.coerceIn(0, 255).toByte()
                
                // Only even rows and even columns emit chroma, which yields one pair per 2x2
                // block.
                if ((j % 2 == 0) && (i % 2 == 0)) {
                    yuv[uvIndex++] = u.coerceIn(0, 255).toByte()
                    yuv[uvIndex++] = v.coerceIn(0, 255).toByte()
                }
                
                argbIndex++
            }
        }
        
        return yuv
    }
    
    /**
     * 停止Fragment视图推流
     */
    fun stopFragmentViewStreaming() {
        try {
            Log.d("MediaManager", "停止Fragment视图推流")
            
            // Clearing the flag ends the loop at its next check, and cancel also interrupts a
            // pending delay or main-thread capture. With nothing running, this call only logs.
            isFragmentViewStreaming = false
            fragmentViewStreamingJob?.cancel()
            fragmentViewStreamingJob = null
            
            // 由于使用模拟推流，不需要释放RtmpCamera2资源
            
            Log.d("MediaManager", "Fragment视图推流已停止")
            
        } catch (e: Exception) {
            Log.e("MediaManager", "停止Fragment视图推流失败", e)
        }
    }
    
    /**
     * 捕获View为Bitmap的私有方法
     * 这个方法会将整个Fragment视图（包括文字、按钮、视频画面等）渲染为Bitmap
     */
    private fun captureViewToBitmap(view: View, targetWidth: Int, targetHeight: Int): Bitmap? {
        // Renders the view hierarchy with View.draw onto a new ARGB_8888 bitmap, which the caller
        // then owns and recycles. A view with zero size is first measured and laid out at exactly
        // the target size. Any exception, including createBitmap with a zero dimension, yields
        // null.
        try {
            // 确保View已经测量和布局完成
            if (view.width == 0 || view.height == 0) {
                Log.w("MediaManager", "View尺寸为0，尝试强制测量")
                view.measure(
                    View.MeasureSpec.makeMeasureSpec(targetWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(targetHeight, View.MeasureSpec.EXACTLY)
                )
                view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            }
            
            // 创建Bitmap
            val bitmap = Bitmap.createBitmap(
                if (view.width > 0) view.width else targetWidth,
                if (view.height > 0) view.height else targetHeight,
                Bitmap.Config.ARGB_8888
            )
            
            // 创建Canvas并绘制View
            val canvas = Canvas(bitmap)
            view.draw(canvas)
            
            // 如果尺寸不匹配，缩放到目标尺寸
            return if (bitmap.width != targetWidth || bitmap.height != targetHeight) {
                // Reached only when the view's size differs from the target. The original is
                // recycled once the scaled copy exists.
                val scaledBitmap = scaleBitmapToSize(bitmap, targetWidth, targetHeight)
                bitmap.recycle() // 释放原始bitmap
                scaledBitmap
            } else {
                bitmap
            }
        } catch (e: Exception) {
            Log.e("MediaManager", "捕获View为Bitmap失败: ${e.message}", e)
            return null
        }
    }
    
    /**
     * 启动Bitmap推流
     */
    private fun startBitmapStreaming(bitmap: Bitmap, streamUrl: String, width: Int, height: Int, fps: Int, videoBitrate: Int): Boolean {
        // Runs the same counting loop as startImageStreaming on a bitmap the caller supplies, with
        // no type or already-running check. width, height and videoBitrate are not read.
        try {
            Log.d("MediaManager", "开始Bitmap推流")
            
            // 标记推流状态
            isImageStreaming = true

            // 启动模拟推流协程
            imageStreamingJob = imageStreamingScope.launch {
                // simulateImageStreaming catches its own exceptions, so this catch sees only what
                // is thrown before its try, such as the ArithmeticException for fps 0. The flag is
                // then reset on the main thread so a new start is not refused.
                try {
                    // 启动模拟推流协程，处理Bitmap数据
                    simulateImageStreaming(bitmap, fps, streamUrl)
                } catch (e: Exception) {
                    Log.e("MediaManager", "Bitmap推流过程中发生异常: ${e.message}", e)
                    withContext(Dispatchers.Main) {
                        isImageStreaming = false
                    }
                }
            }

            Log.d("MediaManager", "Bitmap推流已启动")
            return true
        } catch (e: Exception) {
            Log.e("MediaManager", "启动Bitmap推流失败: ${e.message}", e)
            isImageStreaming = false
            return false
        }
    }
    
    /**
     * 释放资源
     */
    fun release() {
        // 停止推流
        stopImageStreaming()
        
        // 释放推流相关资源
        imageStreamingScope.cancel()
        
        // Image streaming is stopped and its scope cancelled first, and any job launched in that
        // scope later is cancelled at once. Nulling exoPlayer after release makes any pending
        // delayed rebuild skip initializeExoPlayer.
        exoPlayer?.release()
        exoPlayer = null
        
        // 释放IJKPlayer
        ijkPlayerWrapper?.release()
        // After this, getIJKPlayer returns null, and a later removal of a current SRT source would
        // build a new wrapper through initializeIJKPlayer.
        ijkPlayerWrapper = null
    }
}
