/*
 * Holds one media input's identity, type, optional URI and stream key, and its playback settings
 * as an immutable, parcelable value.
 */
package com.calterex.app.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The Parcelize plugin generates the Parcelable code from the constructor properties, so each of
 * them, including the MediaSourceType enum, must be parcelable.
 */
@Parcelize
data class MediaSource(
    val id: String,
    val type: MediaSourceType,
    val title: String,
    val uri: String? = null,
    val streamKey: String? = null,
    val isActive: Boolean = false,
    val isLooping: Boolean = false,
    val volume: Float = 1.0f,
    val isMuted: Boolean = false,
    val bufferDelayMs: Int = 500
) : Parcelable
