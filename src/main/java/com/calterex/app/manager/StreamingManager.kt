/*
 * Manages a live stream that comes either from a RootEncoder camera or, through MediaManager, from
 * an embedded view container. Internal state and public status move together: each start, stop or
 * ConnectChecker callback sets currentState and posts a StreamingStatus through LiveData. The
 * config overload of startStreaming builds the full URL and sets the video size and bitrate. The
 * URL overload then picks SrtCamera2 or RtmpCamera2 from the URL scheme and runs preview,
 * prepareVideo, prepareAudio and startStream in that order. The stop methods and release undo
 * these steps, and release also drops the camera so the next start builds a new one.
 */
package com.calterex.app.manager

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.util.Log
import android.util.Size
import android.view.TextureView
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.pedro.common.ConnectChecker
import com.pedro.library.base.Camera2Base
import com.pedro.library.rtmp.RtmpCamera2
import com.pedro.library.srt.SrtCamera2
import com.calterex.app.model.MediaSource
import com.calterex.app.model.StreamingConfig
import com.calterex.app.model.StreamingType
import java.lang.ref.WeakReference

/**
 * 直播推流管理器
 * 使用RootEncoder库处理RTMP/SRT推流。
 */
class StreamingManager(
    private val context: Context, // 使用Context作为StreamingManager的上下文，而不是Activity
    private val mediaManager: MediaManager,
    fragmentContainer: View // 内嵌fragment内容容器
) {

    /**
     * 流状态
     */
    enum class StreamingState {
        /**
         * Internal state kept in currentState; the posted StreamingStatus mirrors it, except that
         * IDLE is posted as STOPPED by stopStreaming and release.
         */
        IDLE,
        CONNECTING,
        STREAMING,
        ERROR
    }

    // 通过LiveData暴露状态
    val streamingStatus: LiveData<StreamingStatus> = MutableLiveData<StreamingStatus>()
    val effectiveVideoParams: LiveData<VideoParams> = MutableLiveData<VideoParams>()
    val effectiveAudioParams: LiveData<AudioParams> = MutableLiveData<AudioParams>()

    // 数据类定义
    data class VideoParams(
        val width: Int,
        val height: Int,
        val bitrate: Int, // Kbps
        val fps: Int
    )

    data class AudioParams(
        val bitrate: Int, // Kbps
        val sampleRate: Int // Hz
    )

    // StreamingState 的描述状态枚举
    enum class StreamingStatus {
        // Posted with postValue, which can be called from any thread and delivers on the main
        // thread, so connection callbacks and UI calls can both update it.
        STOPPED,
        CONNECTING,
        STREAMING,
        ERROR
    }

    companion object {
        private const val TAG = "StreamingManager"
    }

    private fun getSupportedCameraResolutions(): List<Size> {
        // 返回常见的摄像头分辨率
        val resolutions = mutableListOf<Size>()
        
        try {
            resolutions.addAll(listOf(
                Size(1920, 1080),  // 1080p
                Size(1280, 720),   // 720p
                Size(854, 480),    // 480p
                Size(640, 360)     // 360p
            ))
        } catch (e: Exception) {
            Log.e("StreamingManager", "获取摄像头分辨率失败", e)
        }
        
        return resolutions
    }

    private fun getDefaultResolutions(): List<Size> {
        // 常用的分辨率选项
        return listOf(
            Size(1280, 720),   // 720p
            Size(854, 480),    // 480p
            Size(1920, 1080)   // 1080p
        )
    }

    private fun validateResolutionForCurrentCamera(width: Int, height: Int): Boolean {
        // 检查当前摄像头是否支持该分辨率
        return try {
            var camera: Camera? = null
            try {
                camera = Camera.open(0) // 后置摄像头
                val previewSizes = camera.parameters.supportedPreviewSizes?.map {
                    Size(it.width, it.height)
                } ?: emptyList()

                previewSizes.any { it.width == width && it.height == height }
            } catch (e: Exception) {
                Log.e("StreamingManager", "验证分辨率失败", e)
                false
            } finally {
                // 确保摄像头资源被释放
                try {
                    camera?.release()
                } catch (e: Exception) {
                    Log.w("StreamingManager", "释放摄像头失败: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.e("StreamingManager", "验证分辨率时发生异常", e)
            false
        }
    }

    /**
     * A weak reference so this manager does not keep the view alive; startFragmentContentStreaming
     * reports ERROR when the view has already been collected.
     */
    private val fragmentContainerRef = WeakReference<View>(fragmentContainer)

    // 将TextureView声明为可选的
    private var internalTextureView: TextureView? = null 
    private var internalSurfaceTexture: SurfaceTexture? = null // 内部SurfaceTexture引用

    // 延迟注入TextureView
    fun setPreviewTextureView(textureView: TextureView) {
        // 如果已经设置了相同的TextureView，则不再重复设置
        if (this.internalTextureView == textureView) {
            // View does not override equals, so only the very same TextureView instance is ignored
            // here.
            Log.d("StreamingManager", "预览TextureView未变化，忽略本次设置")
            return
        }
        this.internalTextureView = textureView
        Log.d("StreamingManager", "已设置预览TextureView")
    }

    /**
     * Only STREAMING blocks a new start; CONNECTING or ERROR let startStreaming run again.
     */
    private var currentState: StreamingState = StreamingState.IDLE
    private var streamCamera: Camera2Base? = null // 延迟初始化，按推流地址的协议创建

    // 内部跟踪
    private var isFragmentContainerStreaming: Boolean = false
    private var currentAppMediaSource: MediaSource? = null
    /**
     * Guards startPreview and stopPreview against repeats; the URL startStreaming sets it true
     * after its own startPreview call.
     */
    private var isPreviewing: Boolean = false // 跟踪是否正在预览
    private var usingViewBasedCamera: Boolean = false // 标记当前是否使用视图模式初始化

    // 流媒体参数
    private var currentVideoWidth: Int = 1280
    private var currentVideoHeight: Int = 720
    /**
     * Kept in Kbps and multiplied by 1000 only when passed to prepareVideo: 2500 becomes 2,500,000
     * bps.
     */
    private var currentVideoBitrate: Int = 2500 // Kbps
    private var currentVideoFps: Int = 30
    /**
     * Also in Kbps; 128 becomes 128,000 bps for prepareAudio together with 44100 Hz and stereo set
     * to true.
     */
    private var currentAudioBitrate: Int = 128 // Kbps
    private var currentAudioSampleRate: Int = 44100 // Hz

    // 重连设置
    private var autoReconnectEnabled: Boolean = true
    private var maxReconnectAttempts: Int = 3
    private var currentReconnectAttempts: Int = 0

    // 实现连接检查器
    private val connectChecker = object : ConnectChecker {
        override fun onConnectionStarted(url: String) {
            Log.i("StreamingManager", "连接开始: $url")
            // Connection results come only through these callbacks, so this is where a started
            // stream actually reaches CONNECTING and then STREAMING.
            currentState = StreamingState.CONNECTING
            (streamingStatus as MutableLiveData<StreamingStatus>).postValue(StreamingStatus.CONNECTING)
        }

        override fun onConnectionSuccess() {
            Log.i("StreamingManager", "连接成功")
            currentState = StreamingState.STREAMING
            (streamingStatus as MutableLiveData<StreamingStatus>).postValue(StreamingStatus.STREAMING)
            // Resetting on success means a later failure counts from 1 again.
            currentReconnectAttempts = 0 // 重置重连计数
        }

        override fun onConnectionFailed(reason: String) {
            Log.e("StreamingManager", "连接失败: $reason")
            currentState = StreamingState.ERROR
            (streamingStatus as MutableLiveData<StreamingStatus>).postValue(StreamingStatus.ERROR)
            
            // 记录重连次数
            if (autoReconnectEnabled && currentReconnectAttempts < maxReconnectAttempts) {
                // The counter stops at maxReconnectAttempts: with 3, the fourth failure leaves it
                // at 3 and logs no attempt.
                currentReconnectAttempts++
                Log.i("StreamingManager", "尝试重连 (${currentReconnectAttempts}/${maxReconnectAttempts})")
            }
        }

        override fun onNewBitrate(bitrate: Long) {
            // The library reports the value in bits per second, not Kbps.
            Log.d("StreamingManager", "当前码率: ${bitrate}bps")
        }

        override fun onDisconnect() {
            Log.i("StreamingManager", "连接断开")
        }

        override fun onAuthError() {
            Log.e("StreamingManager", "认证错误")
        }

        override fun onAuthSuccess() {
            Log.i("StreamingManager", "认证成功")
        }
    }
    
    // 按配置开始推流
    fun startStreaming(config: StreamingConfig): Boolean {
        Log.d("StreamingManager", "开始推流: ${config.type} - ${config.url}")
        // Returns false rather than throwing, so callers can tell a refused start from a started
        // one.
        if (currentState == StreamingState.STREAMING) {
            Log.w("StreamingManager", "推流已在进行中")
            return false
        }
        
        try {
            val fullUrl = when (config.type) {
                StreamingType.RTMP -> {
                    if (config.streamKey.isNullOrEmpty()) {
                        config.url
                    } else {
                        "${config.url}/${config.streamKey}"
                    }
                }
                StreamingType.SRT -> {
                    if (config.streamKey.isNullOrEmpty()) {
                        config.url
                    } else {
                        "${config.url}?streamid=${config.streamKey}" // SRT的流ID格式
                    }
                }
            }
            
            // 更新流媒体参数
            currentVideoWidth = when (config.videoQuality.height) {
                1080 -> 1920
                720 -> 1280
                480 -> 854
                else -> 1280 // 默认
            }
            currentVideoHeight = config.videoQuality.height
            // Integer division, so 2,500,000 bps becomes 2500 Kbps; a remainder below 1000 is lost
            // when it is multiplied back in prepareVideo. Fps and audio values are not taken from
            // the config.
            currentVideoBitrate = config.videoQuality.bitrate / 1000 // 转换为kbps
            
            // 调用内部实现
            startStreaming(fullUrl)
            // The inner call rethrows a failure of camera, preview or stream start, so it reaches
            // the catch below.
            return true
        } catch (e: Exception) {
            Log.e("StreamingManager", "启动推流失败", e)
            currentState = StreamingState.ERROR
            (streamingStatus as MutableLiveData<StreamingStatus>).postValue(StreamingStatus.ERROR)
            // The ERROR set just above also covers failures rethrown by the URL overload, which
            // never sets ERROR itself.
            return false
        }
    }

    // 在调用 startPreview 之前，确保 streamCamera 已被创建
    private fun ensureStreamCameraInitialized(srt: Boolean = false) {
        // An existing camera is kept whatever its type; the URL startStreaming replaces a camera
        // of the wrong kind before it gets here.
        if (streamCamera != null) return
        try {
            // 使用上下文和 ConnectChecker 构造
            Log.w("StreamingManager", "使用无视图模式初始化 RtmpCamera2（仍可推流，如需预览请切换 OpenGlView）")
            // Both are built with the shared connectChecker, so either protocol reports through
            // the same callbacks.
            streamCamera = if (srt) SrtCamera2(context, connectChecker) else RtmpCamera2(context, connectChecker)
            usingViewBasedCamera = false
        } catch (e: Exception) {
            Log.e("StreamingManager", "Failed to initialize RtmpCamera2", e)
            // 不吞掉异常，交由调用方处理
            throw e
        }
    }

    /**
     * 初始化摄像头，开始预览并开始推流
     * @param streamUrl 推流地址，包含Stream Key
     */
    fun startStreaming(streamUrl: String) {
        // Callers of this overload directly must catch its exceptions; a failure here leaves
        // currentState at CONNECTING and posts nothing.
        Log.d("StreamingManager", "开始推流: $streamUrl")
        if (currentState == StreamingState.STREAMING) {
            Log.w("StreamingManager", "推流已在进行中")
            return
        }

        try {
            // The state is set before the camera is created; a failure in the try below is
            // rethrown, and the config overload's catch then sets and posts ERROR.
            currentState = StreamingState.CONNECTING

            // srt:// 由 SrtCamera2 推流，其余由 RtmpCamera2；之前推流或预览留下的另一种先替换
            val srt = streamUrl.startsWith("srt://", ignoreCase = true)
            streamCamera?.takeIf { (it is SrtCamera2) != srt }?.let {
                if (it.isStreaming) it.stopStream()
                it.stopPreview()
                streamCamera = null
            }
            // 确保streamCamera已初始化
            if (streamCamera == null) {
                Log.d("StreamingManager", "初始化RTMP摄像头")
                // The URL decides the kind here, unlike startPreview, which always creates an RTMP
                // camera.
                ensureStreamCameraInitialized(srt)
            }
            
            // 确保已经在预览
            streamCamera!!.startPreview()
            isPreviewing = true
            Log.i("StreamingManager", "预览已开始")
            // Arguments are width, height, fps, bitrate in bps and rotation 0; with the defaults
            // this is 1280x720 at 30 fps and 2,500,000 bps. RootEncoder needs prepareVideo and
            // prepareAudio before startStream.
            streamCamera!!.prepareVideo(currentVideoWidth, currentVideoHeight, currentVideoFps, currentVideoBitrate * 1000, 0)
            streamCamera!!.prepareAudio(currentAudioBitrate * 1000, currentAudioSampleRate, true)
            // Returns before the connection is made; onConnectionSuccess later moves the state to
            // STREAMING, or onConnectionFailed to ERROR.
            streamCamera!!.startStream(streamUrl)

        } catch (e: Exception) {
            Log.e("StreamingManager", "开始预览失败", e)
            // 不吞掉异常，交由调用方处理
            throw e
        }
    }

    /**
     * 开始预览
     */
    fun startPreview() {
        Log.d("StreamingManager", "开始预览")
        try {
            // 已在预览则忽略
            if (isPreviewing) {
                Log.w("StreamingManager", "预览已开启，忽略重复请求")
                return
            }

            // 确保streamCamera已初始化
            if (streamCamera == null) {
                ensureStreamCameraInitialized()
            }
            
            streamCamera?.startPreview()
            isPreviewing = true
            Log.i("StreamingManager", "预览已开始")
        } catch (e: Exception) {
            // Unlike startStreaming, failures are only logged here, and the state and status are
            // left untouched.
            Log.e("StreamingManager", "开始预览失败", e)
        }
    }

    /**
     * 切换摄像头
     */
    fun switchCamera() {
        try {
            // Does nothing when no camera exists yet.
            streamCamera?.switchCamera()
            Log.i("StreamingManager", "切换摄像头完成")
        } catch (e: Exception) {
            Log.e("StreamingManager", "切换摄像头失败", e)
        }
    }

    /**
     * 释放所有资源
     */
    fun release() {
        Log.d("StreamingManager", "释放StreamingManager资源")
        try {
            // The flag-guarded stops run first. The direct calls on streamCamera then run regardless
            // of isPreviewing or isStreaming, before the reference is dropped.
            stopStreaming()
            stopPreview()
            
            // 停止摄像头
            streamCamera?.stopStream()
            streamCamera?.stopPreview()
            
            // 释放资源
            streamCamera = null
            isPreviewing = false
            
            // 释放SurfaceTexture
            try {
                internalSurfaceTexture?.release()
            } catch (e: Exception) {
                // 忽略释放时的异常
            }
            internalSurfaceTexture = null
            internalTextureView = null
            
            // Posts STOPPED even though stopStreaming already did, so observers may see it twice.
            currentState = StreamingState.IDLE
            (streamingStatus as MutableLiveData<StreamingStatus>).postValue(StreamingStatus.STOPPED)
            
            Log.i("StreamingManager", "StreamingManager资源已释放")
        } catch (e: Exception) {
            Log.e("StreamingManager", "释放StreamingManager资源失败", e)
        }
    }

    /**
     * 开始推流内嵌fragment的内容（如浏览器内容）
     * @param rtmpUrl 推流地址，包含Stream Key
     */
    fun startFragmentContentStreaming(rtmpUrl: String) {
        // This path never touches streamCamera; the captured frames come from the container view
        // through MediaManager.
        val fragmentContainerView = fragmentContainerRef.get()
        if (fragmentContainerView == null) {
            Log.e("StreamingManager", "fragmentContainer 已被回收，无法开始推流")
            currentState = StreamingState.ERROR
            (streamingStatus as MutableLiveData<StreamingStatus>).postValue(StreamingStatus.ERROR)
            return
        }

        try {
            // Passes the current size, fps and the bitrate as stored in Kbps, not converted to bps
            // as for prepareVideo.
            val success = mediaManager.startFragmentViewStreaming(
                fragmentContainerView,
                rtmpUrl,
                currentVideoWidth,
                currentVideoHeight,
                currentVideoFps,
                currentVideoBitrate
            )

            if (success) {
                // Lets stopStreaming know it must also stop MediaManager; STREAMING is set right
                // away, with no CONNECTING step.
                isFragmentContainerStreaming = true
                currentState = StreamingState.STREAMING
                (streamingStatus as MutableLiveData<StreamingStatus>).postValue(StreamingStatus.STREAMING)
                Log.d("StreamingManager", "Fragment内容推流启动成功")
            } else {
                Log.e("StreamingManager", "启动推流失败（MediaManager返回false）")
                currentState = StreamingState.ERROR
                (streamingStatus as MutableLiveData<StreamingStatus>).postValue(StreamingStatus.ERROR)
            }
        } catch (e: Exception) {
            Log.e("StreamingManager", "开始推流容器内容失败", e)
            currentState = StreamingState.ERROR
            (streamingStatus as MutableLiveData<StreamingStatus>).postValue(StreamingStatus.ERROR)
        }
    }

    /**
     * 开始推流内嵌 fragment 内容
     */
    fun startPlayFragmentStreaming(rtmpUrl: String) {
        // 与 startFragmentContentStreaming 相同，作为别名保留
        startFragmentContentStreaming(rtmpUrl)
    }

    /**
     * 停止推流
     */
    fun stopStreaming() {
        Log.d("StreamingManager", "停止推流")
        try {
            // Both sources are stopped, so one call ends whichever stream is running.
            if (isFragmentContainerStreaming) {
                mediaManager.stopFragmentViewStreaming()
                isFragmentContainerStreaming = false
            }
            
            streamCamera?.let {
                if (it.isStreaming) {
                    it.stopStream()
                }
            }
            
            // STOPPED is posted even when nothing was streaming; the camera preview keeps running
            // until stopPreview.
            currentState = StreamingState.IDLE
            (streamingStatus as MutableLiveData<StreamingStatus>).postValue(StreamingStatus.STOPPED)
            Log.i("StreamingManager", "推流已停止")
        } catch (e: Exception) {
            Log.e("StreamingManager", "停止推流失败", e)
            currentState = StreamingState.ERROR
            (streamingStatus as MutableLiveData<StreamingStatus>).postValue(StreamingStatus.ERROR)
        }
    }

    /**
     * 停止预览
     */
    fun stopPreview() {
        Log.d("StreamingManager", "停止预览")
        try {
            // Skips the camera call when no preview was started through this class.
            if (!isPreviewing) {
                Log.w("StreamingManager", "预览未开启，忽略停止请求")
                return
            }

            streamCamera?.stopPreview()
            isPreviewing = false
            Log.i("StreamingManager", "预览已停止")
        } catch (e: Exception) {
            Log.e("StreamingManager", "停止预览失败", e)
        }
    }

    fun setCurrentMediaSource(mediaSource: MediaSource) {
        currentAppMediaSource = mediaSource
    }
}
