package com.evvirix.adnavplayer.playback

/** How an image widget fills its box: [COVER] crops to fill it, [CONTAIN] shows the whole image. */
enum class ImageFit { COVER, CONTAIN }
