package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/** Один сегмент в layout: исходный прямоугольник, целевые координаты, поворот и флип. */
data class OutputSegmentDto(
    @SerializedName("screen_id") val screenId: String? = null,
    @SerializedName("src_x") val srcX: Double? = null,
    @SerializedName("src_y") val srcY: Double? = null,
    @SerializedName("src_w") val srcW: Double? = null,
    @SerializedName("src_h") val srcH: Double? = null,
    @SerializedName("dst_x") val dstX: Double? = null,
    @SerializedName("dst_y") val dstY: Double? = null,
    @SerializedName("rotation") val rotation: Double? = null,
    @SerializedName("flip") val flip: String? = null
)
