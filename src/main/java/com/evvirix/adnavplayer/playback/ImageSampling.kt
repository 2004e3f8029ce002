package com.evvirix.adnavplayer.playback

/** Decode downsampling for images shown smaller than their file. */
object ImageSampling {

    /**
     * The largest power-of-two `inSampleSize` that keeps both sides at least the requested size:
     * 4000x3000 for 1000x700 gives 4 (1000x750). Unknown or non-positive sizes give 1.
     */
    fun inSampleSize(srcWidth: Int, srcHeight: Int, reqWidth: Int, reqHeight: Int): Int {
        if (srcWidth <= 0 || srcHeight <= 0 || reqWidth <= 0 || reqHeight <= 0) return 1
        var sample = 1
        while (srcWidth / (sample * 2) >= reqWidth && srcHeight / (sample * 2) >= reqHeight) sample *= 2
        return sample
    }
}
