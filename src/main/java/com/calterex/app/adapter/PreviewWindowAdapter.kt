/*
 * Shows one row per MediaSource in a RecyclerView and picks the preview for each row by source
 * type. Stream and video sources get their preview attached through MediaSourceViewManager onto
 * the row's SurfaceView, images load through Glide, and camera sources show nothing. A preview
 * lives as long as its row is on screen: detaching or recycling a row releases the preview by id,
 * and re-attaching a released row binds it again from the current list. Selection is held as a
 * single position and redrawn through item-change notifications.
 */
package com.calterex.app.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.calterex.app.databinding.ItemPreviewWindowBinding
import com.calterex.app.manager.CameraManager
import com.calterex.app.manager.MediaManager
import com.calterex.app.manager.MediaSourceViewManager
import com.calterex.app.model.MediaSource
import com.calterex.app.model.MediaSourceType
import androidx.recyclerview.widget.RecyclerView

/**
 * 预览窗口适配器
 */
class PreviewWindowAdapter(
    private val mediaManager: MediaManager, // 未使用
    private val cameraManager: CameraManager,
    private val mediaSourceViewManager: MediaSourceViewManager, // 使用统一的播放实例和View管理器
    private val onItemClick: (MediaSource) -> Unit,
    private val onSettingsClick: (MediaSource) -> Unit // 参数配置点击回调
) : RecyclerView.Adapter<PreviewWindowAdapter.PreviewViewHolder>() {
    
    /**
     * Holds the adapter's own copy of the sources, so changes to the caller's list show only after
     * the next updateMediaSources call.
     */
    private val mediaSources = mutableListOf<MediaSource>()
    /**
     * -1 means nothing is selected; any other value is used as an index into mediaSources without
     * a range check.
     */
    private var selectedPosition = -1
    
    /**
     * 更新媒体源列表
     */
    fun updateMediaSources(sources: List<MediaSource>) {
        mediaSources.clear()
        mediaSources.addAll(sources)
        // A full refresh is used because the new list may differ from the old one in any way; each
        // visible row is bound again, which attaches its preview again.
        notifyDataSetChanged()
    }
    
    /**
     * 设置选中位置
     */
    fun setSelectedPosition(position: Int) {
        // Both the old and the new rows are notified, so one loses its highlight and the other
        // gains it. For example, moving from 2 to 5 redraws rows 2 and 5, and setting -1 redraws
        // only the old row.
        val oldPosition = selectedPosition
        selectedPosition = position
        
        if (oldPosition != -1) {
            notifyItemChanged(oldPosition)
        }
        if (selectedPosition != -1) {
            notifyItemChanged(selectedPosition)
        }
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreviewViewHolder {
        val binding = ItemPreviewWindowBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return PreviewViewHolder(binding)
    }
    
    override fun onBindViewHolder(holder: PreviewViewHolder, position: Int) {
        val mediaSource = mediaSources[position]
        holder.bind(mediaSource, position == selectedPosition)
    }
    
    override fun getItemCount(): Int = mediaSources.size

    override fun onViewAttachedToWindow(holder: PreviewViewHolder) {
        super.onViewAttachedToWindow(holder)
        holder.onAttached()
    }

    override fun onViewDetachedFromWindow(holder: PreviewViewHolder) {
        super.onViewDetachedFromWindow(holder)
        holder.onDetached()
    }

    /**
     * A recycled row is released the same way as a detached one; its next bind clears
     * previewReleased.
     */
    override fun onViewRecycled(holder: PreviewViewHolder) {
        super.onViewRecycled(holder)
        holder.onDetached()
    }
    
    /**
     * 清理媒体源资源
     */
    fun cleanupMediaSource(mediaSourceId: String) {
        // A failure is only logged, so the caller carries on.
        try {
            // 请求释放预览实例
            mediaSourceViewManager.releasePreview(mediaSourceId)
            Log.d("PreviewWindowAdapter", "已请求释放媒体源预览: $mediaSourceId")
        } catch (e: Exception) {
            Log.e("PreviewWindowAdapter", "释放媒体源预览失败: ${e.message}")
        }
    }
    
    /**
     * 清理所有资源
     */
    fun cleanup() {
        // Walks the current list and releases each source's preview by id; an exception is logged
        // rather than thrown.
        try {
            // 清理所有媒体源的播放实例资源
            mediaSources.forEach { source ->
                mediaSourceViewManager.releasePreview(source.id)
            }
            Log.d("PreviewWindowAdapter", "预览窗口适配器资源已清理")
        } catch (e: Exception) {
            Log.e("PreviewWindowAdapter", "预览窗口适配器清理失败: ${e.message}")
        }
    }
    
    /**
     * 预览窗口ViewHolder
     */
    inner class PreviewViewHolder(
        private val binding: ItemPreviewWindowBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Keeps the id of the last bound source, so the preview can still be released when the row
         * is detached.
         */
        private var currentMediaSourceId: String? = null
        /**
         * True from a release on detach until the next bind; onAttached checks it to decide
         * whether to bind again.
         */
        private var previewReleased = false
        
        fun bind(mediaSource: MediaSource, isSelected: Boolean) {
            currentMediaSourceId = mediaSource.id
            previewReleased = false
            // 设置选中状态
            binding.root.isSelected = isSelected
            
            // 隐藏所有预览View
            binding.cameraPreview.visibility = View.GONE
            // Every preview view is hidden first, so a reused row that last showed another source
            // type does not keep its old view visible.
            binding.vlcSurfaceView.visibility = View.GONE
            binding.playerView.visibility = View.GONE
            binding.imageView.visibility = View.GONE
            
            // 根据媒体源类型显示对应的View（统一使用MediaSourceViewManager）
            when (mediaSource.type) {
                MediaSourceType.CAMERA -> {
                    // 摄像头源不显示任何预览View
                }
                // Stream and video sources take the same attach call onto the SurfaceView.
                MediaSourceType.RTMP_STREAM, MediaSourceType.SRT_STREAM -> {
                    // RTMP和SRT流都使用VLC SurfaceView显示（统一管理）
                    binding.vlcSurfaceView.visibility = View.VISIBLE
                    mediaSourceViewManager.attachPreview(mediaSource, binding.vlcSurfaceView, true, 300)
                }
                MediaSourceType.VIDEO -> {
                    // 视频文件也使用VLC SurfaceView显示（统一管理）
                    binding.vlcSurfaceView.visibility = View.VISIBLE
                    mediaSourceViewManager.attachPreview(mediaSource, binding.vlcSurfaceView, true, 300)
                }
                MediaSourceType.IMAGE -> {
                    binding.imageView.visibility = View.VISIBLE
                    // A null uri starts no load and clears what a reused row showed before.
                    mediaSource.uri?.let { uri ->
                        Glide.with(binding.root.context)
                            .load(uri)
                            .centerCrop()
                            .into(binding.imageView)
                    } ?: Glide.with(binding.root.context).clear(binding.imageView)
                }
            }
            
            // 设置点击事件
            binding.root.setOnClickListener { onItemClick(mediaSource) }
            binding.btnSettings.setOnClickListener { onSettingsClick(mediaSource) }
        }

        fun onDetached() {
            // A holder that was never bound has no id, so nothing is released.
            val id = currentMediaSourceId ?: return
            // 仅释放预览绑定
            mediaSourceViewManager.releasePreview(id)
            previewReleased = true
        }

        fun onAttached() {
            // A row taken back from the cache is attached again without a new bind, so the preview
            // released on detach is attached again here.
            val position = bindingAdapterPosition
            // bindingAdapterPosition is NO_POSITION when the item was removed or an adapter update
            // is pending, and in that case no rebind happens.
            if (previewReleased && position != RecyclerView.NO_POSITION) {
                // Binding again resets previewReleased, attaches the preview again and takes the
                // current selection.
                bind(mediaSources[position], position == selectedPosition)
            }
        }
    }
}
