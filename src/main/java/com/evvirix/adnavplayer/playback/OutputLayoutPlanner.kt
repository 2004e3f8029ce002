package com.evvirix.adnavplayer.playback

import com.evvirix.adnavplayer.data.DeviceConfigResponse
import com.evvirix.adnavplayer.data.OutputSegmentDto
import kotlin.math.roundToInt

/**
 * Turns the config's `output_layout` into an [OutputPlan]. No layout, no usable segment or no
 * segment for the session's screen gives null: the player then fills the whole screen alone.
 */
object OutputLayoutPlanner {

    fun plan(config: DeviceConfigResponse?, limits: OutputLimits, sessionScreenId: String): OutputPlan? {
        val layout = config?.outputLayout ?: return null
        val notes = mutableListOf<String>()
        val segments = mutableListOf<OutputSegment>()
        for (dto in layout.segments.orEmpty()) {
            val segment = toSegment(dto, notes)
            when {
                segment == null -> notes += "segment ${dto.screenId?.takeLast(8)} skipped: no screen id or empty source"
                // One placement per screen: a second segment for the same screen is dropped.
                segments.any { it.screenId == segment.screenId } ->
                    notes += "screen ${segment.screenId.takeLast(8)}: second segment skipped"
                else -> segments += segment
            }
        }
        if (segments.none { it.screenId == sessionScreenId }) return null

        // The session's screen always stays; extras are kept in layout order up to the limit.
        var extrasLeft = limits.maxScreens - 1
        val kept = segments.filter { it.screenId == sessionScreenId || extrasLeft-- > 0 }
        if (kept.size < segments.size) {
            notes += "${segments.size - kept.size} screen(s) over the limit of ${limits.maxScreens} dropped"
        }
        val placements = kept.map { s ->
            // The screen's canvas reaches to the far edge of its source region.
            ScreenPlacement(
                screenId = s.screenId,
                canvasW = s.srcX + s.srcW,
                canvasH = s.srcY + s.srcH,
                segment = s,
                primary = s.screenId == sessionScreenId,
                timezone = config.timezone,
            )
        }
        // Without a declared output size the output is the bounding box of the segments.
        val outputW = layout.outputWidth?.toInt()?.takeIf { it > 0 }
            ?: placements.maxOf { it.segment.dstX + it.segment.dstW }
        val outputH = layout.outputHeight?.toInt()?.takeIf { it > 0 }
            ?: placements.maxOf { it.segment.dstY + it.segment.dstH }
        return OutputPlan(outputW, outputH, placements, notes)
    }

    private fun toSegment(dto: OutputSegmentDto, notes: MutableList<String>): OutputSegment? {
        val screenId = dto.screenId?.takeIf { it.isNotBlank() } ?: return null
        val srcW = dto.srcW?.toInt()?.takeIf { it > 0 } ?: return null
        val srcH = dto.srcH?.toInt()?.takeIf { it > 0 } ?: return null
        // Rotation is normalised to 0..359; anything but a quarter turn is drawn unrotated.
        var rotation = ((dto.rotation ?: 0.0).roundToInt() % 360 + 360) % 360
        if (rotation % 90 != 0) {
            notes += "screen ${screenId.takeLast(8)}: rotation $rotation ignored"
            rotation = 0
        }
        val flip = when (dto.flip?.trim()?.lowercase()) {
            "h", "horizontal" -> OutputFlip.H
            "v", "vertical" -> OutputFlip.V
            else -> OutputFlip.NONE
        }
        return OutputSegment(
            screenId = screenId,
            srcX = dto.srcX?.toInt() ?: 0,
            srcY = dto.srcY?.toInt() ?: 0,
            srcW = srcW,
            srcH = srcH,
            dstX = dto.dstX?.toInt() ?: 0,
            dstY = dto.dstY?.toInt() ?: 0,
            rotation = rotation,
            flip = flip,
        )
    }
}
