/*
 * Hosts a live RTMP streaming screen whose preview and push are run by StreamingManager, which is
 * handed this layout's root and its TextureView. StreamingManager's status LiveData drives the
 * start/stop button, the status line and the isStreaming flag. Preview is started from whichever
 * comes first (texture becoming available, onResume with a ready texture, or a camera permission
 * grant), and previewBound keeps it from starting twice. It is stopped on pause and when the
 * surface is destroyed. MainActivity's own camera preview is stopped while this view is shown and
 * resumed on pause and view destruction.
 */
package com.calterex.app.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.calterex.app.MainActivity
import com.calterex.app.databinding.FragmentStreamBinding
import com.calterex.app.manager.MediaManager
import com.calterex.app.manager.StreamingManager
import com.calterex.app.model.StreamingConfig
import com.calterex.app.model.StreamingType
import com.calterex.app.model.VideoQuality

class StreamFragment : Fragment() {

    private var _binding: FragmentStreamBinding? = null
    /**
     * Throws outside the onCreateView to onDestroyView window, so the delayed 3000 ms callbacks
     * use _binding instead.
     */
    private val binding get() = _binding!!

    /**
     * Both managers are assigned only in initializeComponents; any use before that, or after it
     * returned early for a null context, throws UninitializedPropertyAccessException.
     */
    private lateinit var streamingManager: StreamingManager
    private lateinit var mediaManager: MediaManager

    // 状态变量
    private var isStreaming = false
    /**
     * Starts false, meaning the back lens; flipped on each switch and read by selectCamera and the
     * switch toast.
     */
    private var isFrontCamera = false
    /**
     * Set before startStreaming is called, so it is ready when the STREAMING status shows the info
     * line; cleared on stop.
     */
    private var currentStreamUrl: String? = null

    // Camera2 相关变量
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var backgroundThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null
    private var cameraId: String = "0"
    /**
     * True once startPreview has been called for the current surface; reset in onPause and
     * onSurfaceTextureDestroyed so the next trigger starts the preview again.
     */
    private var previewBound = false

    companion object {
        private const val TAG = "StreamFragment"
        fun newInstance(): StreamFragment {
            return StreamFragment()
        }
    }

    // 权限请求码
    private val CAMERA_PERMISSION_REQUEST = 101
    private val AUDIO_PERMISSION_REQUEST = 102

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentStreamBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as? MainActivity)?.stopCameraPreviewForStreaming()

        // Must run before the texture listener and click listeners, since both call
        // streamingManager.
        initializeComponents()
        setupClickListeners()
        setupTextureView()
    }

    private fun initializeComponents() {
        // A detached fragment returns here with neither manager set.
        val context = context ?: return
        mediaManager = MediaManager(context)
        streamingManager = StreamingManager(context, mediaManager, binding.root)
        // The observer is tied to the view lifecycle, so it stops before the binding is nulled.
        // isStreaming is changed here, before the status line that reads it, and becomes true only
        // in the STREAMING state, which decides the button's start or stop action.
        streamingManager.streamingStatus.observe(viewLifecycleOwner) { status ->
            when (status) {
                StreamingManager.StreamingStatus.CONNECTING -> {
                    isStreaming = false
                    updateStreamingStatus("连接中...")
                    binding.btnStartStop.text = "连接中..."
                    binding.btnStartStop.backgroundTintList = ContextCompat.getColorStateList(requireContext(), android.R.color.holo_green_dark)
                }

                StreamingManager.StreamingStatus.STREAMING -> {
                    isStreaming = true
                    updateStreamingStatus("推流中")
                    binding.btnStartStop.text = "停止推流"
                    binding.btnStartStop.backgroundTintList = ContextCompat.getColorStateList(requireContext(), android.R.color.holo_red_dark)
                }

                StreamingManager.StreamingStatus.STOPPED -> {
                    isStreaming = false
                    updateStreamingStatus("已停止")
                    binding.btnStartStop.text = "开始推流"
                    binding.btnStartStop.backgroundTintList = ContextCompat.getColorStateList(requireContext(), android.R.color.holo_green_dark)
                }

                StreamingManager.StreamingStatus.ERROR -> {
                    isStreaming = false
                    updateStreamingStatus("推流失败")
                    binding.btnStartStop.text = "开始推流"
                    binding.btnStartStop.backgroundTintList = ContextCompat.getColorStateList(requireContext(), android.R.color.holo_green_dark)
                    Toast.makeText(requireContext(), "推流失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Only attaches the view; the preview itself is started later, once the surface exists and
        // camera permission is granted.
        streamingManager.setPreviewTextureView(binding.previewView)
        Log.d(TAG, "组件初始化完成")
    }

    private fun setupClickListeners() {
        // While a start is pending the button is disabled for 3000 ms, so this branch mostly sees
        // isStreaming settled by the observer.
        binding.btnStartStop.setOnClickListener {
            if (isStreaming) {
                stopStreamingInternal()
            } else {
                startStreamingInternal()
            }
        }

        binding.btnSwitchCamera.setOnClickListener {
            switchCamera()
        }

        binding.btnSettings.setOnClickListener {
            Toast.makeText(requireContext(), "设置功能待实现", Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupTextureView() {
        binding.previewView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                Log.d(TAG, "SurfaceTexture可用: ${width}x${height}")
                // Only the first availability after a reset starts the preview; later calls with
                // previewBound true do nothing.
                if (!previewBound) {
                    streamingManager.setPreviewTextureView(binding.previewView)
                    if (checkCameraPermission()) {
                        streamingManager.startPreview()
                        previewBound = true
                    } else {
                        // If granted, onRequestPermissionsResult starts the preview and sets
                        // previewBound.
                        requestCameraPermission()
                    }
                }
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                Log.d(TAG, "SurfaceTexture尺寸变化: ${width}x${height}")
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                Log.d(TAG, "SurfaceTexture销毁")
                streamingManager.stopPreview()
                previewBound = false
                // Returning true lets TextureView release the SurfaceTexture itself after this
                // callback.
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }
    }

    private fun openCamera(surface: Surface) {
        if (!checkCameraPermission()) {
            requestCameraPermission()
            return
        }
        streamingManager.setPreviewTextureView(binding.previewView)
        streamingManager.startPreview()
    }

    /**
     * Returns the first id whose LENS_FACING matches isFrontCamera, else the first id, else an
     * empty string (also on any exception). With id "0" back and id "1" front and isFrontCamera
     * true, the result is "1".
     */
    private fun selectCamera(cameraManager: CameraManager): String {
        try {
            val desiredFacing = if (isFrontCamera) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
            val cameraId = cameraManager.cameraIdList.firstOrNull { id ->
                val characteristics = cameraManager.getCameraCharacteristics(id)
                characteristics.get(CameraCharacteristics.LENS_FACING) == desiredFacing
            }
            return cameraId ?: cameraManager.cameraIdList.firstOrNull() ?: ""
        } catch (e: Exception) {
            Log.e(TAG, "选择摄像头失败", e)
            return ""
        }
    }

    private fun startCameraPreview(surface: Surface) {
        Log.d(TAG, "startCameraPreview 已废弃，使用 StreamingManager.startPreview() 代替")
    }

    private fun closeCamera() {
        streamingManager.stopPreview()
        Log.d(TAG, "摄像头预览已通过 StreamingManager 停止")
    }

    /**
     * The displayed URL joins url and key with a slash (url U and key K show "U/K"), but the
     * config receives them as separate fields.
     */
    fun startStreaming(url: String, streamKey: String?) {
        // Returns silently when not attached, without any toast.
        if (!isAdded || activity == null || context == null) return
        if (!checkAudioPermission()) {
            // After a grant, onRequestPermissionsResult continues with startStreamingInternal,
            // which reads the URL from the text field rather than these arguments.
            requestAudioPermission()
            return
        }
        currentStreamUrl = if (!streamKey.isNullOrEmpty()) "$url/$streamKey" else url
        val config = StreamingConfig(type = StreamingType.RTMP, url = url, streamKey = streamKey, videoQuality = VideoQuality.MEDIUM)
        // True only means the manager accepted the config; the actual connection outcome arrives
        // through the status observer.
        val started = streamingManager.startStreaming(config)
        if (started) {
            updateStreamingStatus("连接中...")
            binding.btnStartStop.text = "连接中..."
            binding.btnStartStop.isEnabled = false
            // After 3000 ms the button is enabled again whatever the outcome, unless the view is gone
            // by then. The label goes back to the start text only if the status has not reached
            // STREAMING by then.
            Handler().postDelayed({
                _binding?.btnStartStop?.isEnabled = true
                if (!isStreaming) _binding?.btnStartStop?.text = "开始推流"
            }, 3000)
        } else {
            Toast.makeText(requireContext(), "推流启动失败", Toast.LENGTH_SHORT).show()
        }
    }

    private fun startStreamingInternal() {
        if (!checkAudioPermission()) {
            requestAudioPermission()
            return
        }
        val streamUrl = binding.etStreamUrl.text.toString().trim()
        if (streamUrl.isEmpty()) {
            Toast.makeText(requireContext(), "请输入推流地址", Toast.LENGTH_SHORT).show()
            return
        }
        if (!streamUrl.startsWith("rtmp://") && !streamUrl.startsWith("rtmps://")) {
            Toast.makeText(requireContext(), "请输入有效的RTMP地址", Toast.LENGTH_SHORT).show()
            return
        }
        currentStreamUrl = streamUrl
        // streamKey is null here, so any key must already be part of the typed URL.
        val config = StreamingConfig(type = StreamingType.RTMP, url = streamUrl, streamKey = null, videoQuality = VideoQuality.MEDIUM)
        val started = streamingManager.startStreaming(config)
        if (started) {
            updateStreamingStatus("连接中...")
            binding.btnStartStop.text = "连接中..."
            binding.btnStartStop.isEnabled = false
            Handler().postDelayed({
                _binding?.btnStartStop?.isEnabled = true
                if (!isStreaming) _binding?.btnStartStop?.text = "开始推流"
            }, 3000)
        } else {
            Toast.makeText(requireContext(), "推流启动失败", Toast.LENGTH_SHORT).show()
        }
    }

    fun stopStreaming() {
        // Clearing the URL hides the info line on the next status update, whatever isStreaming is
        // then.
        streamingManager.stopStreaming()
        currentStreamUrl = null
    }

    private fun stopStreamingInternal() {
        streamingManager.stopStreaming()
        currentStreamUrl = null
    }

    private fun switchCamera() {
        // The flag is flipped locally before the manager switches, so the toast names the new
        // side; it is not read back from the manager.
        isFrontCamera = !isFrontCamera
        streamingManager.switchCamera()
        val cameraType = if (isFrontCamera) "前置" else "后置"
        Toast.makeText(requireContext(), "切换到${cameraType}摄像头", Toast.LENGTH_SHORT).show()
    }

    private fun updateStreamingStatus(status: String) {
        binding.tvStreamStatus.text = status
        // The observer sets isStreaming before calling this, so only the STREAMING state shows the
        // URL; every other state hides the line.
        if (isStreaming && currentStreamUrl != null) {
            binding.tvStreamInfo.text = "推流地址: $currentStreamUrl"
            binding.tvStreamInfo.visibility = View.VISIBLE
        } else {
            binding.tvStreamInfo.visibility = View.GONE
        }
    }

    private fun checkCameraPermission(): Boolean {
        // A null context reports no permission, and the matching request then does nothing because
        // the fragment is not added.
        val context = context ?: return false
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    private fun checkAudioPermission(): Boolean {
        val context = context ?: return false
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestCameraPermission() {
        if (!isAdded || activity == null) return
        requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
    }

    private fun requestAudioPermission() {
        if (!isAdded || activity == null) return
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), AUDIO_PERMISSION_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A granted camera starts the preview when none is bound; granted audio starts the stream
        // that the tap asked for.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        // The previewBound check skips the start if the texture callback already bound the
        // preview.
        if (requestCode == CAMERA_PERMISSION_REQUEST && granted && !previewBound) {
            streamingManager.setPreviewTextureView(binding.previewView)
            streamingManager.startPreview()
            previewBound = true
        } else if (requestCode == AUDIO_PERMISSION_REQUEST && granted) {
            startStreamingInternal()
        }
    }

    private fun startBackgroundThread() {
        // A new thread is created on every resume and paired with stopBackgroundThread in onPause.
        backgroundThread = HandlerThread("CameraBackground")
        backgroundThread?.start()
        backgroundHandler = Handler(backgroundThread!!.looper)
    }

    private fun stopBackgroundThread() {
        // quitSafely lets already queued messages run, then join waits for the thread; the fields
        // are nulled only if join is not interrupted.
        backgroundThread?.quitSafely()
        try {
            backgroundThread?.join()
            backgroundThread = null
            backgroundHandler = null
        } catch (e: InterruptedException) {
            Log.e(TAG, "停止后台线程异常", e)
        }
    }

    override fun onResume() {
        super.onResume()
        startBackgroundThread()
        (activity as? MainActivity)?.stopCameraPreviewForStreaming()
        // Coming back from pause the texture usually stays available and its availability callback
        // does not fire again, so the preview is restarted here.
        if (binding.previewView.isAvailable && !previewBound) {
            if (checkCameraPermission()) {
                streamingManager.setPreviewTextureView(binding.previewView)
                streamingManager.startPreview()
                previewBound = true
            } else {
                requestCameraPermission()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Preview stops on every pause, even while streaming, and previewBound is reset so
        // onResume restarts it.
        streamingManager.stopPreview()
        previewBound = false
        stopBackgroundThread()
        (activity as? MainActivity)?.resumeCameraPreviewIfActive()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Managers are released before the binding is cleared, since StreamingManager was given
        // views from this binding.
        streamingManager.release()
        mediaManager.release()
        _binding = null
        (activity as? MainActivity)?.resumeCameraPreviewIfActive()
    }
}
