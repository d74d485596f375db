/*
 * Drives a RecyclerView of source cards built from a list of media sources, padded with add-button
 * slots so there are always at least four cards. updateSources rebuilds the item list and picks a
 * default selection. setSelectedPosition and setCameraPreviewEnabled only trigger rebinds. On each
 * bind, a ViewHolder shows one of several preview views that are already in the card layout,
 * chosen by source type. Camera cards start a preview through CameraManager; stream previews are
 * attached to or released from the card through MediaSourceViewManager. When a card is detached or
 * recycled, its preview is released unless it is the selected card. Menu and settings taps are
 * passed to the constructor callbacks, and cleanup releases the preview of every listed source.
 */
package com.calterex.app.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.calterex.app.R
import com.calterex.app.databinding.ItemVideoSourceBinding
import com.calterex.app.manager.CameraManager
import com.calterex.app.manager.MediaManager
import com.calterex.app.manager.MediaSourceViewManager
import com.calterex.app.model.MediaSource
import com.calterex.app.model.MediaSourceType

/**
 * 视频源适配器
 *
 * - 已添加的视频源按顺序显示，不足 4 个槽位时以添加按钮补齐
 * - 摄像头源通过 CameraManager 载入预览
 * - 实时流（RTMP/SRT）通过 MediaSourceViewManager 挂载到 vlcSurfaceView 预览
 * - 本地视频与图片仅用 Glide 显示缩略图/图片，不播放
 *
 * 所有预览视图都预先存在于布局中，只通过可见性控制显示内容。
 */
class VideoSourceAdapter(
    private val mediaManager: MediaManager,
    private val cameraManager: CameraManager,
    private val mediaSourceViewManager: MediaSourceViewManager,
    private val lifecycleOwner: LifecycleOwner,
    private val onAddCameraClick: () -> Unit,
    private val onAddRtmpClick: () -> Unit,
    private val onAddSrtClick: () -> Unit,
    private val onAddMediaClick: () -> Unit,
    private val onSourceClick: (MediaSource) -> Unit,
    private val onSourceSettings: (MediaSource) -> Unit,
    private val onImageSettings: (MediaSource) -> Unit,
    private val onSourceDelete: (MediaSource) -> Unit,
    private val onVolumeChange: (MediaSource, Int, Boolean) -> Unit
) : RecyclerView.Adapter<VideoSourceAdapter.ViewHolder>() {

    /**
     * Source wraps one media source per card, while AddButton is a single shared object reused for
     * every empty slot.
     */
    sealed class VideoSourceItem {
        data class Source(val mediaSource: MediaSource) : VideoSourceItem()
        object AddButton : VideoSourceItem()
    }

    // 为 true 时只有选中卡片载入预览
    private var autoPreviewSelectedOnly = false
    /**
     * Positions in this list are adapter positions; it is only rebuilt in updateSources and never
     * holds fewer than four entries.
     */
    private val items = mutableListOf<VideoSourceItem>()
    /**
     * Holds an index into items, with -1 meaning none; updateSources only assigns it while it is
     * -1, so an existing index is kept across list rebuilds as it stands.
     */
    private var selectedPosition = -1
    /**
     * When false, camera cards hide every preview view instead of starting the camera.
     */
    private var isCameraPreviewEnabled = true
    /**
     * Passed as the last argument to attachPreview for every RTMP or SRT card.
     */
    private val lowDelayPreviewMs = 300

    /**
     * Filling four add-button slots up front means the grid shows four empty cards before the
     * first updateSources call.
     */
    init {
        // 默认 4 个槽位，全部为添加按钮
        items.add(VideoSourceItem.AddButton)
        repeat(3) {
            items.add(VideoSourceItem.AddButton)
        }
    }

    /**
     * 更新视频源列表
     *
     * - 所有已添加的视频源按添加顺序连续显示在前面（位置 0..n-1）
     * - 不足 4 个槽位时用添加按钮补齐
     */
    fun updateSources(sources: List<MediaSource>) {
        // The list is rebuilt from scratch, e.g. two sources give [Source, Source, Add, Add],
        // while five sources give five Source items and no add button at all.
        items.clear()

        // 所有已添加的视频源按添加顺序连续显示
        sources.forEach { source ->
            items.add(VideoSourceItem.Source(source))
        }

        // 用添加按钮补齐到 4 个槽位
        while (items.size < 4) {
            items.add(VideoSourceItem.AddButton)
        }

        // 如果当前没有选中位置且有内容，选中第一个视频源
        if (selectedPosition == -1) {
            // Because sources are placed first, this is 0 whenever the list is non-empty and -1
            // only when every slot is an add button.
            val firstSourcePos = items.indexOfFirst { it is VideoSourceItem.Source }
            if (firstSourcePos != -1) {
                selectedPosition = firstSourcePos
            }
        }

        // A full refresh is used because the whole list may have changed, not just single
        // positions.
        notifyDataSetChanged()
    }

    /**
     * 设置选中位置
     */
    fun setSelectedPosition(position: Int) {
        // Both the old and the new card are notified so each rebinds with its new selected flag,
        // e.g. the alpha moves from 1.0 on the old card to 0.7, and from 0.7 to 1.0 on the new
        // one.
        val oldPosition = selectedPosition
        selectedPosition = position
        if (oldPosition != -1) {
            notifyItemChanged(oldPosition)
        }
        if (position != -1) {
            notifyItemChanged(position)
        }

        if (autoPreviewSelectedOnly) {
            val selectedIds = LinkedHashSet<String>()
            val selectedItem = items.getOrNull(selectedPosition)
            if (selectedItem is VideoSourceItem.Source) {
                selectedIds.add(selectedItem.mediaSource.id)
            }
        }
    }

    /**
     * 设置摄像头预览是否启用
     */
    fun setCameraPreviewEnabled(enabled: Boolean) {
        // Setting the same value again causes no refresh.
        if (isCameraPreviewEnabled != enabled) {
            isCameraPreviewEnabled = enabled
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemVideoSourceBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Selection is decided by index equality, so a card only counts as selected while it sits
        // at selectedPosition.
        holder.bind(items[position], position == selectedPosition)
    }

    override fun getItemCount(): Int = items.size

    /**
     * Both leaving the screen and being recycled go through onDetached, so a holder can reach it
     * twice for the same bind.
     */
    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.onDetached()
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        holder.onDetached()
    }

    inner class ViewHolder(
        private val binding: ItemVideoSourceBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Records the source bound last so onDetached knows which preview to release; null for
         * add-button slots means there is nothing to release.
         */
        private var currentMediaSourceId: String? = null

        fun bind(item: VideoSourceItem, isSelected: Boolean) {
            when (item) {
                is VideoSourceItem.Source -> {
                    val source = item.mediaSource
                    // Assigned on every bind so a recycled holder never releases the previous
                    // source's preview.
                    currentMediaSourceId = source.id

                    // 隐藏添加按钮布局，显示视频预览布局
                    binding.addSourceLayout.visibility = View.GONE
                    binding.videoPreviewLayout.visibility = View.VISIBLE

                    // 只控制可见性，不动态 addView - 视图已预先内嵌在 XML 中
                    binding.btnSettings.visibility = View.VISIBLE
                    binding.tvSourceTitle.text = source.title

                    // 根据源类型设置预览
                    when (source.type) {
                        // With autoPreviewSelectedOnly false and previews enabled, every camera
                        // card calls startPreview, each with its own cameraPreview view.
                        MediaSourceType.CAMERA -> {
                            // 摄像头源：预览启用且（选中或不限于仅选中卡片）时载入预览
                            if (isCameraPreviewEnabled && (isSelected || !autoPreviewSelectedOnly)) {
                                binding.cameraPreview.visibility = View.VISIBLE
                                binding.vlcSurfaceView.visibility = View.GONE
                                binding.playerView.visibility = View.GONE
                                binding.imageView.visibility = View.GONE
                                // A failure is only logged; the camera view stays visible even
                                // without a running preview.
                                try {
                                    cameraManager.startPreview(lifecycleOwner, binding.cameraPreview)
                                    Log.d("VideoSourceAdapter", "摄像头预览已启动: ${source.title}")
                                } catch (e: Exception) {
                                    Log.e("VideoSourceAdapter", "摄像头预览启动失败: ${e.message}")
                                }
                            } else {
                                // 不载入预览画面：隐藏所有预览视图
                                binding.cameraPreview.visibility = View.GONE
                                binding.vlcSurfaceView.visibility = View.GONE
                                binding.playerView.visibility = View.GONE
                                binding.imageView.visibility = View.GONE
                            }
                        }
                        // Stream cards hide every other preview view so only vlcSurfaceView can
                        // show the live picture.
                        MediaSourceType.RTMP_STREAM, MediaSourceType.SRT_STREAM -> {
                            // 流媒体源（RTMP/SRT）：只使用 vlcSurfaceView 挂载预览
                            if (!isSelected && autoPreviewSelectedOnly) {
                                // 非选中卡片：隐藏预览视图，释放预览资源
                                binding.vlcSurfaceView.visibility = View.GONE
                                binding.playerView.visibility = View.GONE
                                binding.cameraPreview.visibility = View.GONE
                                binding.imageView.visibility = View.GONE
                                // An unselected stream card gives its preview back when it is
                                // rebound in selected-only mode.
                                mediaSourceViewManager.releasePreview(source.id)
                            } else {
                                binding.vlcSurfaceView.visibility = View.VISIBLE
                                binding.playerView.visibility = View.GONE
                                binding.cameraPreview.visibility = View.GONE
                                binding.imageView.visibility = View.GONE
                                // Called again on every rebind of a stream card, such as a change
                                // of selection or a full refresh.
                                mediaSourceViewManager.attachPreview(source, binding.vlcSurfaceView, true, lowDelayPreviewMs)
                            }
                        }
                        MediaSourceType.VIDEO -> {
                            // 本地视频文件：仅用 Glide 显示缩略图，不播放
                            binding.vlcSurfaceView.visibility = View.GONE
                            binding.playerView.visibility = View.GONE
                            binding.cameraPreview.visibility = View.GONE
                            binding.imageView.visibility = View.VISIBLE

                            // 释放任何可能存在的 VLC 预览资源
                            mediaSourceViewManager.releasePreview(source.id)

                            // 使用 Glide 加载视频中的一帧作为预览缩略图（不播放）
                            source.uri?.let { uri ->
                                try {
                                    // frame() takes microseconds, so 500000 grabs the frame at 0.5
                                    // seconds. With a null uri nothing is loaded into the now
                                    // visible image view.
                                    Glide.with(binding.root.context)
                                        .load(uri)
                                        .frame(500000) // 取帧时间（微秒）
                                        .centerCrop()
                                        .into(binding.imageView)
                                } catch (e: Exception) {
                                    Log.w("VideoSourceAdapter", "加载视频缩略图失败: ${e.message}")
                                }
                            }
                        }
                        // Unlike the video branch, this branch does not call releasePreview.
                        MediaSourceType.IMAGE -> {
                            // 本地图片：使用 ImageView 显示
                            binding.imageView.visibility = View.VISIBLE
                            binding.playerView.visibility = View.GONE
                            binding.cameraPreview.visibility = View.GONE
                            binding.vlcSurfaceView.visibility = View.GONE

                            // 使用 Glide 加载图片
                            source.uri?.let { uri ->
                                Glide.with(binding.root.context)
                                    .load(uri)
                                    .centerCrop()
                                    .into(binding.imageView)
                                // This logs once the load request is made, not when the image has
                                // finished loading.
                                Log.d("VideoSourceAdapter", "图片预览已加载: ${source.title}")
                            }
                        }
                    }

                    // 视频源选中状态指示
                    binding.root.alpha = if (isSelected) 1.0f else 0.7f

                    // 单击 -> 交给 onSourceClick 回调处理
                    binding.videoPreviewLayout.setOnClickListener {
                        // The listener is replaced on each bind so it captures the source
                        // currently shown in this holder.
                        onSourceClick(source)
                    }

                    // 设置按钮 -> 显示源设置
                    binding.btnSettings.setOnClickListener {
                        showSourceMenu(source)
                    }
                }
                is VideoSourceItem.AddButton -> {
                    // 清除之前的视频源引用
                    currentMediaSourceId = null

                    // 显示添加按钮布局，隐藏视频预览布局
                    binding.addSourceLayout.visibility = View.VISIBLE
                    binding.videoPreviewLayout.visibility = View.GONE
                    binding.btnSettings.visibility = View.GONE
                    binding.tvSourceTitle.text = "添加源"

                    // The popup is anchored to the add layout of the card that was tapped.
                    binding.addSourceLayout.setOnClickListener {
                        showAddSourceMenu(binding.addSourceLayout)
                    }
                }
            }
        }

        /**
         * 卡片离屏或被回收时释放预览，选中卡片保持预览
         */
        fun onDetached() {
            // Add-button cards have no source and therefore nothing to release.
            val id = currentMediaSourceId ?: return
            // This is -1 once the holder is no longer tied to an adapter position, so such a
            // holder is always released below.
            val pos = bindingAdapterPosition
            // 选中卡片：保持画面加载，不调用 releasePreview()
            if (pos != -1 && pos == selectedPosition) {
                // The selected card keeps its picture while it is scrolled off screen or its
                // holder is recycled.
                return
            }
            // 非选中卡片：释放预览资源
            mediaSourceViewManager.releasePreview(id)
        }
    }

    private fun showAddSourceMenu(view: View) {
        // A new PopupMenu is built on every tap; the menu ids are mapped to the four add
        // callbacks.
        val popup = PopupMenu(view.context, view)
        popup.menuInflater.inflate(R.menu.add_source_menu, popup.menu)
        // Returning true marks the item as handled; unknown ids return false.
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.add_camera -> {
                    onAddCameraClick()
                    true
                }
                R.id.add_rtmp -> {
                    onAddRtmpClick()
                    true
                }
                R.id.add_srt -> {
                    onAddSrtClick()
                    true
                }
                R.id.add_media -> {
                    onAddMediaClick()
                    true
                }
                else -> false
            }
        }
        popup.show()
    }

    private fun showSourceMenu(source: MediaSource) {
        // 图片源使用专用的图片设置
        // 视频、摄像头、流媒体源使用音量设置
        if (source.type == MediaSourceType.IMAGE) {
            // Image sources open their own settings callback instead of the volume path.
            onImageSettings(source)
        } else {
            showVolumeSettingsPopup(source)
        }
    }

    private fun showVolumeSettingsPopup(source: MediaSource) {
        // Volume settings are only forwarded to onSourceSettings; no popup is built here.
        onSourceSettings(source)
    }

    /**
     * 释放指定媒体源的预览
     */
    fun cleanupMediaSource(mediaSourceId: String) {
        // Errors from the manager are logged and not rethrown to the caller.
        try {
            // 释放预览资源
            mediaSourceViewManager.releasePreview(mediaSourceId)
            Log.d("VideoSourceAdapter", "已请求释放媒体源预览: $mediaSourceId")
        } catch (e: Exception) {
            Log.e("VideoSourceAdapter", "释放媒体源预览失败: ${e.message}")
        }
    }

    /**
     * 清理所有资源
     */
    fun cleanup() {
        // Only sources still in items are released, so a source already removed from the list
        // needs cleanupMediaSource instead.
        try {
            // 遍历所有项目，释放每个视频源的预览资源
            items.forEach { item ->
                if (item is VideoSourceItem.Source) {
                    mediaSourceViewManager.releasePreview(item.mediaSource.id)
                }
            }
            Log.d("VideoSourceAdapter", "视频源适配器资源已清理")
        } catch (e: Exception) {
            Log.e("VideoSourceAdapter", "视频源适配器清理失败: ${e.message}")
        }
    }
}
