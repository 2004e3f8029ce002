/*
 * Draws an image widget from its local file, starting from any bitmap the cache already holds and
 * otherwise loading one through the cache with the widget's pixel size.
 */
package com.evvirix.adnavplayer.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.evvirix.adnavplayer.playback.ImageFit
import com.evvirix.adnavplayer.playback.LayoutWidget

// Пока изображение декодируется или при неудаче ничего не рисует. fit → ContentScale.
@Composable
fun ImageWidget(widget: LayoutWidget.Image, widthPx: Int, heightPx: Int, cache: DecodedImageCache) {
    val path = widget.localPath ?: return
    val initial = cache.peek(path) // уже декодированное изображение из кеша, если есть
    // The load reruns whenever path, size or cache changes; seeding with the peeked bitmap lets a
    // cached image show on the first frame.
    val bitmap by produceState<ImageBitmap?>(initial, path, widthPx, heightPx, cache) {
        value = cache.load(path, widthPx, heightPx)
    }
    val b = bitmap ?: return
    // Only COVER crops to fill; every other fit keeps the whole image inside the bounds.
    val scale = if (widget.fit == ImageFit.COVER) ContentScale.Crop else ContentScale.Fit
    Image(bitmap = b, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = scale)
}
