package com.evvirix.adnavplayer.data

import com.google.gson.annotations.SerializedName

/** Layout вывода: размеры выходной области и список сегментов. */
data class OutputLayoutDto(
    @SerializedName("output_width") val outputWidth: Double? = null,
    @SerializedName("output_height") val outputHeight: Double? = null,
    @SerializedName("segments") val segments: List<OutputSegmentDto>? = null
)
