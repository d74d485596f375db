package com.calterex.app.testing

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaFormat
import android.os.Looper
import android.util.Size
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** What the tests need of Robolectric, the app's host. */
object TestHost {

    /** Runs the main looper (and the clock) until [done] holds, failing after [timeoutMs]. */
    fun idleUntil(timeoutMs: Long = 10_000, message: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            assertTrue("timed out waiting for $message", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /**
     * Gives the host device an AAC decoder, as a phone has, so that ExoPlayer selects the audio
     * track of the test media and buffers it before it reports ready.
     */
    fun installAacDecoder() {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName("test.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build())
                .build()
        )
        ShadowMediaCodec.addDecoder(
            MediaFormat.MIMETYPE_AUDIO_AAC,
            ShadowMediaCodec.CodecConfig(1024, 4096) { input, output ->
                input.position(input.limit())
                output.put(ByteArray(output.remaining()))
            }
        )
    }

    /**
     * Gives the host device a back camera with the characteristics CameraX reads (a LIMITED device
     * with 640x480 and 1280x720 outputs), and returns CameraX's view of it.
     */
    fun installBackCamera(): CameraInfo {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val outputs = StreamConfigurationMapBuilder.newBuilder()
        // HAL formats: implementation-defined (preview), YUV_420_888 and BLOB (JPEG).
        listOf(0x22, ImageFormat.YUV_420_888, 0x21).forEach { format ->
            outputs.addOutputSize(format, Size(1280, 720)).addOutputSize(format, Size(640, 480))
        }
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, outputs.build())
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(0))
        }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0", characteristics)
        return ProcessCameraProvider.getInstance(app).get().availableCameraInfos.first()
    }

    fun isOpen(camera: CameraInfo) = camera.cameraState.value?.type == CameraState.Type.OPEN

    /** CameraX keeps one provider a process; a test that used the camera shuts it down. */
    fun shutDownCamera() {
        ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().shutdownAsync().get()
    }
}
