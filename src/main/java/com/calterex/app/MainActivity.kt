/*
 * Drives the main switching screen: one main output showing the selected source, a strip of source
 * cards, a status line, a battery readout and a start/stop streaming button. onCreate wires
 * MediaManager (the source list and connection status LiveData), CameraManager,
 * MediaSourceViewManager (which renders the chosen source into the main output views) and
 * StreamingManager. It then feeds the source list into VideoSourceAdapter, whose callbacks route
 * card actions back here for selection, settings dialogs and deletion. Every selection, deletion
 * or pause re-decides whether cards may preview the camera, so only one camera preview runs at a
 * time. Streaming status comes back as LiveData and decides what the button does.
 */
package com.calterex.app

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.SeekBar
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.calterex.app.adapter.VideoSourceAdapter
import com.calterex.app.databinding.ActivityMainBinding
import com.calterex.app.databinding.DialogImageSettingsBinding
import com.calterex.app.databinding.DialogStreamInputBinding
import com.calterex.app.databinding.DialogStreamingSettingsBinding
import com.calterex.app.databinding.DialogVolumeSettingsBinding
import com.calterex.app.fragment.StreamFragment
import com.calterex.app.manager.CameraManager
import com.calterex.app.manager.MediaManager
import com.calterex.app.manager.MediaSourceViewManager
import com.calterex.app.manager.StreamingManager
import com.calterex.app.model.MediaSource
import com.calterex.app.model.MediaSourceType
import com.calterex.app.model.StreamingConfig
import com.calterex.app.model.StreamingType
import com.calterex.app.model.VideoQuality
import com.calterex.app.utils.PreferencesManager

/**
 * 导播主界面：主输出、视频源卡片条、状态行与推流入口
 */
class MainActivity : AppCompatActivity() {

    /**
     * All of these are assigned in onCreate before any listener, observer or receiver registered
     * there can fire; reading one earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityMainBinding
    private lateinit var preferencesManager: PreferencesManager
    private lateinit var mediaManager: MediaManager
    private lateinit var cameraManager: CameraManager
    private lateinit var mediaSourceViewManager: MediaSourceViewManager
    private lateinit var streamingManager: StreamingManager
    private lateinit var videoSourceAdapter: VideoSourceAdapter

    /**
     * Set only from StreamingManager's status updates, and read by the button to choose between
     * stopping and opening the settings dialog.
     */
    private var isStreaming = false
    // 简易推流界面显示期间，主界面的摄像头预览暂停
    private var cameraPreviewPaused = false
    // 叠加开启时，该图片源始终显示在主输出之上
    private var overlaySourceId: String? = null

    /**
     * Receives the chooser built by mediaPickerIntent; a cancelled pick or a result without a data
     * URI is ignored.
     */
    private val pickMedia = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.data?.let { addPickedMedia(it) }
    }

    /**
     * Launched only when addCameraSource finds the permission missing; on grant the camera source
     * is added here, so the user does not have to tap again.
     */
    private val requestCameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            mediaManager.addCameraSource()
        } else {
            Toast.makeText(this, R.string.permission_camera, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registration delivers the current value at
     * once. The percent uses integer division, e.g. level 37 with scale 50 gives 74; a missing
     * level (-1) or a zero scale leaves the label unchanged.
     */
    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
            if (level >= 0 && scale > 0) {
                binding.tvBatteryLevel.text = getString(R.string.battery_level, level * 100 / scale)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        preferencesManager = PreferencesManager(this)
        mediaManager = MediaManager(this)
        cameraManager = CameraManager(this)
        // The lifecycle owner and all five main-output views are handed over before any source can
        // be selected, so later switchMediaSource calls have views to render into.
        mediaSourceViewManager = MediaSourceViewManager(this, mediaManager, cameraManager).apply {
            setLifecycleOwner(this@MainActivity)
            initializeViews(
                binding.mainPlayerView,
                binding.mainVlcSurfaceView,
                binding.mainCameraPreview,
                binding.mainImageView,
                binding.mainFallbackView
            )
        }
        streamingManager = StreamingManager(this, mediaManager, binding.mainPreviewContainer)

        // Each card action comes back to this activity, which owns the dialogs, the permission
        // request and the selection state.
        videoSourceAdapter = VideoSourceAdapter(
            mediaManager,
            cameraManager,
            mediaSourceViewManager,
            this,
            onAddCameraClick = { addCameraSource() },
            onAddRtmpClick = { showStreamInputDialog(MediaSourceType.RTMP_STREAM) },
            onAddSrtClick = { showStreamInputDialog(MediaSourceType.SRT_STREAM) },
            onAddMediaClick = { pickMedia.launch(mediaPickerIntent()) },
            onSourceClick = { selectSource(it) },
            onSourceSettings = { showVolumeSettingsDialog(it) },
            onImageSettings = { showImageSettingsDialog(it) },
            onSourceDelete = { confirmDelete(it) },
            onVolumeChange = { source, volume, muted -> onVolumeChange(source, volume, muted) }
        )
        binding.rvPreviewWindows.adapter = videoSourceAdapter
        // A change animation would fade every rebound card to full alpha, hiding the selection.
        binding.rvPreviewWindows.itemAnimator = null

        // Each new list replaces the adapter's contents, so adding or removing sources in
        // MediaManager updates the strip with no further call here.
        mediaManager.mediaSources.observe(this) { videoSourceAdapter.updateSources(it) }
        // null 表示连接状态已清除（源被删除）
        mediaManager.rtmpConnectionStatus.observe(this) { status -> status?.let { binding.tvStatus.text = it } }
        // RTMP and SRT status share the one status line with switchMediaSource's messages, so
        // whichever writes last is shown.
        mediaManager.srtConnectionStatus.observe(this) { status -> status?.let { binding.tvStatus.text = it } }
        streamingManager.streamingStatus.observe(this) { showStreamingStatus(it) }

        // A tap while CONNECTING also stops, because showStreamingStatus counts that state as
        // streaming.
        binding.btnStartStreaming.setOnClickListener {
            if (isStreaming) streamingManager.stopStreaming() else showStreamingSettingsDialog()
        }
        // Runs after every layout pass; while an overlay is set it makes mainImageView visible
        // again if anything hid it, so the overlay survives source switches.
        binding.mainImageView.viewTreeObserver.addOnGlobalLayoutListener {
            if (overlaySourceId != null && binding.mainImageView.visibility != View.VISIBLE) {
                binding.mainImageView.visibility = View.VISIBLE
            }
        }
        // Registered as not exported; system broadcasts such as battery changes are still
        // delivered. It is unregistered first thing in onDestroy.
        ContextCompat.registerReceiver(
            this, batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The only menu entry; it opens the simple streaming screen.
        menu.add(Menu.NONE, MENU_STREAMING_SIMPLE, Menu.NONE, R.string.streaming_simple)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != MENU_STREAMING_SIMPLE) return super.onOptionsItemSelected(item)
        // The fragment is added over android.R.id.content, covering the whole activity layout, and
        // put on the back stack so Back removes it and returns to this screen.
        supportFragmentManager.beginTransaction()
            .add(android.R.id.content, StreamFragment.newInstance())
            .addToBackStack(STREAM_FRAGMENT)
            .commit()
        return true
    }

    /**
     * StreamFragment 使用摄像头推流时停止本界面的摄像头预览
     */
    fun stopCameraPreviewForStreaming() {
        // The flag has to be set before updateCardCameraPreview runs, or the cards would keep
        // their camera preview and hold the camera the fragment needs.
        cameraPreviewPaused = true
        cameraManager.stopPreview()
        updateCardCameraPreview()
    }

    /**
     * StreamFragment 离开后恢复摄像头预览（当前源为摄像头时）
     */
    fun resumeCameraPreviewIfActive() {
        // Cleared first so updateCardCameraPreview can enable card previews again;
        // resumeActiveIfNeeded then lets the view manager restart its active source.
        cameraPreviewPaused = false
        updateCardCameraPreview()
        mediaSourceViewManager.resumeActiveIfNeeded()
    }

    // 同一时间只有一个摄像头预览：摄像头源在主输出时，卡片不再占用它
    private fun updateCardCameraPreview() {
        // True only when not paused and the main output is not a camera: paused=false with an
        // active VIDEO gives true, an active CAMERA gives false. With nothing active the type is
        // null, which is not CAMERA, so cards preview.
        videoSourceAdapter.setCameraPreviewEnabled(
            !cameraPreviewPaused && mediaSourceViewManager.currentActiveSource?.type != MediaSourceType.CAMERA
        )
    }

    private fun addCameraSource() {
        // A permission already granted skips the system prompt; otherwise the launcher above
        // finishes the add once the user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            mediaManager.addCameraSource()
        } else {
            requestCameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    private fun mediaPickerIntent(): Intent {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType("*/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
        return Intent.createChooser(intent, getString(R.string.select_media))
    }

    private fun addPickedMedia(uri: Uri) {
        // The content resolver's type is tried first, then the type guessed from the URI's file
        // extension, e.g. a name ending in .mp4 maps to video/mp4. If both fail, the fallback
        // matches neither prefix below and the playback error toast is shown.
        val type = contentResolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))
            ?: ""
        when {
            type.startsWith("image/") -> mediaManager.addImageSource(uri.toString())
            type.startsWith("video/") -> mediaManager.addVideoSource(uri.toString())
            else -> Toast.makeText(this, R.string.playback_error, Toast.LENGTH_SHORT).show()
        }
    }

    private fun selectSource(source: MediaSource) {
        // The source is recorded in MediaManager and switched in the view manager first; only then
        // are its volume, mute and looping applied to the new main output.
        mediaManager.setCurrentMediaSource(source)
        mediaSourceViewManager.switchMediaSource(source) { binding.tvStatus.text = it }
        mediaSourceViewManager.setVolume(source.volume)
        mediaSourceViewManager.setMute(source.isMuted)
        mediaSourceViewManager.setLooping(source.isLooping)
        // Volume is stored as 0..1 and shown as 0..100, e.g. 0.75 becomes 75; toInt truncates, so
        // 0.333 shows 33.
        binding.volumeIndicator.progress = (source.volume * 100).toInt()
        // The card to highlight is found by id in the current list; a source missing from it gives
        // -1.
        videoSourceAdapter.setSelectedPosition(mediaManager.mediaSources.value.orEmpty().indexOfFirst { it.id == source.id })
        // Re-evaluated after each switch, so cards release the camera when a camera source reaches
        // the main output and get it back when another type is chosen.
        updateCardCameraPreview()
    }

    /**
     * Compares by id, so a copy of the source with edited volume still counts as active; false
     * when nothing is active.
     */
    private fun isActive(source: MediaSource) = mediaSourceViewManager.currentActiveSource?.id == source.id

    /**
     * 音量（0-100）与静音变化：当前主输出的源立即生效
     */
    private fun onVolumeChange(source: MediaSource, volume: Int, muted: Boolean) {
        // Changes for a source that is not on the main output are not applied here.
        if (!isActive(source)) return
        // The 0..100 integer becomes a 0..1 float, e.g. 40 gives 0.4.
        mediaSourceViewManager.setVolume(volume / 100f)
        mediaSourceViewManager.setMute(muted)
        binding.volumeIndicator.progress = volume
    }

    private fun showStreamInputDialog(type: MediaSourceType) {
        val dialogBinding = DialogStreamInputBinding.inflate(layoutInflater)
        // One dialog serves both stream types; this flag picks the title, the hint, the required
        // scheme and whether the stream key field shows.
        val isRtmp = type == MediaSourceType.RTMP_STREAM
        val scheme = if (isRtmp) "rtmp://" else "srt://"
        dialogBinding.tvTitle.setText(if (isRtmp) R.string.add_rtmp_title else R.string.add_srt_title)
        dialogBinding.tilUrl.hint = getString(if (isRtmp) R.string.rtmp_url else R.string.srt_url)
        dialogBinding.tilStreamKey.visibility = if (isRtmp) View.VISIBLE else View.GONE
        val dialog = AlertDialog.Builder(this).setView(dialogBinding.root).create()
        dialogBinding.btnCancel.setOnClickListener { dialog.dismiss() }
        dialogBinding.btnConfirm.setOnClickListener {
            val url = dialogBinding.etUrl.text.toString().trim()
            if (!url.startsWith(scheme, ignoreCase = true)) {
                dialogBinding.tilUrl.error = getString(if (isRtmp) R.string.enter_rtmp_url else R.string.enter_srt_url)
                return@setOnClickListener
            }
            // An empty or non-numeric buffer delay falls back to 500.
            val bufferDelay = dialogBinding.etBufferDelay.text.toString().toIntOrNull() ?: 500
            if (isRtmp) {
                val streamKey = dialogBinding.etStreamKey.text.toString().trim()
                // A blank stream key is passed as null.
                mediaManager.addRtmpSource(url, streamKey.ifEmpty { null }, bufferDelay)
            } else {
                // The stream key field is hidden for SRT, so only the URL and buffer delay are
                // used.
                mediaManager.addSrtSource(url, bufferDelay)
            }
            Toast.makeText(this, if (isRtmp) R.string.rtmp_source_added else R.string.srt_source_added, Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun showVolumeSettingsDialog(source: MediaSource) {
        val dialogBinding = DialogVolumeSettingsBinding.inflate(layoutInflater)
        val dialog = AlertDialog.Builder(this).setView(dialogBinding.root).create()
        // Seeded from the stored source values, not from the live player.
        dialogBinding.seekBarVolume.progress = (source.volume * 100).toInt()
        dialogBinding.tvVolumeValue.text = "${dialogBinding.seekBarVolume.progress}%"
        dialogBinding.switchMute.isChecked = source.isMuted
        dialogBinding.switchLoop.isChecked = source.isLooping
        // Shared by the seek bar and the mute switch, so either change updates the label and, for
        // the active source, the live output at once; nothing is stored until Confirm.
        val volumeChanged = {
            dialogBinding.tvVolumeValue.text = "${dialogBinding.seekBarVolume.progress}%"
            onVolumeChange(source, dialogBinding.seekBarVolume.progress, dialogBinding.switchMute.isChecked)
        }
        // Listeners are attached after the initial values are set, so seeding the controls does
        // not call onVolumeChange.
        dialogBinding.seekBarVolume.setOnSeekBarChangeListener(onProgress { volumeChanged() })
        dialogBinding.switchMute.setOnCheckedChangeListener { _, _ -> volumeChanged() }
        // Looping is applied live only when this source is on the main output.
        dialogBinding.switchLoop.setOnCheckedChangeListener { _, looping ->
            if (isActive(source)) mediaSourceViewManager.setLooping(looping)
        }
        if (source.type == MediaSourceType.VIDEO) {
            dialogBinding.videoProgressSection.visibility = View.VISIBLE
            // A negative duration is clamped to 0, so the bar's max is never negative; max and
            // progress are both in milliseconds.
            val duration = mediaSourceViewManager.getDuration(source).coerceAtLeast(0)
            dialogBinding.seekBarProgress.max = duration.toInt()
            dialogBinding.seekBarProgress.progress = mediaSourceViewManager.getCurrentPosition(source).toInt()
            dialogBinding.tvDuration.text = formatTime(duration)
            dialogBinding.tvCurrentTime.text = formatTime(dialogBinding.seekBarProgress.progress.toLong())
            // Every progress change seeks, whether it comes from the user or from code.
            dialogBinding.seekBarProgress.setOnSeekBarChangeListener(onProgress { position ->
                dialogBinding.tvCurrentTime.text = formatTime(position.toLong())
                mediaSourceViewManager.seekTo(source, position.toLong())
            })
        }
        dialogBinding.btnDelete.setOnClickListener {
            // The dialog closes before the delete confirmation opens, so only one dialog is on
            // screen.
            dialog.dismiss()
            confirmDelete(source)
        }
        dialogBinding.btnConfirm.setOnClickListener {
            // Only Confirm stores the edits, as a copy of the source with volume back in 0..1,
            // e.g. progress 80 is stored as 0.8.
            mediaManager.updateMediaSource(
                source.copy(
                    volume = dialogBinding.seekBarVolume.progress / 100f,
                    isMuted = dialogBinding.switchMute.isChecked,
                    isLooping = dialogBinding.switchLoop.isChecked
                )
            )
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun showImageSettingsDialog(source: MediaSource) {
        val dialogBinding = DialogImageSettingsBinding.inflate(layoutInflater)
        val dialog = AlertDialog.Builder(this).setView(dialogBinding.root).create()
        // The dialog edits mainImageView directly; scale and offsets live only on that view and
        // are not stored on the source.
        val image = binding.mainImageView
        // 缩放 50%-300%，偏移为主输出宽/高的 -100%~100%
        dialogBinding.seekBarScale.max = 250
        dialogBinding.seekBarHorizontal.max = 200
        dialogBinding.seekBarVertical.max = 200
        // Initial progress is read back from the view: scaleX 1.5 gives progress 100, and a
        // translationX of half the width gives offset 50, progress 150.
        dialogBinding.seekBarScale.progress = (image.scaleX * 100).toInt() - 50
        dialogBinding.seekBarHorizontal.progress = offsetPercent(image.translationX, image.width) + 100
        dialogBinding.seekBarVertical.progress = offsetPercent(image.translationY, image.height) + 100
        // Scale is applied to both axes, and each offset is a fraction of the view's own size,
        // e.g. width 800 with horizontal 25 moves the view 200 px right.
        val apply = {
            val scale = dialogBinding.seekBarScale.progress + 50
            val horizontal = dialogBinding.seekBarHorizontal.progress - 100
            val vertical = dialogBinding.seekBarVertical.progress - 100
            image.scaleX = scale / 100f
            image.scaleY = scale / 100f
            image.translationX = image.width * horizontal / 100f
            image.translationY = image.height * vertical / 100f
            dialogBinding.tvScaleValue.text = "$scale%"
            dialogBinding.tvHorizontalValue.text = "水平偏移: $horizontal%"
            dialogBinding.tvVerticalValue.text = "垂直偏移: $vertical%"
        }
        // Run once so the labels show the seeded values; this also writes the view's scale and
        // translation back rounded to whole percents.
        apply()
        dialogBinding.seekBarScale.setOnSeekBarChangeListener(onProgress { apply() })
        dialogBinding.seekBarHorizontal.setOnSeekBarChangeListener(onProgress { apply() })
        dialogBinding.seekBarVertical.setOnSeekBarChangeListener(onProgress { apply() })
        // The switch shows whether any overlay is set. It is seeded before its listener is
        // attached, so seeding does not call setOverlay.
        dialogBinding.switchOverlay.isChecked = overlaySourceId != null
        dialogBinding.switchOverlay.setOnCheckedChangeListener { _, checked -> setOverlay(if (checked) source else null) }
        dialogBinding.btnDelete.setOnClickListener {
            // Closed before the confirmation opens, as in the volume dialog.
            dialog.dismiss()
            confirmDelete(source)
        }
        dialogBinding.btnConfirm.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun setOverlay(source: MediaSource?) {
        val image = binding.mainImageView
        overlaySourceId = source?.id
        // A translationZ of 1 lifts the image view above its siblings in the main output; clearing
        // it drops the view back to 0.
        image.translationZ = if (source != null) 1f else 0f
        if (source != null) {
            // Glide loads the source URI, center-cropped, into the main image view.
            Glide.with(this).load(source.uri).centerCrop().into(image)
            image.visibility = View.VISIBLE
        } else if (mediaSourceViewManager.currentActiveSource?.type != MediaSourceType.IMAGE) {
            image.visibility = View.GONE
        }
    }

    private fun confirmDelete(source: MediaSource) {
        // The source is deleted only from the positive button; Cancel just closes the dialog.
        AlertDialog.Builder(this)
            .setTitle(R.string.delete_confirmation_title)
            .setMessage(getString(R.string.delete_confirmation_message, source.title))
            .setPositiveButton(R.string.delete_button) { _, _ -> deleteSource(source) }
            .setNegativeButton(R.string.cancel_button, null)
            .show()
    }

    private fun deleteSource(source: MediaSource) {
        // 先切回默认画面（cleanupMediaSource 会清空当前源引用，之后就无法切换）
        if (isActive(source)) {
            mediaSourceViewManager.switchMediaSource(null) { binding.tvStatus.text = it }
            binding.volumeIndicator.progress = 100 // 主界面启动时的值
        }
        // An overlay showing the deleted image is cleared before the source goes away.
        if (overlaySourceId == source.id) setOverlay(null)
        // Removed from the list first, then the view manager and the adapter release what they
        // hold for this id.
        mediaManager.removeMediaSource(source.id)
        mediaSourceViewManager.cleanupMediaSource(source.id)
        videoSourceAdapter.cleanupMediaSource(source.id)
        // Refreshed because the main output may now be empty, which lets cards preview the camera
        // again.
        updateCardCameraPreview()
        Toast.makeText(this, getString(R.string.deleted_source, source.title), Toast.LENGTH_SHORT).show()
    }

    private fun showStreamingSettingsDialog() {
        val dialogBinding = DialogStreamingSettingsBinding.inflate(layoutInflater)
        val dialog = AlertDialog.Builder(this).setView(dialogBinding.root).create()
        // The dialog opens with the saved config and bitrate.
        val config = preferencesManager.getStreamingConfig()
        val qualities = resources.getStringArray(R.array.video_quality_values)
        val isSrt = config.type == StreamingType.SRT
        dialogBinding.rbSrt.isChecked = isSrt
        dialogBinding.rbRtmp.isChecked = !isSrt
        dialogBinding.etStreamUrl.setText(config.url)
        dialogBinding.etStreamKey.setText(config.streamKey.orEmpty())
        // The saved quality is found by its enum name in video_quality_values; a name not in the
        // array gives -1 and the first entry is selected.
        dialogBinding.spinnerQuality.setSelection(qualities.indexOf(config.videoQuality.name).coerceAtLeast(0))
        dialogBinding.etBitrate.setText(preferencesManager.getVideoBitrate().toString())
        dialogBinding.btnCancel.setOnClickListener { dialog.dismiss() }
        dialogBinding.btnConfirm.setOnClickListener {
            val url = dialogBinding.etStreamUrl.text.toString().trim()
            val srt = dialogBinding.rbSrt.isChecked
            // Only emptiness is checked here; the source dialog checks the scheme instead.
            if (url.isEmpty()) {
                dialogBinding.etStreamUrl.error = getString(if (srt) R.string.enter_srt_url else R.string.enter_rtmp_url)
                return@setOnClickListener
            }
            // The selected position is mapped back through the same array, so each entry there has
            // to be a VideoQuality name for valueOf to succeed.
            val quality = VideoQuality.valueOf(qualities[dialogBinding.spinnerQuality.selectedItemPosition])
            val newConfig = StreamingConfig(
                type = if (srt) StreamingType.SRT else StreamingType.RTMP,
                url = url,
                streamKey = dialogBinding.etStreamKey.text.toString().trim().ifEmpty { null },
                videoQuality = quality
            )
            // Config and bitrate are saved before starting, so the next dialog opens with these
            // values whatever the start result.
            preferencesManager.saveStreamingConfig(newConfig)
            preferencesManager.saveVideoBitrate(
                dialogBinding.etBitrate.text.toString().toIntOrNull() ?: (quality.bitrate / 1000)
            )
            streamingManager.startStreaming(newConfig)
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun showStreamingStatus(status: StreamingManager.StreamingStatus) {
        // CONNECTING counts as streaming, so the button turns into Stop as soon as a connection
        // begins; STOPPED and ERROR both return it to Start.
        isStreaming = status == StreamingManager.StreamingStatus.STREAMING ||
            status == StreamingManager.StreamingStatus.CONNECTING
        binding.tvStreamingStatus.text = when (status) {
            StreamingManager.StreamingStatus.CONNECTING -> "连接中..."
            StreamingManager.StreamingStatus.STREAMING -> getString(R.string.streaming_started)
            StreamingManager.StreamingStatus.STOPPED -> getString(R.string.streaming_stopped)
            StreamingManager.StreamingStatus.ERROR -> getString(R.string.error_message, getString(R.string.error_occurred))
        }
        binding.btnStartStreaming.setText(if (isStreaming) R.string.stop_streaming else R.string.start_streaming)
    }

    /**
     * Translation as a percent of size, truncated and clamped: -300 on a width of 200 gives -150,
     * clamped to -100. A size of 0, as before layout, returns 0.
     */
    private fun offsetPercent(translation: Float, size: Int) =
        if (size > 0) (translation * 100 / size).toInt().coerceIn(-100, 100) else 0

    /**
     * Minutes are not wrapped into hours: 3725000 ms gives 62:05.
     */
    private fun formatTime(ms: Long): String {
        val seconds = ms / 1000
        return String.format("%02d:%02d", seconds / 60, seconds % 60)
    }

    /**
     * Adapts one callback to SeekBar's three-method listener; it fires for every progress change,
     * whether from the user or from code, and ignores touch start and stop.
     */
    private fun onProgress(onChange: (Int) -> Unit) = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = onChange(progress)

        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    }

    override fun onDestroy() {
        // The receiver is unregistered first, then streaming, the card adapter, the main-output
        // views and the source manager are released in that order; super runs last.
        unregisterReceiver(batteryReceiver)
        streamingManager.release()
        videoSourceAdapter.cleanup()
        mediaSourceViewManager.cleanup()
        mediaManager.release()
        super.onDestroy()
    }

    companion object {
        /**
         * MENU_STREAMING_SIMPLE is the menu item id; STREAM_FRAGMENT names the back stack entry
         * for the streaming fragment.
         */
        private const val MENU_STREAMING_SIMPLE = 1
        private const val STREAM_FRAGMENT = "stream_fragment"
    }
}
