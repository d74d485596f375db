/*
 * Exercises MainActivity as a user would, on a 720x900dp screen with native graphics so that real
 * images decode and draw. Each test starts a fresh activity and waits for the strip of four source
 * cards. Sources are added through a card's add popup: for media, the test answers the picker with
 * a PNG or FLV file written into a temporary folder, after teaching the MIME map those two
 * extensions. Cards are then clicked to switch the main output, and their settings dialogs are
 * driven through the most recent AlertDialog. Asynchronous results are awaited with idleUntil
 * before they are checked.
 */
package com.calterex.app

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calterex.app.testing.TestHost.idleUntil
import com.calterex.app.testing.TestMedia
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The main screen's jobs, driven as a user drives them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w720dp-h900dp")
class MainActivityTest {

    /**
     * Holds the image and video files handed to the picker; JUnit creates it fresh for each test
     * and deletes it afterwards.
     */
    @get:Rule
    val files = TemporaryFolder()

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * Getters rather than stored values, so every access looks the view up again in the current
     * activity.
     */
    private val strip get() = activity.findViewById<RecyclerView>(R.id.rvPreviewWindows)
    private val status get() = activity.findViewById<TextView>(R.id.tvStatus).text.toString()

    @Before
    fun start() {
        // Robolectric's MimeTypeMap starts without these mappings; adding them lets the picked
        // .png and .flv files resolve to image and video types, while .txt stays unmapped.
        shadowOf(MimeTypeMap.getSingleton()).apply {
            addExtensionMimeTypeMapping("png", "image/png")
            addExtensionMimeTypeMapping("flv", "video/x-flv")
        }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // The strip starts with four cards, all add slots; waiting for them avoids looking up view
        // holders before the first layout.
        idleUntil { strip.childCount == 4 }
    }

    @After
    fun stop() {
        // Takes the activity through pause, stop and destroy, so nothing a test started keeps
        // running into the next test.
        controller.pause().stop().destroy()
    }

    /**
     * Waits until the RecyclerView has a view holder bound at that position, since the !! on the
     * next line would otherwise throw.
     */
    private fun card(position: Int): View {
        idleUntil { strip.findViewHolderForAdapterPosition(position) != null }
        return strip.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun addThroughMenu(itemId: Int) {
        // Picks the first card whose add area is still visible, that is the first empty slot;
        // first throws NoSuchElementException if all four slots hold sources.
        val slot = (0 until 4).first { card(it).findViewById<View>(R.id.addSourceLayout).visibility == View.VISIBLE }
        card(slot).findViewById<View>(R.id.addSourceLayout).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(itemId, 0)
    }

    private fun pickMedia(file: File) {
        addThroughMenu(R.id.add_media)
        // The add_media item starts a picker for a result; the test answers it with RESULT_OK and
        // the file's URI as data, as a real picker would.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The strip already has four items at start, so this wait passes at once; callers still
        // wait on the card's title before checking it.
        idleUntil { strip.adapter!!.itemCount >= 4 }
    }

    /**
     * A 64x48 PNG filled with a single colour, so two test images differ only by colour.
     */
    private fun image(name: String, color: Int): File = files.newFile(name).also { file ->
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * FLV bytes from TestMedia; the player later reports this clip as 3018 ms long.
     */
    private fun video(name: String): File = files.newFile(name).also { it.writeBytes(TestMedia.flv()) }

    private fun title(position: Int) = card(position).findViewById<TextView>(R.id.tvSourceTitle).text.toString()

    private fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /**
     * Looks the view up in the most recently shown dialog, so after a dialog is reopened it
     * returns the new dialog's view.
     */
    private fun <T : View> dialogView(id: Int): T = latestDialog().findViewById(id)

    @Test
    fun startShowsFallbackAddSlotsStatusLinesAndBattery() {
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mainFallbackView).visibility)
        assertEquals(activity.getString(R.string.main_output), activity.findViewById<TextView>(R.id.mainFallbackView).text)
        (0 until 4).forEach { assertEquals("添加源", title(it)) }
        assertEquals("就绪", status)
        assertEquals(activity.getString(R.string.streaming_stopped), activity.findViewById<TextView>(R.id.tvStreamingStatus).text)

        // Level 40 on a scale of 50 must read as 80%: 40 * 100 / 50.
        activity.sendBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50)
        )
        // The broadcast is delivered through the looper, so the label is empty until it has been
        // handled.
        idleUntil { activity.findViewById<TextView>(R.id.tvBatteryLevel).text.isNotEmpty() }
        assertEquals("电量: 80%", activity.findViewById<TextView>(R.id.tvBatteryLevel).text)
    }

    @Test
    fun addMediaOpensThePickerAndAddsImagesAndVideosByType() {
        addThroughMenu(R.id.add_media)
        // The activity starts a chooser that wraps the actual picker intent under EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(activity.getString(R.string.select_media), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The picker is limited to images and videos, in that order.
        assertEquals(listOf("image/*", "video/*"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image("a.png", Color.RED))))
        idleUntil { title(0) != "添加源" }
        // The number counts sources in the order they are added, not per type, so the video added
        // next becomes "视频 2".
        assertEquals("图片 1", title(0))

        pickMedia(video("clip.flv"))
        idleUntil { title(1) != "添加源" }
        assertEquals("视频 2", title(1))
        // A video card also shows its preview in the imageView that image cards use.
        assertEquals(View.VISIBLE, card(1).findViewById<View>(R.id.imageView).visibility)

        // A file of another type is refused.
        addThroughMenu(R.id.add_media)
        val started = shadowOf(activity).nextStartedActivityForResult
        // An empty .txt file has no mapped type, so the activity must refuse it with a toast and
        // leave slot 2 empty.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(files.newFile("notes.txt"))))
        idleUntil { ShadowToast.getLatestToast() != null }
        assertEquals("添加源", title(2))
    }

    @Test
    fun pickingSourcesSwitchesTheMainOutput() {
        pickMedia(image("red.png", Color.RED))
        pickMedia(image("blue.png", Color.BLUE))
        idleUntil { title(1) == "图片 2" }
        val main = activity.findViewById<ImageView>(R.id.mainImageView)

        // The card that is clicked becomes the main output; the selected card gets alpha 1 and the
        // others 0.7.
        card(1).findViewById<View>(R.id.videoPreviewLayout).performClick()
        idleUntil(message = "image in the main output") { main.drawable != null }
        assertEquals("显示图片: 图片 2", status)
        assertEquals(View.VISIBLE, main.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mainFallbackView).visibility)
        idleUntil { card(1).alpha == 1f }
        assertEquals(0.7f, card(0).alpha)

        // Switching back takes effect on the status line at once, while the alphas are awaited.
        card(0).findViewById<View>(R.id.videoPreviewLayout).performClick()
        assertEquals("显示图片: 图片 1", status)
        idleUntil { card(0).alpha == 1f && card(1).alpha == 0.7f }
    }

    @Test
    fun volumeSettingsApplyToTheVideoAndAreStored() {
        pickMedia(video("clip.flv"))
        idleUntil { title(0) == "视频 1" }
        // Clicking the video card starts it playing in the main output, as the status line shows.
        card(0).findViewById<View>(R.id.videoPreviewLayout).performClick()
        assertEquals("正在播放: 视频 1", status)
        // The player reads the file's duration (3 s) once it has prepared it.
        card(0).findViewById<View>(R.id.btnSettings).performClick()
        // The dialog fills in the duration only when it opens, so each retry closes the dialog and
        // reopens it until the player has prepared the file and "00:03" shows.
        idleUntil(message = "duration") {
            latestDialog().dismiss()
            card(0).findViewById<View>(R.id.btnSettings).performClick()
            dialogView<TextView>(R.id.tvDuration).text == "00:03"
        }
        assertEquals(View.VISIBLE, dialogView<View>(R.id.videoProgressSection).visibility)
        // The progress bar runs in milliseconds up to the duration, so 3018 ms shows as "00:03"
        // with the seconds truncated.
        assertEquals(3018, dialogView<SeekBar>(R.id.seekBarProgress).max)

        // 2000 ms on the progress bar reads as "00:02".
        dialogView<SeekBar>(R.id.seekBarProgress).progress = 2000
        assertEquals("00:02", dialogView<TextView>(R.id.tvCurrentTime).text)
        // A volume of 40 shows as 40% and moves the main screen's volume indicator immediately,
        // before Confirm is pressed.
        dialogView<SeekBar>(R.id.seekBarVolume).progress = 40
        assertEquals("40%", dialogView<TextView>(R.id.tvVolumeValue).text)
        assertEquals(40, activity.findViewById<ProgressBar>(R.id.volumeIndicator).progress)
        dialogView<Switch>(R.id.switchMute).isChecked = true
        dialogView<Switch>(R.id.switchLoop).isChecked = true
        dialogView<View>(R.id.btnConfirm).performClick()

        // Reopening the dialog after Confirm shows the stored volume, mute and loop values.
        idleUntil { !latestDialog().isShowing }
        card(0).findViewById<View>(R.id.btnSettings).performClick()
        assertEquals(40, dialogView<SeekBar>(R.id.seekBarVolume).progress)
        assertTrue(dialogView<Switch>(R.id.switchMute).isChecked)
        assertTrue(dialogView<Switch>(R.id.switchLoop).isChecked)
    }

    @Test
    fun imageSettingsScaleOffsetAndOverlay() {
        pickMedia(image("red.png", Color.RED))
        pickMedia(video("clip.flv"))
        idleUntil { title(1) == "视频 2" }
        // Makes the image the main output, so the scale and offset settings act on mainImageView.
        card(0).findViewById<View>(R.id.videoPreviewLayout).performClick()
        val main = activity.findViewById<ImageView>(R.id.mainImageView)

        card(0).findViewById<View>(R.id.btnSettings).performClick()
        // A new image starts at 100% scale.
        assertEquals("100%", dialogView<TextView>(R.id.tvScaleValue).text)
        // Progress 100 shows 150%; the offset bars show progress minus 100, so 150 gives 50% and
        // 75 gives -25%.
        dialogView<SeekBar>(R.id.seekBarScale).progress = 100
        dialogView<SeekBar>(R.id.seekBarHorizontal).progress = 150
        dialogView<SeekBar>(R.id.seekBarVertical).progress = 75
        assertEquals("150%", dialogView<TextView>(R.id.tvScaleValue).text)
        assertEquals("水平偏移: 50%", dialogView<TextView>(R.id.tvHorizontalValue).text)
        assertEquals("垂直偏移: -25%", dialogView<TextView>(R.id.tvVerticalValue).text)
        // Offsets are fractions of the view's size: 50% of the width gives width / 2, and -25% of
        // the height gives -height / 4.
        assertEquals(1.5f, main.scaleX)
        assertEquals(main.width / 2f, main.translationX)
        assertEquals(-main.height / 4f, main.translationY)

        // Overlay keeps this image on top of the main output when another source is picked.
        dialogView<Switch>(R.id.switchOverlay).isChecked = true
        dialogView<View>(R.id.btnConfirm).performClick()
        card(1).findViewById<View>(R.id.videoPreviewLayout).performClick()
        idleUntil { status == "正在播放: 视频 2" }
        // The player's first frame would fade the image out; the overlay keeps it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.VISIBLE, main.visibility)
    }

    @Test
    fun deleteAsksThenRemovesTheSourceAndFallsBack() {
        pickMedia(image("red.png", Color.RED))
        pickMedia(video("clip.flv"))
        idleUntil { title(1) == "视频 2" }
        // Makes the video the active source, then sets overlay on the image's card, so the image
        // shows on top of the video.
        card(1).findViewById<View>(R.id.videoPreviewLayout).performClick()
        card(0).findViewById<View>(R.id.btnSettings).performClick()
        dialogView<Switch>(R.id.switchOverlay).isChecked = true
        dialogView<View>(R.id.btnDelete).performClick()

        val confirm = latestDialog()
        // The confirmation message names the source about to be deleted.
        assertEquals(activity.getString(R.string.delete_confirmation_message, "图片 1"), shadowOf(confirm).message)
        // The negative button cancels, and the source stays in slot 0.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil { !confirm.isShowing }
        assertEquals("图片 1", title(0))

        // The image shown as the overlay goes with its source.
        card(0).findViewById<View>(R.id.btnSettings).performClick()
        dialogView<View>(R.id.btnDelete).performClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After the deletion the remaining sources move up, so the video now sits in slot 0.
        idleUntil { title(0) == "视频 2" }
        assertEquals("已删除: 图片 1", ShadowToast.getTextOfLatestToast())
        val main = activity.findViewById<View>(R.id.mainImageView)
        // The overlay image leaves the main output together with its source.
        assertEquals(View.GONE, main.visibility)

        // Deleting the active source falls back and resets the volume indicator.
        card(0).findViewById<View>(R.id.btnSettings).performClick()
        // The volume is changed to 40 first, so that the reset to 100 after the deletion can be
        // seen.
        dialogView<SeekBar>(R.id.seekBarVolume).progress = 40
        dialogView<View>(R.id.btnDelete).performClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { title(0) == "添加源" }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mainFallbackView).visibility)
        assertEquals(View.GONE, main.visibility)
        assertEquals(100, activity.findViewById<ProgressBar>(R.id.volumeIndicator).progress)
        // With no sources left, the status returns to the text it showed at start.
        assertEquals("就绪", status)
    }
}
