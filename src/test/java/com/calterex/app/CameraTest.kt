/*
 * Drives the camera source end to end: before each test TestHost installs a back camera, and after
 * each test it shuts that camera down. The tests add a camera through the first card's add popup.
 * They check three things: the permission request, with a refusal leaving the strip unchanged; the
 * camera opening on its card and then moving to the main output when the card is clicked; and the
 * camera closing when CameraManager.stopPreview follows startPreview. Every wait on CameraX state
 * goes through idleUntil, because that state changes asynchronously.
 */
package com.calterex.app

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraState
import androidx.camera.view.PreviewView
import androidx.recyclerview.widget.RecyclerView
import com.calterex.app.manager.CameraManager
import com.calterex.app.testing.TestHost
import com.calterex.app.testing.TestHost.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The camera source: CameraManager with CameraX on the host's (Robolectric's) camera. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w720dp-h900dp")
class CameraTest {

    /**
     * CameraInfo of the installed back camera; the tests read its open or closed state through
     * TestHost.isOpen and its cameraState LiveData.
     */
    private lateinit var camera: CameraInfo

    @Before
    fun installCamera() {
        // Runs before every test, so each test gets a fresh camera, and shutDown releases it
        // afterwards.
        camera = TestHost.installBackCamera()
    }

    @After
    fun shutDown() = TestHost.shutDownCamera()

    /**
     * Opens the add popup on the first card and picks the camera item. It waits for the view
     * holder at position 0 first, because the strip may not be laid out yet and the !! below would
     * then throw. Permission handling is left to the caller.
     */
    private fun addCamera(activity: MainActivity) {
        val strip = activity.findViewById<RecyclerView>(R.id.rvPreviewWindows)
        idleUntil { strip.findViewHolderForAdapterPosition(0) != null }
        strip.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.addSourceLayout).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.add_camera, 0)
    }

    @Test
    fun addedCameraPreviewsOnItsCardAndInTheMainOutputWhenPicked() {
        // Granting CAMERA before adding means the add goes straight through, with no request like
        // the one refusedPermissionAddsNoCamera answers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        addCamera(activity)
        val strip = activity.findViewById<RecyclerView>(R.id.rvPreviewWindows)
        // A lambda rather than a value, because the view holder at position 0 can be rebound after
        // the source is added, so each check looks it up again.
        val card = { strip.findViewHolderForAdapterPosition(0)?.itemView }
        // The title "摄像头 1" on slot 0 shows that the camera source landed in the first card.
        idleUntil { card()?.findViewById<TextView>(R.id.tvSourceTitle)?.text == "摄像头 1" }
        assertEquals(View.VISIBLE, card()!!.findViewById<View>(R.id.cameraPreview).visibility)
        idleUntil(message = "camera open on the card") { TestHost.isOpen(camera) }

        // Clicking the card's preview area makes the camera the main output, which the status line
        // and visibilities below confirm.
        card()!!.findViewById<View>(R.id.videoPreviewLayout).performClick()
        assertEquals("摄像头预览", activity.findViewById<TextView>(R.id.tvStatus).text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mainCameraPreview).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mainFallbackView).visibility)
        // One camera at a time: it moves to the main output, and the card shows no preview.
        idleUntil { card()?.findViewById<View>(R.id.cameraPreview)?.visibility == View.GONE }
        idleUntil(message = "camera open in the main output") { TestHost.isOpen(camera) }
    }

    @Test
    fun refusedPermissionAddsNoCamera() {
        // No permission is granted here, so adding the camera must ask for it instead of adding a
        // source.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        addCamera(activity)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // Answers the pending request with a denial, as the system would; the activity must then
        // show the permission_camera toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(activity.getString(R.string.permission_camera), ShadowToast.getTextOfLatestToast())
        // Four items is the strip's count at start, so no camera card was added.
        assertEquals(4, activity.findViewById<RecyclerView>(R.id.rvPreviewWindows).adapter!!.itemCount)
    }

    @Test
    fun stopPreviewAfterStartPreviewLeavesTheCameraUnbound() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A CameraManager of its own, separate from the activity's, bound directly to the main
        // preview view.
        val cameraManager = CameraManager(activity)
        cameraManager.startPreview(activity, activity.findViewById<PreviewView>(R.id.mainCameraPreview))
        idleUntil(message = "camera open") { TestHost.isOpen(camera) }
        cameraManager.stopPreview()
        // Waiting for CLOSED on the camera's own state shows that the camera was actually
        // released, not just that stopPreview returned.
        idleUntil(message = "camera closed") { camera.cameraState.value?.type == CameraState.Type.CLOSED }
    }
}
