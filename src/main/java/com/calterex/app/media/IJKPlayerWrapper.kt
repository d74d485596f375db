/*
 * Wraps one ExoPlayer instance behind a small playback API and forwards its state, playing,
 * video-size and error events to one optional PlaybackListener. The init block builds a default
 * player. playMedia with a positive buffer delay releases that player and builds a new one with a
 * custom load control. It then picks a data source by URL prefix (rtmp, srt or anything else) and
 * prepares it. The current holder, its callback and the current Surface are kept in fields so
 * video output can be rebound after a rebuild or a SurfaceView switch, and volume, mute and
 * looping are re-applied to whichever player is current.
 */
package com.calterex.app.media

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.rtmp.RtmpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource

/**
 * ExoPlayer封装类
 * 支持RTMP、SRT和通用媒体格式播放
 */
class IJKPlayerWrapper(private val context: Context) {
    
    /**
     * Null until initializePlayer succeeds and again after release; recreatePlayerWithBufferDelay
     * replaces it in place.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Set true only by a successful initializePlayer and cleared by release; playMedia checks this
     * flag, not the player reference.
     */
    private var isInitialized = false
    /**
     * Registered after the constructor has run, so it only receives events raised from that point
     * on.
     */
    private var playbackListener: PlaybackListener? = null
    /**
     * The Surface last bound to a player, kept so a newly built player can be pointed at the same
     * output.
     */
    private var currentSurface: Surface? = null

    // 可视化参数：静音/循环/音量
    private var muted: Boolean = false
    private var looping: Boolean = false
    /**
     * Kept apart from muted so unmuting restores the chosen level: setVolume(0.4) then
     * setMute(true) gives 0, and setMute(false) gives 0.4 again.
     */
    private var baseVolume: Float = 1.0f

    // Surface 管理
    private var currentHolder: SurfaceHolder? = null
    /**
     * The callback registered on currentHolder, held so it can be removed again on detach or when
     * switching views.
     */
    private var holderCallback: SurfaceHolder.Callback? = null

    
    /**
     * Callbacks come from the ExoPlayer listener and also directly from pause and stop, so one
     * user action can produce onPaused or onStopped twice.
     */
    interface PlaybackListener {
        fun onStarted()
        fun onStopped()
        fun onPaused()
        fun onError(error: String)
        fun onPrepared()
        /**
         * The code here only ever passes 0.
         */
        fun onBuffering(percent: Int)
        fun onVideoSizeChanged(width: Int, height: Int)
    }
    
    /**
     * Runs during construction, before setPlaybackListener can have been called, so an init
     * failure reaches only the log.
     */
    init {
        initializePlayer()
    }

    /**
     * exoPlayer and isInitialized are assigned only after every setup step has passed. A failure
     * part-way therefore leaves both at their null/false state, and playMedia then refuses to run.
     */
    private fun initializePlayer() {
        try {
            // 创建ExoPlayer实例
            val player = ExoPlayer.Builder(context).build()
            
            // 添加播放器事件监听器
            player.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_IDLE -> {
                            // 播放器空闲状态
                        }
                        Player.STATE_BUFFERING -> {
                            Log.d(TAG, "开始缓冲")
                            playbackListener?.onBuffering(0)
                        }
                        // READY is entered again after every rebuffer, so onPrepared can fire
                        // several times for one media item.
                        Player.STATE_READY -> {
                            Log.d(TAG, "播放器准备完成")
                            playbackListener?.onPrepared()
                        }
                        // With looping on, the player repeats the item and does not reach ENDED,
                        // so onStopped is not sent from here.
                        Player.STATE_ENDED -> {
                            Log.d(TAG, "播放完成")
                            playbackListener?.onStopped()
                        }
                    }
                }
                
                // isPlaying also turns false on a buffering stall or at the end of media, so
                // onPaused is not limited to user pauses.
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    if (isPlaying) {
                        Log.d(TAG, "开始播放")
                        playbackListener?.onStarted()
                    } else {
                        Log.d(TAG, "暂停播放")
                        playbackListener?.onPaused()
                    }
                }
                
                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    Log.d(TAG, "视频尺寸变化: ${videoSize.width}x${videoSize.height}")
                    playbackListener?.onVideoSizeChanged(videoSize.width, videoSize.height)
                }
                
                // A null message turns into the text "null" inside these strings.
                override fun onPlayerError(error: PlaybackException) {
                    Log.e(TAG, "播放错误: ${error.message}", error)
                    playbackListener?.onError("播放错误: ${error.message}")
                }
            })
            
            // 如果存在Surface，先绑定
            currentSurface?.let { surface ->
                player.setVideoSurface(surface)
            }
            // 设置视频尺寸处理模式
            player.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT

            // 应用初始可视参数
            applyAudioAndRepeatSettings()
            
            exoPlayer = player
            isInitialized = true
            
            Log.d(TAG, "ExoPlayer初始化成功")
            
        } catch (e: Exception) {
            Log.e(TAG, "ExoPlayer初始化失败: ${e.message}", e)
            playbackListener?.onError("播放器初始化失败: ${e.message}")
        }
    }
    
    fun setPlaybackListener(listener: PlaybackListener) {
        this.playbackListener = listener
    }
    
    /**
     * 设置SurfaceView用于视频显示
     */
    fun attachToSurfaceView(surfaceView: SurfaceView) {
        // Removes or replaces any earlier callback, registers a new one, then binds the holder's
        // Surface at once if it already exists. After that, surface lifecycle events keep
        // currentSurface and the player in step.
        try {
            val holder = surfaceView.holder

            // 若已有旧的holder与回调，先移除，避免多次回调
            val oldHolder = currentHolder
            // For a different holder the old callback is removed and the old surface unbound, so it
            // is not drawn to after the switch. For the same holder only the callback is replaced.
            if (oldHolder === holder) holderCallback?.let { holder.removeCallback(it) }
            // Switching to another holder: the old holder must no longer drive the player, and the
            // player must stop drawing into its Surface.
            if (oldHolder != null && oldHolder !== holder) {
                val oldCb = holderCallback
                if (oldCb != null) {
                    try { oldHolder.removeCallback(oldCb) } catch (_: Exception) {}
                }
                try { exoPlayer?.setVideoSurface(null) } catch (_: Exception) {}
                currentSurface = null
            }

            // 定义新的回调
            val callback = object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {
                    Log.d(TAG, "Surface创建")
                    // Stored as well as bound, so a player built later by
                    // recreatePlayerWithBufferDelay picks it up.
                    currentSurface = holder.surface
                    try { exoPlayer?.setVideoSurface(holder.surface) } catch (ex: Exception) {
                        Log.e(TAG, "设置Surface失败: ${ex.message}")
                    }
                }
                
                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                    Log.d(TAG, "Surface变化: ${width}x${height}")
                }
                
                // Unbinds before the Surface is released, so the player does not keep rendering
                // into a dead Surface.
                override fun surfaceDestroyed(holder: SurfaceHolder) {
                    Log.d(TAG, "Surface销毁")
                    currentSurface = null
                    try { exoPlayer?.setVideoSurface(null) } catch (_: Exception) {}
                }
            }

            // The callback is added before the check below. If the Surface already exists,
            // surfaceCreated will not be called for it, and the immediate bind covers that case.
            holder.addCallback(callback)
            currentHolder = holder
            holderCallback = callback

            // 若已经有可用Surface，立即绑定，避免错过回调
            val surface = holder.surface
            // The holder can hand out a Surface object before it has been created; isValid filters
            // that out.
            if (surface != null && surface.isValid) {
                currentSurface = surface
                try { exoPlayer?.setVideoSurface(surface) } catch (ex: Exception) {
                    Log.e(TAG, "立即绑定Surface失败: ${ex.message}")
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "附加到SurfaceView失败: ${e.message}", e)
        }
    }
    
    /**
     * 解绑Surface，通常在界面销毁时调用
     */
    fun detachSurface() {
        // Leaves the player alive but with no output. The callback is removed first, so later
        // surface events on the old view cannot rebind it.
        try {
            // 移除回调
            val cb = holderCallback
            if (cb != null) {
                try { currentHolder?.removeCallback(cb) } catch (_: Exception) {}
            }
            // 解绑Surface
            try { exoPlayer?.setVideoSurface(null) } catch (_: Exception) {}
            currentSurface = null
            currentHolder = null
            holderCallback = null
            Log.d(TAG, "已解绑Surface")
        } catch (e: Exception) {
            Log.e(TAG, "解绑Surface失败: ${e.message}")
        }
    }
    
    /**
     * 设置播放音量（0.0-1.0）
     */
    fun setVolume(volume: Float) {
        // Clamped, e.g. 1.5 becomes 1.0 and -0.2 becomes 0.0; the result is applied at once unless
        // muted.
        baseVolume = volume.coerceIn(0f, 1f)
        applyAudioAndRepeatSettings()
    }

    /**
     * 设置静音
     */
    fun setMute(isMuted: Boolean) {
        muted = isMuted
        applyAudioAndRepeatSettings()
    }

    /**
     * 设置循环播放
     */
    fun setLooping(isLooping: Boolean) {
        looping = isLooping
        applyAudioAndRepeatSettings()
    }

    /**
     * 应用音量与循环设置
     */
    private fun applyAudioAndRepeatSettings() {
        // When no player exists, the values are only stored, and a later rebuild applies them.
        exoPlayer?.let { player ->
            player.volume = if (muted) 0f else baseVolume
            player.repeatMode = if (looping) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
        }
    }
    
    /**
     * 播放媒体文件
     */
    fun playMedia(mediaUrl: String) {
        // The default is positive, so this overload always rebuilds the player before loading.
        playMedia(mediaUrl, 500) // 默认缓冲延时500ms
    }
    
    /**
     * 播放媒体文件，指定缓冲延时
     */
    fun playMedia(mediaUrl: String, bufferDelayMs: Int) {
        try {
            Log.d(TAG, "开始播放媒体: $mediaUrl, 缓冲延时: ${bufferDelayMs}ms")
            
            if (!isInitialized) {
                Log.e(TAG, "播放器未初始化")
                playbackListener?.onError("播放器未初始化")
                return
            }
            
            // Rejects "" and whitespace-only strings before any player rebuild happens.
            if (mediaUrl.isBlank()) {
                Log.e(TAG, "媒体URL为空")
                playbackListener?.onError("媒体URL为空")
                return
            }
            
            // 如果需要应用缓冲延时，重新创建播放器
            if (bufferDelayMs > 0) {
                // Any positive delay releases the current player, dropping whatever was loaded and
                // its position. Zero or a negative value reuses the existing player with its
                // current load control.
                recreatePlayerWithBufferDelay(bufferDelayMs)
            }
            
            // Read after the rebuild so the new player is used. prepare() only loads the media;
            // playback starts after start() calls play().
            exoPlayer?.let { player ->
                // 创建MediaItem
                val mediaItem = MediaItem.fromUri(Uri.parse(mediaUrl))
                
                // 根据URL类型创建DataSource.Factory和MediaSource
                when {
                    mediaUrl.startsWith("rtmp://") -> {
                        Log.d(TAG, "播放RTMP流: $mediaUrl")
                        
                        // 对于RTMP流，使用RTMP数据源工厂
                        val dataSourceFactory = RtmpDataSource.Factory()
                        
                        val mediaSource: MediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(mediaItem)
                        
                        player.setMediaSource(mediaSource)
                    }
                    mediaUrl.startsWith("srt://") -> {
                        Log.d(TAG, "播放SRT流: $mediaUrl")
                        
                        // 使用自定义的SRT数据源工厂，传递缓冲延时配置
                        val uri = Uri.parse(mediaUrl)
                        // let and run are inline, so this return leaves playMedia entirely and
                        // prepare() is never called.
                        val host = uri.host ?: run {
                            Log.e(TAG, "无效的SRT URL: 缺少host")
                            playbackListener?.onError("无效的SRT URL: 缺少host")
                            return
                        }
                        val port = if (uri.port != -1) uri.port else 9999
                        
                        // 创建SRT数据源工厂，并设置缓冲延时
                        val dataSourceFactory = com.calterex.app.datasource.SrtDataSource.Factory(host, port, null, bufferDelayMs)
                        
                        // 创建渐进式媒体源
                        val mediaSource: MediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(mediaItem)
                        
                        player.setMediaSource(mediaSource)
                    }
                    else -> {
                        Log.d(TAG, "播放通用媒体源: $mediaUrl")
                        // DefaultDataSource resolves file, asset, content and http(s) URIs, which
                        // covers local files as well as plain network streams.
                        val dataSourceFactory = DefaultDataSource.Factory(context)
                        
                        val mediaSource: MediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(mediaItem)
                        
                        player.setMediaSource(mediaSource)
                    }
                }
                
                // 准备播放器
                player.prepare()
                
            } ?: run {
                Log.e(TAG, "ExoPlayer为null")
                playbackListener?.onError("播放器未就绪")
            }
            
        } catch (e: Exception) {
            // Covers failures from Uri parsing, source creation, setMediaSource and prepare; each
            // is reported with the same prefix.
            Log.e(TAG, "播放媒体失败: ${e.message}", e)
            playbackListener?.onError("播放失败: ${e.message}")
        }
    }
    
    /**
     * 重新创建播放器以应用缓冲延时设置
     */
    private fun recreatePlayerWithBufferDelay(bufferDelayMs: Int) {
        // Buffer values in ms: minimum 50000 and maximum 50000 plus the delay (delay 500 gives a
        // maximum of 50500). Playback starts with 2500 ms buffered, or 5000 ms after a rebuffer.
        // DefaultLoadControl requires the maximum to be at least the minimum, which a positive
        // delay keeps.
        try {
            // 释放旧的播放器
            exoPlayer?.release()
            
            // 创建带有自定义LoadControl的新播放器
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    50000, // minBufferMs: 最小缓冲时间
                    50000 + bufferDelayMs, // maxBufferMs: 最大缓冲时间，包含延时
                    2500, // bufferForPlaybackMs: 缓冲多少毫秒后开始播放
                    5000  // bufferForPlaybackAfterRebufferMs: 重新缓冲后开始播放的缓冲时间
                )
                .build()
            
            // This player gets the same event mapping as initializePlayer, so both listener blocks
            // must be changed together.
            val player = ExoPlayer.Builder(context)
                .setLoadControl(loadControl)
                .build()
            
            // 重新添加监听器
            player.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_IDLE -> {
                            // 播放器空闲状态
                        }
                        Player.STATE_BUFFERING -> {
                            Log.d(TAG, "开始缓冲")
                            playbackListener?.onBuffering(0)
                        }
                        Player.STATE_READY -> {
                            Log.d(TAG, "播放器准备完成")
                            playbackListener?.onPrepared()
                        }
                        Player.STATE_ENDED -> {
                            Log.d(TAG, "播放完成")
                            playbackListener?.onStopped()
                        }
                    }
                }
                
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    if (isPlaying) {
                        Log.d(TAG, "开始播放")
                        playbackListener?.onStarted()
                    } else {
                        Log.d(TAG, "暂停播放")
                        playbackListener?.onPaused()
                    }
                }
                
                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    Log.d(TAG, "视频尺寸变化: ${videoSize.width}x${videoSize.height}")
                    playbackListener?.onVideoSizeChanged(videoSize.width, videoSize.height)
                }
                
                override fun onPlayerError(error: PlaybackException) {
                    Log.e(TAG, "播放错误: ${error.message}", error)
                    playbackListener?.onError("播放错误: ${error.message}")
                }
            })
            
            // 重新设置Surface
            currentSurface?.let { surface ->
                player.setVideoSurface(surface)
            }
            // Applied again because scaling mode is a per-player setting that a fresh instance
            // does not inherit.
            player.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT

            exoPlayer = player

            // 应用初始可视参数（需在替换播放器之后，才能作用于新播放器）
            applyAudioAndRepeatSettings()
            
            Log.d(TAG, "播放器重新创建完成，缓冲延时: ${bufferDelayMs}ms")
            
        } catch (e: Exception) {
            // The old player has already been released at this point, and the error is sent to the
            // listener.
            Log.e(TAG, "重新创建播放器失败: ${e.message}")
            playbackListener?.onError("播放器重新创建失败: ${e.message}")
        }
    }
    
    /**
     * 开始播放
     */
    fun start() {
        try {
            // play() only requests playback; onStarted arrives later through onIsPlayingChanged
            // once the player is actually playing.
            exoPlayer?.play()
            Log.d(TAG, "开始播放")
        } catch (e: Exception) {
            Log.e(TAG, "开始播放失败: ${e.message}", e)
        }
    }
    
    /**
     * 暂停播放
     */
    fun pause() {
        try {
            // If the player was playing, onIsPlayingChanged(false) also sends onPaused, so the
            // listener may see it twice.
            exoPlayer?.pause()
            playbackListener?.onPaused()
            Log.d(TAG, "暂停播放")
        } catch (e: Exception) {
            Log.e(TAG, "暂停播放失败: ${e.message}", e)
        }
    }
    
    /**
     * 停止播放
     */
    fun stop() {
        try {
            // Returns the player to idle while keeping its media item. playMedia (which calls
            // prepare) is needed to play again, and start alone will not resume.
            exoPlayer?.stop()
            playbackListener?.onStopped()
            Log.d(TAG, "停止播放")
        } catch (e: Exception) {
            Log.e(TAG, "停止播放失败: ${e.message}")
        }
    }
    
    /**
     * 释放播放器资源
     */
    fun release() {
        try {
            // Surface first, then the player. Since initializePlayer runs only from init, a
            // released wrapper cannot play again, and playMedia reports it as not initialized.
            detachSurface()
            exoPlayer?.release()
            exoPlayer = null
            isInitialized = false
            Log.d(TAG, "释放播放器资源")
        } catch (e: Exception) {
            Log.e(TAG, "释放播放器失败: ${e.message}")
        }
    }
    
    /**
     * 检查是否正在播放
     */
    fun isPlaying(): Boolean {
        return try {
            exoPlayer?.isPlaying ?: false
        } catch (e: Exception) {
            Log.e(TAG, "检查播放状态失败: ${e.message}", e)
            false
        }
    }
    
    /**
     * 获取总时长
     */
    fun getDuration(): Long {
        return try {
            // ExoPlayer returns C.TIME_UNSET when the duration is unknown, such as for live
            // streams, and that value is passed through; 0 only means there is no player.
            exoPlayer?.duration ?: 0L
        } catch (e: Exception) {
            Log.e(TAG, "获取时长失败: ${e.message}")
            0L
        }
    }

    /**
     * 获取当前播放位置（毫秒）
     */
    fun getCurrentPosition(): Long {
        return try {
            // Position in milliseconds within the current item; 0 when no player exists.
            exoPlayer?.currentPosition ?: 0L
        } catch (e: Exception) {
            Log.e(TAG, "获取当前位置失败: ${e.message}")
            0L
        }
    }

    /**
     * 跳转到指定位置（毫秒）
     */
    fun seekTo(position: Long) {
        try {
            // The position is passed unchecked in milliseconds; ExoPlayer handles out-of-range
            // values itself.
            exoPlayer?.seekTo(position)
            Log.d(TAG, "跳转到位置: $position")
        } catch (e: Exception) {
            Log.e(TAG, "跳转失败: ${e.message}")
        }
    }
    
    companion object {
        private const val TAG = "ExoPlayerWrapper"
    }
}
