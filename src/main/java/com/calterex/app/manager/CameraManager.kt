/*
 * startPreview records the requested view and waits for the process camera provider on the main
 * executor. When the provider arrives, a request that a later startPreview or a stopPreview has
 * replaced is dropped; otherwise the previous Preview use case is unbound and a new one is bound
 * to the given lifecycle owner. stopPreview clears the request and unbinds at once.
 */
package com.calterex.app.manager

import android.content.Context
import android.util.Log
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

/**
 * 摄像头管理器（CameraX）
 *
 * 同一时间只有一个预览：后置摄像头的 Preview 用例绑定到最近一次 startPreview 传入的 PreviewView，
 * 新的调用会把摄像头移到新的视图上，stopPreview 解除绑定。
 */
class CameraManager(private val context: Context) {

    private var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    // 最近一次请求的预览视图；stopPreview 之后为 null，尚未完成的绑定随之作废
    private var requestedView: PreviewView? = null

    fun startPreview(lifecycleOwner: LifecycleOwner, previewView: PreviewView) {
        requestedView = previewView
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            // Identity check: a listener from an older call sees a different or null requestedView
            // and returns, so after rapid switches only the latest view is bound.
            if (requestedView !== previewView) return@addListener
            try {
                val provider = future.get()
                cameraProvider = provider
                // Only this class's own use case is unbound, so other use cases on the shared
                // provider stay bound.
                preview?.let { provider.unbind(it) }
                val useCase = Preview.Builder().build()
                useCase.setSurfaceProvider(previewView.surfaceProvider)
                preview = useCase
                provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, useCase)
                Log.d(TAG, "摄像头预览已绑定")
            } catch (e: Exception) {
                // Failures are only logged, and the old use case may already be unbound, leaving
                // no preview.
                Log.e(TAG, "摄像头预览绑定失败: ${e.message}")
            }
        }, ContextCompat.getMainExecutor(context))
    }

    fun stopPreview() {
        requestedView = null
        // If the provider future has not completed yet, nothing is bound and there is nothing to
        // unbind; clearing requestedView stops the pending bind.
        preview?.let { useCase -> cameraProvider?.unbind(useCase) }
        preview = null
        Log.d(TAG, "摄像头预览已停止")
    }

    companion object {
        private const val TAG = "CameraManager"
    }
}
