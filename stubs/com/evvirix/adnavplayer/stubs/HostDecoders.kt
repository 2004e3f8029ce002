/*
 * Host-side stand-in for the device's video decoders. Under Robolectric, ExoPlayer finds no
 * MediaCodec, so a clip never gets past "no decoder". install() registers, for each MIME type, a
 * decoder with Robolectric's ShadowMediaCodecList/ShadowMediaCodec that passes the samples through
 * unchanged: the player then buffers, plays and ends a clip on its timestamps like on a device,
 * without real pictures. Tests and the start runner call it; it is not part of the app.
 */
package com.evvirix.adnavplayer.stubs

import android.media.MediaCodecInfo
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object HostDecoders {
    private const val BUFFER_BYTES = 100_000

    /** Registers a pass-through decoder for each of [mimeTypes] (H.264 when none are given). */
    fun install(vararg mimeTypes: String = arrayOf(MediaFormat.MIMETYPE_VIDEO_AVC)) {
        for (mime in mimeTypes) {
            val name = "host.decoder.$mime"
            val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
                .setProfileLevels(
                    arrayOf(
                        MediaCodecInfo.CodecProfileLevel().apply {
                            profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                            level = MediaCodecInfo.CodecProfileLevel.AVCLevel62
                        }
                    )
                )
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
                .build()
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities).build()
            )
            ShadowMediaCodec.addDecoder(
                name,
                ShadowMediaCodec.CodecConfig(BUFFER_BYTES, BUFFER_BYTES) { input, output -> output.put(input) },
            )
        }
    }
}
