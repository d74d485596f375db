/*
 * Drives one main output area that shows a single media source at a time: a camera preview, a
 * stream or video played by IJKPlayerWrapper on a SurfaceView, or an image loaded by Glide.
 * switchMediaSource hides the current source, makes sure the new one is preloaded under its
 * "TYPE_id" key, then shows it; a stream being hidden is paused, muted and detached, and a muted
 * preview player for it is parked at the same position. When leaving an image, the image stays
 * visible while the new view fades in from alpha 0 on its first frame, with an 800 ms timer
 * forcing the fade if no first-frame callback arrives. Main-output players live in ijkPlayerPool
 * keyed by "TYPE_id", while preview players live in previewPlayerPool keyed by id alone and are
 * capped at two by an LRU queue. initializeViews and setLifecycleOwner must run before sources are
 * shown, audio focus is requested when a stream starts and abandoned when it is hidden, and
 * cleanup releases every player and drops all view references.
 */
package com.calterex.app.manager

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import com.calterex.app.media.IJKPlayerWrapper
import com.calterex.app.model.MediaSource
import com.calterex.app.model.MediaSourceType
import java.lang.ref.WeakReference

/**
 * 媒体源视图管理器 - 负责管理不同类型媒体源的视图显示和播放控制
 */
class MediaSourceViewManager(
    private val context: Context,
    private val mediaManager: MediaManager,
    private val cameraManager: CameraManager
) {
    // 从图片切换时，等待新源首帧再隐藏图片的标记
    private var pendingHideImageOnCameraReady = false
    /**
     * Stream/video counterpart of the camera flag; both are set in hideCurrentActiveView when the
     * previous source was an IMAGE, and are cleared only once a fade-in animation has ended.
     */
    private var pendingHideImageOnPlayerReady = false
    // 首帧淡入的超时兜底回调
    private var fadeInTimeoutRunnable: Runnable? = null

    /**
     * Removes the posted runnable so a timer armed for one source cannot fade a view after
     * switching to another; called at the start of every show, hide and cleanup path.
     */
    private fun cancelFadeInTimeout() {
        fadeInTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        fadeInTimeoutRunnable = null
    }

    /**
     * 首帧回调未及时到达时，超时后强制淡入目标视图并隐藏图片
     */
    private fun scheduleFadeInTimeout(targetView: View?, forType: MediaSourceType) {
        // A null target returns before cancelling, so any timer already posted keeps running.
        if (targetView == null) return
        cancelFadeInTimeout()
        val runnable = Runnable {
            // The pending flag is read when the runnable fires, not when it is scheduled, so a
            // first-frame callback that cleared the flag in the meantime turns the timer into a
            // no-op.
            val pending = when (forType) {
                MediaSourceType.CAMERA -> pendingHideImageOnCameraReady
                MediaSourceType.RTMP_STREAM, MediaSourceType.SRT_STREAM, MediaSourceType.VIDEO -> pendingHideImageOnPlayerReady
                else -> false
            }
            // Fades only while the image is still waiting, the target is still transparent and
            // still visible; if the view was hidden by a later switch or has already reached alpha
            // 1, nothing happens.
            if (pending && targetView.alpha < 1f && targetView.visibility == View.VISIBLE) {
                Log.w("MediaSourceViewManager", "首帧回调超时，执行兜底淡入: $forType")
                try {
                    // Same 150 ms fade as the first-frame paths; the image is hidden and the flag
                    // cleared in the end action, so the image covers the view until it is fully
                    // opaque.
                    targetView.animate().alpha(1f).setDuration(150).withEndAction {
                        mainImageView?.visibility = View.GONE
                        when (forType) {
                            MediaSourceType.CAMERA -> pendingHideImageOnCameraReady = false
                            MediaSourceType.RTMP_STREAM, MediaSourceType.SRT_STREAM, MediaSourceType.VIDEO -> pendingHideImageOnPlayerReady = false
                            else -> {}
                        }
                    }.start()
                } catch (_: Exception) {}
            }
            // Clears the field after running so a later cancelFadeInTimeout does not try to remove
            // a runnable that has already fired.
            fadeInTimeoutRunnable = null
        }
        // Stored before posting so cancelFadeInTimeout can remove it; it fires FADE_IN_TIMEOUT_MS
        // (800 ms) later on the main looper.
        fadeInTimeoutRunnable = runnable
        mainHandler.postDelayed(runnable, FADE_IN_TIMEOUT_MS)
    }

    // 视图引用
    // 主输出视图由外部传入，这里只引用
    private var mainPlayerView: PlayerView? = null
    /**
     * IJK main-output players attach to this SurfaceView; streams and videos are shown here, while
     * mainPlayerView is only hidden and paused.
     */
    private var mainVlcSurfaceView: SurfaceView? = null
    private var mainCameraPreview: PreviewView? = null
    private var mainImageView: ImageView? = null
    /**
     * Shown when no source is active, and hidden by every show branch.
     */
    private var fallbackTextView: View? = null
    /**
     * Weak so this manager does not keep the owner alive; when get() returns null, camera preview
     * start and resume are skipped with an error log.
     */
    private var lifecycleOwnerRef: WeakReference<LifecycleOwner>? = null

    // 媒体播放器池 - 为每个媒体源维护独立的播放器
    private val playerPool = mutableMapOf<String, ExoPlayer>()
    /**
     * Main-output players keyed "TYPE_id" (for example "VIDEO_42"); entries are created in
     * preloadIJKPlayerSource and removed only by cleanupMediaSource or cleanup.
     */
    private val ijkPlayerPool = mutableMapOf<String, IJKPlayerWrapper>()
    /**
     * Keys whose player reported onStopped; the next time that source is shown it is seeked back
     * to 0 (or restarted) before start.
     */
    private val ijkEndedFlags: MutableSet<String> = mutableSetOf()
    /**
     * Kept within 0..1 by setVolume and reapplied to the main player on each show and on audio
     * focus GAIN.
     */
    private var userPreferredVolume: Float = 1.0f
    /**
     * Remembered across switches; each newly shown stream takes this mute state.
     */
    private var userMuted = false
    
    // 当前活动媒体源
    var currentActiveSource: MediaSource? = null
        /**
         * Assigned at the end of showMediaSourceView even when the player was not ready, so it
         * names the last requested source rather than proven playback.
         */
        private set

    // 主输出音频焦点
    private val audioManager: AudioManager? = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    /**
     * Built once on API 26+ and reused, so abandonAudioFocusRequest receives the same object that
     * was requested.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Acts only when the active source is a stream or video, and only on its main IJK player,
     * looked up with the same "TYPE_id" key used by the pool.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        val src = currentActiveSource
        when (focusChange) {
            // Regaining focus restores the user's state: unmuted with the preferred volume, or
            // kept muted if the user muted; this also undoes the 0.2 duck volume.
            AudioManager.AUDIOFOCUS_GAIN -> {
                Log.d("MediaSourceViewManager", "AudioFocus change: GAIN, active=${src?.type}_${src?.id}, userMuted=$userMuted, userPreferredVolume=$userPreferredVolume")
                try {
                    // With no active source, src?.type is null, which is not in the list, so no
                    // player is touched.
                    if (src?.type in listOf(MediaSourceType.RTMP_STREAM, MediaSourceType.SRT_STREAM, MediaSourceType.VIDEO)) {
                        if (!userMuted) {
                            ijkPlayerPool["${src?.type}_${src?.id}"]?.setMute(false)
                            ijkPlayerPool["${src?.type}_${src?.id}"]?.setVolume(userPreferredVolume)
                        } else {
                            ijkPlayerPool["${src?.type}_${src?.id}"]?.setMute(true)
                        }
                    }
                } catch (_: Exception) {}
            }
            // Permanent and transient loss are handled alike: the player is muted but keeps
            // playing, so video continues silently.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS -> {
                Log.d("MediaSourceViewManager", "AudioFocus change: LOSS/LOSS_TRANSIENT, active=${src?.type}_${src?.id}")
                try {
                    if (src?.type in listOf(MediaSourceType.RTMP_STREAM, MediaSourceType.SRT_STREAM, MediaSourceType.VIDEO)) {
                        ijkPlayerPool["${src?.type}_${src?.id}"]?.setMute(true)
                    }
                } catch (_: Exception) {}
            }
            // Ducking lowers volume to 0.2 instead of muting; the GAIN branch later restores
            // userPreferredVolume.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                Log.d("MediaSourceViewManager", "AudioFocus change: DUCK, active=${src?.type}_${src?.id}")
                try {
                    if (src?.type in listOf(MediaSourceType.RTMP_STREAM, MediaSourceType.SRT_STREAM, MediaSourceType.VIDEO)) {
                        ijkPlayerPool["${src?.type}_${src?.id}"]?.setVolume(0.2f)
                    }
                } catch (_: Exception) {}
            }
        }
    }
    
    // 轻量预览播放器池（静音，用于列表刷新后复用）
    private val previewPlayerPool = mutableMapOf<String, IJKPlayerWrapper>()
    /**
     * Preview ids ordered from least to most recently used; ensurePreviewReady and attachPreview
     * move an id to the end, and eviction takes from the front.
     */
    private val previewLru = ArrayDeque<String>()
    /**
     * Upper bound enforced by enforcePreviewPoolLimit after each preview is created or attached.
     */
    private val maxActivePreviewPlayers = 2 // 限制后台预览播放器数量

    /**
     * Must be called before a camera source is shown or resumed; the owner scopes both
     * CameraManager.startPreview and the StreamState observer.
     */
    fun setLifecycleOwner(owner: LifecycleOwner) {
        lifecycleOwnerRef = WeakReference(owner)
    }
    // 主输出低延迟参数（毫秒）
    private val mainOutputLowDelayMs = 300
    
    // 预加载状态
    private val preloadedSources = mutableSetOf<String>()
    
    // 主线程处理器与淡入超时
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Delay before scheduleFadeInTimeout forces the fade-in when no first-frame callback has
     * arrived.
     */
    private val FADE_IN_TIMEOUT_MS = 800L
    
    /**
     * 初始化视图 - 在View创建后调用
     */
    fun initializeViews(
        playerView: PlayerView,
        vlcSurfaceView: SurfaceView,
        cameraPreview: PreviewView,
        imageView: ImageView,
        fallbackView: View
    ) {
        // Views are owned by the caller and only referenced here; cleanup drops these references,
        // so initializeViews must run again before further use.
        this.mainPlayerView = playerView
        this.mainVlcSurfaceView = vlcSurfaceView
        this.mainCameraPreview = cameraPreview
        this.mainImageView = imageView
        this.fallbackTextView = fallbackView
        
        // 初始隐藏所有视图
        hideAllViews()
        
        // 显示默认状态
        fallbackTextView?.visibility = View.VISIBLE
    }
    
    /**
     * 切换到新的媒体源（无感切换核心方法）
     */
    fun switchMediaSource(newSource: MediaSource?, onStatusUpdate: (String) -> Unit = {}) {
        Log.d("MediaSourceViewManager", "切换媒体源: ${newSource?.title ?: "null"}")
        
        // Compares only ids, so two sources with the same id but different types count as the
        // same; when both current and new are null this also returns early.
        if (currentActiveSource?.id == newSource?.id) {
            Log.d("MediaSourceViewManager", "相同媒体源，无需切换")
            return
        }
        
        // 暂停当前播放的媒体源
        hideCurrentActiveView(newSource?.type)
        
        // hideCurrentActiveView has already run with nextType null, so a previous image was hidden
        // through its else branch before the fallback view is shown.
        if (newSource == null) {
            fallbackTextView?.visibility = View.VISIBLE
            currentActiveSource = null
            onStatusUpdate("就绪")
            return
        }
        
        // 预加载新的媒体源（如果还没有预加载）
        preloadMediaSourceIfNeeded(newSource) {
            // 显示新的媒体源
            showMediaSourceView(newSource, onStatusUpdate)
        }
    }
    
    /**
     * 预加载媒体源（如果需要）
     */
    private fun preloadMediaSourceIfNeeded(source: MediaSource, onComplete: () -> Unit) {
        // Same "TYPE_id" key format as ijkPlayerPool, so one key marks both the pooled player and
        // the preloaded state.
        val sourceKey = "${source.type}_${source.id}"
        // Already preloaded sources skip straight to onComplete, so a later switch to that source
        // reuses the pooled player without building a new one.
        if (preloadedSources.contains(sourceKey)) {
            onComplete()
            return
        }
        
        Log.d("MediaSourceViewManager", "预加载媒体源: ${source.title}")
        
        when (source.type) {
            // onComplete is called synchronously in every branch, so switchMediaSource shows the
            // source in the same call rather than after an asynchronous load.
            MediaSourceType.RTMP_STREAM, MediaSourceType.SRT_STREAM, MediaSourceType.VIDEO -> {
                preloadIJKPlayerSource(source, sourceKey, onComplete)
            }
            MediaSourceType.CAMERA -> {
                // Camera needs no player; it is only marked so later switches skip this branch.
                preloadedSources.add(sourceKey)
                onComplete()
            }
            MediaSourceType.IMAGE -> {
                preloadImageSource(source, sourceKey, onComplete)
            }
        }
    }
    
    /**
     * 预加载IJKPlayer视频源
     */
    private fun preloadIJKPlayerSource(source: MediaSource, sourceKey: String, onComplete: () -> Unit) {
        try {
            // A new wrapper per source; it starts loading here with no surface attached, and
            // showMediaSourceView attaches the surface later.
            val ijkPlayer = IJKPlayerWrapper(context)
            
            ijkPlayer.setPlaybackListener(object : IJKPlayerWrapper.PlaybackListener {
                override fun onPrepared() {
                    Log.d("MediaSourceViewManager", "IJKPlayer预加载准备完成: ${source.title}")
                }
                
                override fun onStarted() {
                    Log.d("MediaSourceViewManager", "IJKPlayer预加载播放开始: ${source.title}")
                    // Clears the ended mark when playback starts again, so a replayed source is
                    // not seeked back to 0 on the next show.
                    ijkEndedFlags.remove(sourceKey)
                }
                
                override fun onPaused() {
                    Log.d("MediaSourceViewManager", "IJKPlayer预加载播放暂停: ${source.title}")
                }
                
                override fun onStopped() {
                    Log.d("MediaSourceViewManager", "IJKPlayer预加载播放停止: ${source.title}")
                    // Marks the source as ended; showMediaSourceView checks this to restart from 0
                    // before calling start.
                    ijkEndedFlags.add(sourceKey)
                }
                
                override fun onError(error: String) {
                    Log.e("MediaSourceViewManager", "IJKPlayer预加载播放器错误: $error")
                }
                
                override fun onBuffering(percent: Int) {
                    Log.d("MediaSourceViewManager", "IJKPlayer预加载缓冲: ${source.title}, ${percent}%")
                }
                
                override fun onVideoSizeChanged(width: Int, height: Int) {
                    Log.d("MediaSourceViewManager", "IJKPlayer预加载视频尺寸: ${source.title}, ${width}x${height}")
                }
            })
            
            // With a null uri the player is still pooled and the key still marked preloaded, but
            // no media is ever loaded into it.
            source.uri?.let { uri ->
                // 缓冲延时不超过主输出低延迟上限
                val bufferDelay = source.bufferDelayMs.coerceAtMost(mainOutputLowDelayMs)
                Log.d("MediaSourceViewManager", "主输出预加载使用缓冲延时: ${bufferDelay}ms (源: ${source.bufferDelayMs}ms, 限制: ${mainOutputLowDelayMs}ms)")
                ijkPlayer.playMedia(uri, bufferDelay)
            }
            
            // Pooled and marked preloaded right after playMedia, before onPrepared, so
            // showMediaSourceView may attach and start a player that is still preparing.
            ijkPlayerPool[sourceKey] = ijkPlayer
            preloadedSources.add(sourceKey)
            
            Log.d("MediaSourceViewManager", "IJKPlayer播放器预加载完成: ${source.title}")
            onComplete()
            
        } catch (e: Exception) {
            Log.e("MediaSourceViewManager", "预加载IJKPlayer播放器失败: ${source.title}", e)
            // onComplete still runs after a failure; nothing was pooled or marked, so
            // showMediaSourceView reports the player as not ready and the next switch tries again.
            onComplete()
        }
    }
    
    /**
     * 预加载图片源
     */
    private fun preloadImageSource(source: MediaSource, sourceKey: String, onComplete: () -> Unit) {
        // Only warms Glide's cache and does not wait for it; with a null uri the key is not
        // marked, so the next switch goes through this branch again.
        source.uri?.let { uri ->
            Glide.with(context)
                .load(uri)
                .preload()
            
            preloadedSources.add(sourceKey)
            Log.d("MediaSourceViewManager", "图片预加载完成: ${source.title}")
        }
        onComplete()
    }
    
    /**
     * 显示媒体源视图
     */
    private fun showMediaSourceView(source: MediaSource, onStatusUpdate: (String) -> Unit) {
        // Drops any timer from an earlier show before this branch may arm a new one.
        cancelFadeInTimeout()
        val sourceKey = "${source.type}_${source.id}"
        
        when (source.type) {
            MediaSourceType.CAMERA -> {
                fallbackTextView?.visibility = View.GONE
                mainCameraPreview?.let { cp ->
                    val imagePending = pendingHideImageOnCameraReady || (mainImageView?.visibility == View.VISIBLE)
                    // The preview starts fully transparent so the image keeps showing until the
                    // first camera frame.
                    if (imagePending) { cp.alpha = 0f }
                    cp.visibility = View.VISIBLE
                    val lifecycleOwner = lifecycleOwnerRef?.get()
                    if (lifecycleOwner != null) {
                        try {
                            // 使用CameraManager来启动预览，确保与录像功能保持一致
                            cameraManager.startPreview(lifecycleOwner, cp)
                            
                            // 用 StreamState 监听首帧
                            if (imagePending) {
                                // The observer is bound to the lifecycle owner and removes itself
                                // on the first STREAMING state, so it fades in at most once per
                                // show.
                                val liveData = cp.previewStreamState
                                liveData.observe(lifecycleOwner, object : Observer<PreviewView.StreamState> {
                                    override fun onChanged(value: PreviewView.StreamState) {
                                        if (value == PreviewView.StreamState.STREAMING) {
                                            cp.animate().alpha(1f).setDuration(150).withEndAction { 
                                                mainImageView?.visibility = View.GONE 
                                            }.start()
                                            cancelFadeInTimeout()
                                            pendingHideImageOnCameraReady = false
                                            liveData.removeObserver(this)
                                            Log.d("MediaSourceViewManager", "摄像头STREAMING，完成淡入并隐藏图片")
                                        }
                                    }
                                })
                                // Backup for the case where STREAMING never arrives; the observer
                                // cancels this timer when it fires first.
                                scheduleFadeInTimeout(cp, MediaSourceType.CAMERA)
                            }
                        } catch (e: Exception) {
                            Log.e("MediaSourceViewManager", "启动摄像头预览失败: ${e.message}")
                        }
                    } else {
                        Log.e("MediaSourceViewManager", "LifecycleOwner is null, cannot start camera preview")
                    }
                }
                // Reported even when the owner was null or startPreview threw, so the status does
                // not confirm that the preview is running.
                onStatusUpdate("摄像头预览")
            }
            
            MediaSourceType.RTMP_STREAM, MediaSourceType.SRT_STREAM, MediaSourceType.VIDEO -> {
                // 显示IJKPlayer视图
                mainVlcSurfaceView?.visibility = View.VISIBLE
                mainPlayerView?.visibility = View.GONE
                fallbackTextView?.visibility = View.GONE
                // Same pending test as the camera branch, using the player flag.
                val imagePending = pendingHideImageOnPlayerReady || (mainImageView?.visibility == View.VISIBLE)
                if (imagePending) {
                    // Transparent until the first frame, so the image stays visible underneath.
                    mainVlcSurfaceView?.alpha = 0f
                } else {
                    mainVlcSurfaceView?.alpha = 1f
                    // No image to hide, so any stale flag is cleared and the surface is shown at
                    // once.
                    pendingHideImageOnPlayerReady = false
                }
                
                // Present only if preloading succeeded; an entry created here would not exist.
                val playerWrapper = ijkPlayerPool[sourceKey]
                if (playerWrapper != null) {
                    mainVlcSurfaceView?.let { surface ->
                        var hasFadedIn = false
                        if (imagePending) {
                            // Replaces the preload listener only when an image must be faded out;
                            // otherwise the preload listener stays in place and keeps tracking the
                            // ended marks.
                            playerWrapper.setPlaybackListener(object : IJKPlayerWrapper.PlaybackListener {
                                override fun onStarted() {
                                    ijkEndedFlags.remove(sourceKey)
                                    // hasFadedIn is shared by onStarted and onVideoSizeChanged, so
                                    // whichever fires first runs the fade and the other does
                                    // nothing.
                                    if (!hasFadedIn) {
                                        hasFadedIn = true
                                        surface.animate().alpha(1f).setDuration(150).withEndAction { 
                                            mainImageView?.visibility = View.GONE
                                            pendingHideImageOnPlayerReady = false
                                        }.start()
                                        cancelFadeInTimeout()
                                        Log.d("MediaSourceViewManager", "流媒体开始播放，执行淡入并隐藏图片: ${source.title}")
                                    }
                                }
                                override fun onPaused() { Log.d("MediaSourceViewManager", "IJKPlayer暂停: ${source.title}") }
                                override fun onStopped() {
                                    Log.d("MediaSourceViewManager", "IJKPlayer停止: ${source.title}")
                                    ijkEndedFlags.add(sourceKey)
                                }
                                override fun onError(error: String) { Log.e("MediaSourceViewManager", "IJKPlayer错误: $error") }
                                override fun onBuffering(percent: Int) {}
                                override fun onVideoSizeChanged(width: Int, height: Int) { 
                                    // A size report also counts as a first frame, for players
                                    // whose onStarted arrives late or not at all.
                                    if (!hasFadedIn) {
                                        hasFadedIn = true
                                        surface.animate().alpha(1f).setDuration(150).withEndAction { 
                                            mainImageView?.visibility = View.GONE
                                            pendingHideImageOnPlayerReady = false
                                        }.start()
                                        cancelFadeInTimeout()
                                        Log.d("MediaSourceViewManager", "检测到视频尺寸变化，执行淡入并隐藏图片: ${source.title}")
                                    }
                                }
                                override fun onPrepared() { Log.d("MediaSourceViewManager", "IJKPlayer已准备: ${source.title}") }
                            })
                            // Backup timer; either first-frame callback cancels it once its fade
                            // has begun.
                            scheduleFadeInTimeout(surface, source.type)
                        }
                        // 重新绑定Surface
                        try { playerWrapper.detachSurface() } catch (_: Exception) {}
                        // Detaching first lets a player that was detached on hide, or never
                        // attached, bind to the shared surface again.
                        playerWrapper.attachToSurfaceView(surface)
                        // 若上次已结束则重播
                        if (ijkEndedFlags.contains(sourceKey)) {
                            try {
                                playerWrapper.seekTo(0)
                            } catch (_: Exception) {
                                source.uri?.let { uri ->
                                    try { playerWrapper.playMedia(uri, source.bufferDelayMs.coerceAtMost(mainOutputLowDelayMs)) } catch (_: Exception) {}
                                }
                            }
                            ijkEndedFlags.remove(sourceKey)
                        }
                        // 新主输出沿用用户的静音与音量设置
                        try { playerWrapper.setMute(userMuted); playerWrapper.setVolume(userPreferredVolume) } catch (_: Exception) {}
                        
                        // 预览播放器全部静音，避免音频冲突
                        previewPlayerPool.values.forEach { 
                            // Every preview player is muted, not only the one for this source, so
                            // only the main output is heard.
                            try { 
                                it.setMute(true)
                            } catch (_: Exception) {} 
                        }
                        
                        // Focus is requested before start, so focus changes can reach the listener
                        // while this source is active.
                        requestMainOutputAudioFocus()
                        playerWrapper.start()
                        
                        // 暂停同一媒体源的预览播放器
                        previewPlayerPool[source.id]?.let { preview ->
                            try { preview.pause() } catch (_: Exception) {}
                        }
                    }
                    // Reported even when the surface view is null and nothing was attached or
                    // started.
                    onStatusUpdate("正在播放: ${source.title}")
                    Log.d("MediaSourceViewManager", "IJKPlayer无感切换完成: ${source.title}")
                } else {
                    // Nothing is shown in this case, yet currentActiveSource is still set below.
                    onStatusUpdate("IJKPlayer播放器未就绪")
                }
            }
            
            MediaSourceType.IMAGE -> {
                // No fade for images; the image view simply becomes visible over whatever is
                // already hidden.
                mainImageView?.visibility = View.VISIBLE
                fallbackTextView?.visibility = View.GONE
                // Images need no first-frame wait, so any running timer is dropped.
                cancelFadeInTimeout()
                
                source.uri?.let { uri ->
                    mainImageView?.let { imageView ->
                        Glide.with(context)
                            .load(uri)
                            .centerCrop()
                            .into(imageView)
                    }
                }
                onStatusUpdate("显示图片: ${source.title}")
            }
        }
        
        // Set last, after the source is displayed, so hideCurrentActiveView on the next switch
        // acts on this source.
        currentActiveSource = source
    }
    
    /**
     * 隐藏当前活动视图
     */
    private fun hideCurrentActiveView(nextType: MediaSourceType?) {
        // 取消由上一源设置的超时回调
        cancelFadeInTimeout()
        
        // currentActiveSource still names the outgoing source here, because showMediaSourceView
        // replaces it only afterwards.
        currentActiveSource?.let { source ->
            when (source.type) {
                MediaSourceType.CAMERA -> {
                    // 停止摄像头预览（通过CameraManager，确保与录像功能保持一致）
                    try {
                        // Stopped through CameraManager, the same object that started it; a
                        // failure is logged and the view is hidden anyway.
                        cameraManager.stopPreview()
                    } catch (e: Exception) {
                        Log.e("MediaSourceViewManager", "停止摄像头预览失败: ${e.message}")
                    }
                    mainCameraPreview?.visibility = View.GONE
                }
                
                MediaSourceType.RTMP_STREAM, MediaSourceType.SRT_STREAM, MediaSourceType.VIDEO -> {
                    // 暂停 PlayerView 的播放器并隐藏
                    mainPlayerView?.player?.playWhenReady = false
                    mainPlayerView?.visibility = View.GONE
                    
                    val sourceKey = "${source.type}_${source.id}"
                    // 获取当前播放位置（IJK）
                    val currentPosition = try { ijkPlayerPool[sourceKey]?.getCurrentPosition() ?: 0L } catch (_: Exception) { 0L }
                    
                    // IJKPlayer：静音 + 暂停 + 解绑Surface
                    ijkPlayerPool[sourceKey]?.let { p ->
                        try { p.setMute(true) } catch (_: Exception) {}
                        try { p.pause() } catch (_: Exception) {}
                        // Detaching frees the shared SurfaceView for the next source, and each
                        // step is wrapped separately so one failure does not skip the rest.
                        try { p.detachSurface() } catch (_: Exception) {}
                    }
                    mainVlcSurfaceView?.visibility = View.GONE
                    
                    // 准备同一媒体源的静音预览播放器，并同步到主输出的播放位置
                    try {
                        // Creates the preview player for this id only if it is missing; that may
                        // evict another preview through the LRU limit.
                        ensurePreviewReady(source)
                    } catch (_: Exception) {}

                    // For example, a main player at 12000 ms moves the preview to 12 s; a position
                    // of 0 leaves the preview where it is.
                    previewPlayerPool[source.id]?.let { preview ->
                        if (currentPosition > 0) {
                            try { preview.seekTo(currentPosition) } catch (_: Exception) {}
                        }
                        try { preview.setMute(true) } catch (_: Exception) {}
                        try { preview.pause() } catch (_: Exception) {}
                    }

                    // Given up only when leaving a stream or video, and requested again when the
                    // next stream starts.
                    abandonMainOutputAudioFocus()
                }
                
                MediaSourceType.IMAGE -> {
                    // Leaving an image depends on what comes next: camera and streams keep the
                    // image up until their first frame, while anything else hides it at once.
                    when (nextType) {
                        MediaSourceType.CAMERA -> {
                            // 先不隐藏图片，等待摄像头首帧
                            pendingHideImageOnCameraReady = true
                            // The camera branch of showMediaSourceView reads this flag and fades
                            // the preview in over the still-visible image.
                            Log.d("MediaSourceViewManager", "从图片切到摄像头：延迟隐藏图片，等待首帧")
                        }
                        MediaSourceType.RTMP_STREAM, MediaSourceType.SRT_STREAM, MediaSourceType.VIDEO -> {
                            // The stream branch reads this flag, and both fade-in paths and the
                            // timer clear it.
                            pendingHideImageOnPlayerReady = true
                            Log.d("MediaSourceViewManager", "从图片切到流媒体：延迟隐藏图片，等待首帧")
                        }
                        else -> mainImageView?.visibility = View.GONE
                    }
                }
            }
        }
    }
    
    /**
     * 隐藏所有视图
     */
    private fun hideAllViews() {
        // Hides every main view without touching players; fallbackTextView is left to the caller.
        cancelFadeInTimeout()
        mainPlayerView?.visibility = View.GONE
        mainVlcSurfaceView?.visibility = View.GONE
        mainCameraPreview?.visibility = View.GONE
        mainImageView?.visibility = View.GONE
        // fallbackTextView 由调用方自行管理可见性
    }
    
    /**
     * 预加载多个媒体源
     */
    fun preloadMediaSources(sources: List<MediaSource>) {
        // Each source goes through the same check as a switch, so sources that are already
        // preloaded are skipped and none is shown.
        Log.d("MediaSourceViewManager", "开始批量预加载 ${sources.size} 个媒体源")
        
        sources.forEach { source ->
            preloadMediaSourceIfNeeded(source) {
                Log.d("MediaSourceViewManager", "预加载完成: ${source.title}")
            }
        }
    }
    
    /**
     * 清理指定媒体源的预加载资源
     */
    fun cleanupMediaSource(mediaSourceId: String) {
        // 主池与预加载状态的键为 "TYPE_id"，只匹配该源自己的键
        val sourceKeys = MediaSourceType.values().map { "${it}_$mediaSourceId" }
        // 清理ExoPlayer
        val playerKeys = playerPool.keys.filter { it in sourceKeys }
        // Keys are collected into a list before removal, so the map is not changed while its keys
        // are being iterated; with id "7" the candidates are "CAMERA_7", "IMAGE_7" and so on for
        // every type.
        playerKeys.forEach { key ->
            playerPool[key]?.let { player ->
                try {
                    player.release()
                    Log.d("MediaSourceViewManager", "已释放媒体源ExoPlayer: $key")
                } catch (e: Exception) {
                    Log.e("MediaSourceViewManager", "释放媒体源ExoPlayer失败: ${e.message}")
                }
            }
            playerPool.remove(key)
        }
        
        // 清理IJKPlayer
        val ijkPlayerKeys = ijkPlayerPool.keys.filter { it in sourceKeys }
        // Release failures are logged but the entry is still removed, so a broken player is not
        // returned by later lookups.
        ijkPlayerKeys.forEach { key ->
            ijkPlayerPool[key]?.let { playerWrapper ->
                try {
                    playerWrapper.release()
                    Log.d("MediaSourceViewManager", "已释放媒体源IJKPlayer: $key")
                } catch (e: Exception) {
                    Log.e("MediaSourceViewManager", "释放媒体源IJKPlayer失败: ${e.message}")
                }
            }
            ijkPlayerPool.remove(key)
        }
        
        // 清理预览播放器
        releasePreview(mediaSourceId)
        
        // 清理预加载状态
        preloadedSources.removeAll { it in sourceKeys }
        
        // 如果是当前活动源，清空引用
        if (currentActiveSource?.id == mediaSourceId) {
            // Only the reference is cleared; views are not hidden here, so the next switch skips
            // the hide step for this source.
            currentActiveSource = null
        }
    }
    
    /**
     * 清理所有资源
     */
    fun cleanup() {
        // Order: drop the timer and audio focus, stop the camera, free previews, then main
        // players, then state and view references.
        Log.d("MediaSourceViewManager", "清理媒体源视图管理器")
        
        // 取消超时回调
        cancelFadeInTimeout()
        
        // 清理音频焦点
        abandonMainOutputAudioFocus()
        
        // 停止摄像头预览
        try {
            // Called whatever the active source is; a failure is logged and cleanup continues.
            cameraManager.stopPreview()
        } catch (e: Exception) {
            Log.e("MediaSourceViewManager", "清理阶段停止摄像头预览失败", e)
        }
        // Previews go first, through cleanupPreviews, which releases them without a prior stop.
        cleanupPreviews()
        
        // 释放所有ExoPlayer播放器
        playerPool.values.forEach { player ->
            try {
                player.release()
            } catch (e: Exception) {
                Log.e("MediaSourceViewManager", "释放ExoPlayer失败", e)
            }
        }
        playerPool.clear()
        
        // 释放所有IJKPlayer播放器
        ijkPlayerPool.values.forEach { playerWrapper ->
            try {
                playerWrapper.release()
            } catch (e: Exception) {
                Log.e("MediaSourceViewManager", "释放IJKPlayer播放器失败", e)
            }
        }
        ijkPlayerPool.clear()
        
        // 清理预加载状态
        preloadedSources.clear()
        
        // 清理引用
        currentActiveSource = null
        // After this, initializeViews and setLifecycleOwner must be called again before any source
        // can be shown.
        mainPlayerView = null
        mainVlcSurfaceView = null
        mainCameraPreview = null
        mainImageView = null
        fallbackTextView = null
        lifecycleOwnerRef = null
    }

    // 控制接口（不涉及预览）
    fun setMute(isMuted: Boolean) {
        // Stored even when no stream is active, so the next stream shown takes this mute state.
        userMuted = isMuted
        currentActiveSource?.let {
            if (it.type == MediaSourceType.RTMP_STREAM || it.type == MediaSourceType.SRT_STREAM || it.type == MediaSourceType.VIDEO) {
                val key = "${it.type}_${it.id}"
                ijkPlayerPool[key]?.setMute(isMuted)
                // Unmuting reapplies the preferred volume, so the player does not keep an older
                // volume such as the 0.2 duck level.
                if (!isMuted) {
                    // 取消静音时，重新应用用户期望音量，防止播放器内部的音量状态被覆盖
                    try { ijkPlayerPool[key]?.setVolume(userPreferredVolume) } catch (_: Exception) {}
                }
            }
        }
    }

    fun setVolume(volume: Float) {
        // Clamped: 1.5 becomes 1.0 and -0.2 becomes 0.0.
        userPreferredVolume = volume.coerceIn(0.0f, 1.0f)
        currentActiveSource?.let {
            if (it.type == MediaSourceType.RTMP_STREAM || it.type == MediaSourceType.SRT_STREAM || it.type == MediaSourceType.VIDEO) {
                val key = "${it.type}_${it.id}"
                try { ijkPlayerPool[key]?.setVolume(userPreferredVolume) } catch (_: Exception) {}
            }
        }
    }

    /**
     * Not stored; applies only to the currently active stream's main player.
     */
    fun setLooping(isLooping: Boolean) {
        currentActiveSource?.let { source ->
            if (source.type == MediaSourceType.RTMP_STREAM || source.type == MediaSourceType.SRT_STREAM || source.type == MediaSourceType.VIDEO) {
                val key = "${source.type}_${source.id}"
                ijkPlayerPool[key]?.setLooping(isLooping)
            }
        }
    }

    /**
     * Returns 0 when there is no active source, when it is a camera or image, when no player is
     * pooled, or when the call throws.
     */
    fun getDuration(): Long {
        currentActiveSource?.let { source ->
            if (source.type == MediaSourceType.RTMP_STREAM || source.type == MediaSourceType.SRT_STREAM || source.type == MediaSourceType.VIDEO) {
                val key = "${source.type}_${source.id}"
                return try { ijkPlayerPool[key]?.getDuration() ?: 0L } catch (_: Exception) { 0L }
            }
        }
        return 0L
    }

    /**
     * For a source that is not active, ensurePreviewReady may create and start a muted preview
     * player as a side effect, which can evict another preview.
     */
    fun getDuration(source: MediaSource): Long {
        if (source.type == MediaSourceType.RTMP_STREAM || source.type == MediaSourceType.SRT_STREAM || source.type == MediaSourceType.VIDEO) {
            return try {
                // Matches on both id and type, stricter than the id-only check in
                // switchMediaSource.
                if (currentActiveSource?.id == source.id && currentActiveSource?.type == source.type) {
                    val key = "${source.type}_${source.id}"
                    ijkPlayerPool[key]?.getDuration() ?: 0L
                } else {
                    // 确保预览播放器就绪
                    ensurePreviewReady(source)
                    previewPlayerPool[source.id]?.getDuration() ?: 0L
                }
            } catch (_: Exception) { 0L }
        }
        return 0L
    }

    /**
     * Same fallbacks as getDuration: 0 for missing players, non-stream types or exceptions.
     */
    fun getCurrentPosition(): Long {
        currentActiveSource?.let { source ->
            if (source.type == MediaSourceType.RTMP_STREAM || source.type == MediaSourceType.SRT_STREAM || source.type == MediaSourceType.VIDEO) {
                val key = "${source.type}_${source.id}"
                return try { ijkPlayerPool[key]?.getCurrentPosition() ?: 0L } catch (_: Exception) { 0L }
            }
        }
        return 0L
    }

    /**
     * Follows the same active-versus-preview split as getDuration(source), including the possible
     * creation of a preview player.
     */
    fun getCurrentPosition(source: MediaSource): Long {
        if (source.type == MediaSourceType.RTMP_STREAM || source.type == MediaSourceType.SRT_STREAM || source.type == MediaSourceType.VIDEO) {
            return try {
                if (currentActiveSource?.id == source.id && currentActiveSource?.type == source.type) {
                    val key = "${source.type}_${source.id}"
                    ijkPlayerPool[key]?.getCurrentPosition() ?: 0L
                } else {
                    // 确保预览播放器就绪
                    ensurePreviewReady(source)
                    previewPlayerPool[source.id]?.getCurrentPosition() ?: 0L
                }
            } catch (_: Exception) { 0L }
        }
        return 0L
    }

    /**
     * Ignored unless the active source is a stream or video with a pooled player.
     */
    fun seekTo(positionMs: Long) {
        currentActiveSource?.let {
            if (it.type == MediaSourceType.RTMP_STREAM || it.type == MediaSourceType.SRT_STREAM || it.type == MediaSourceType.VIDEO) {
                val key = "${it.type}_${it.id}"
                try { ijkPlayerPool[key]?.seekTo(positionMs) } catch (_: Exception) {}
            }
        }
    }

    /**
     * Seeks the main player when the source is active, or otherwise its preview player, creating
     * that preview first if needed.
     */
    fun seekTo(source: MediaSource, positionMs: Long) {
        if (source.type == MediaSourceType.RTMP_STREAM || source.type == MediaSourceType.SRT_STREAM || source.type == MediaSourceType.VIDEO) {
            try {
                if (currentActiveSource?.id == source.id && currentActiveSource?.type == source.type) {
                    val key = "${source.type}_${source.id}"
                    ijkPlayerPool[key]?.seekTo(positionMs)
                } else {
                    // 在预览播放器上定位
                    ensurePreviewReady(source)
                    previewPlayerPool[source.id]?.seekTo(positionMs)
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * 恢复当前活动源：CAMERA 重新 startPreview（确保预览绑定存在），其余类型不处理
     */
    fun resumeActiveIfNeeded() {
        // Only the camera needs re-binding after a lifecycle change; streams and images are left
        // as they are.
        currentActiveSource?.let { source ->
            when (source.type) {
                MediaSourceType.CAMERA -> {
                    // 重新启动相机预览，确保预览绑定存在
                    mainCameraPreview?.let { cameraPreview ->
                        val lifecycleOwner = lifecycleOwnerRef?.get()
                        if (lifecycleOwner != null) {
                            try {
                                cameraManager.startPreview(lifecycleOwner, cameraPreview)
                                Log.d("MediaSourceViewManager", "已恢复摄像头预览")
                            } catch (e: Exception) {
                                Log.e("MediaSourceViewManager", "恢复摄像头预览失败: ${e.message}")
                            }
                        } else {
                            Log.e("MediaSourceViewManager", "LifecycleOwner is null, cannot resume camera preview")
                        }
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * 获取预加载状态
     */
    fun getPreloadStatus(): Map<String, Boolean> {
        // Every value is true; sources that were never preloaded are absent rather than mapped to
        // false.
        return preloadedSources.associateWith { true }
    }

    /**
     * 确保指定媒体源的静音预览播放器已创建（不绑定Surface）
     */
    fun ensurePreviewReady(source: MediaSource, lowDelayMs: Int = 300) {
        // Keyed by id alone and created only if missing, so an existing preview keeps its original
        // delay; with bufferDelayMs 500 and lowDelayMs 200, the delay is min(500, 300, 200) = 200.
        try {
            val mediaId = source.id
            if (!previewPlayerPool.containsKey(mediaId)) {
                val player = IJKPlayerWrapper(context)
                player.setPlaybackListener(object : IJKPlayerWrapper.PlaybackListener {
                    override fun onPrepared() {}
                    override fun onStarted() {}
                    override fun onPaused() {}
                    override fun onStopped() {}
                    override fun onError(error: String) {
                        Log.e("MediaSourceViewManager", "预览播放器错误: ${source.title}, $error")
                    }
                    override fun onBuffering(percent: Int) {}
                    override fun onVideoSizeChanged(width: Int, height: Int) {}
                })
                // 预览不绑定Surface，仅保持播放以便主视图接手
                source.uri?.let { uri ->
                    // 预览缓冲延时与 Main 对齐，并受上限限制
                    val effectiveDelay = source.bufferDelayMs
                        .coerceAtMost(mainOutputLowDelayMs)
                        .coerceAtMost(lowDelayMs)
                    player.playMedia(uri, effectiveDelay)
                }
                // Muted after playMedia; the preview pool is never meant to be heard.
                player.setMute(true)
                previewPlayerPool[mediaId] = player
                // 维护 LRU 并强制上限
                previewLru.remove(mediaId)
                previewLru.addLast(mediaId)
                enforcePreviewPoolLimit(protectedId = mediaId)
            }
        } catch (e: Exception) {
            Log.e("MediaSourceViewManager", "ensurePreviewReady失败: ${e.message}")
        }
    }

    /**
     * 为指定媒体源创建并绑定静音预览到给定SurfaceView
     */
    fun attachPreview(source: MediaSource, surfaceView: SurfaceView, mute: Boolean = true, lowDelayMs: Int = 300) {
        // An existing preview is reused as is, so a different lowDelayMs or uri on a later call
        // has no effect on it.
        try {
            val mediaId = source.id
            val playerWrapper = previewPlayerPool.getOrPut(mediaId) {
                // A new player is built with the surface's context, unlike ensurePreviewReady,
                // which uses the manager's context.
                IJKPlayerWrapper(surfaceView.context).apply {
                    setPlaybackListener(object : IJKPlayerWrapper.PlaybackListener {
                        override fun onPrepared() {}
                        override fun onStarted() {}
                        override fun onPaused() {}
                        override fun onStopped() {}
                        override fun onError(error: String) {
                            Log.e("MediaSourceViewManager", "预览播放器错误: ${source.title}, $error")
                        }
                        override fun onBuffering(percent: Int) {}
                        override fun onVideoSizeChanged(width: Int, height: Int) {}
                    })
                    source.uri?.let { uri ->
                        // 预览缓冲延时与 Main 对齐，并受上限限制
                        val effectiveDelay = source.bufferDelayMs
                            .coerceAtMost(mainOutputLowDelayMs)
                            .coerceAtMost(lowDelayMs)
                        playMedia(uri, effectiveDelay)
                    }
                }
            }
            // Attached on every call, so the same preview can be moved to a new SurfaceView.
            playerWrapper.attachToSurfaceView(surfaceView)
            // 预览保持静音
            playerWrapper.setMute(true)
            // 当前主输出正在播放该源时暂停预览，否则开始播放
            if (currentActiveSource?.id == source.id) {
                // Matches on id only; the preview stays paused while the main output shows the
                // same source, so the two copies do not play at once.
                playerWrapper.pause()
            } else {
                playerWrapper.start()
            }
            // 维护 LRU 并强制上限
            previewLru.remove(mediaId)
            previewLru.addLast(mediaId)
            // LRU order is refreshed on every attach, even for existing players, so visible
            // previews are evicted last.
            enforcePreviewPoolLimit(protectedId = mediaId)
        } catch (e: Exception) {
            Log.e("MediaSourceViewManager", "创建/绑定预览播放器失败: ${e.message}")
        }
    }

    /**
     * 执行 LRU 上限淘汰，确保预览播放器数量不超过阈值
     * 优先释放最近最少使用的预览，避免释放受保护的当前项
     */
    private fun enforcePreviewPoolLimit(protectedId: String? = null) {
        // Example: pool {A,B,C}, LRU [A,B,C], protected C, so A is released and the size drops to
        // 2, which ends the loop.
        while (previewPlayerPool.size > maxActivePreviewPlayers) {
            var victim: String? = null
            // 从最久未用开始挑选非受保护项
            for (id in previewLru) {
                if (id != protectedId) { victim = id; break }
            }
            // No evictable id is left, so the loop stops instead of spinning with the pool still
            // over its limit.
            if (victim == null) break
            releasePreview(victim)
        }
    }

    /**
     * Stops then releases; the entry and its LRU id are removed even if release throws.
     */
    fun releasePreview(mediaSourceId: String) {
        previewPlayerPool[mediaSourceId]?.let { player ->
            try {
                player.stop()
                player.release()
            } catch (e: Exception) {
                Log.e("MediaSourceViewManager", "释放预览播放器失败: ${e.message}")
            }
        }
        if (previewPlayerPool.remove(mediaSourceId) != null) {
            Log.d("MediaSourceViewManager", "已释放并移除预览播放器: $mediaSourceId")
        }
        previewLru.remove(mediaSourceId)
    }

    /**
     * Releases without a prior stop, unlike releasePreview, and clears the LRU so no stale ids are
     * left behind.
     */
    fun cleanupPreviews() {
        previewPlayerPool.values.forEach { player ->
            try {
                player.release()
            } catch (e: Exception) {
                Log.e("MediaSourceViewManager", "预览播放器释放失败", e)
            }
        }
        previewPlayerPool.clear()
        previewLru.clear()
    }

    /**
     * Called when a stream becomes the main output; it returns without doing anything when no
     * AudioManager is available.
     */
    private fun requestMainOutputAudioFocus() {
        Log.d("MediaSourceViewManager", "requestMainOutputAudioFocus() called")
        val am = audioManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Built only on the first request: media usage, music content, and the shared change
            // listener.
            if (audioFocusRequest == null) {
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
                audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .setOnAudioFocusChangeListener(audioFocusChangeListener)
                    .build()
            }
            try {
                // Non-null here because it was assigned just above when missing; the request
                // result is not checked.
                am.requestAudioFocus(audioFocusRequest!!)
            } catch (_: Exception) {}
        } else {
            // Before API 26, the deprecated listener-based call is used with the music stream.
            @Suppress("DEPRECATION")
            try {
                am.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            } catch (_: Exception) {}
        }
    }

    /**
     * On API 26+ focus is abandoned only if a request was ever built; otherwise nothing is sent.
     */
    private fun abandonMainOutputAudioFocus() {
        Log.d("MediaSourceViewManager", "abandonMainOutputAudioFocus() called")
        val am = audioManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let {
                try { am.abandonAudioFocusRequest(it) } catch (_: Exception) {}
            }
        } else {
            @Suppress("DEPRECATION")
            try { am.abandonAudioFocus(audioFocusChangeListener) } catch (_: Exception) {}
        }
    }
}
