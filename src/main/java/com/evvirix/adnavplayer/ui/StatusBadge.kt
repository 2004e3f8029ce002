/*
 * Draws a screen status overlay and keeps it current. A polling loop calls computeStatus every 2
 * seconds. computeStatus reads connectivity and free disk space, combines them with the
 * ScreenStatusTracker fields and the latest playing flag, and passes everything to
 * ScreenStatusPolicy.compute. The result goes into Compose state, so each update recomposes the
 * badge: its level picks the dot colour and its text is shown only when StatusBadgeSizing leaves
 * room for it.
 */
package com.evvirix.adnavplayer.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.StatFs
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvirix.adnavplayer.playback.ScreenStatusPolicy
import com.evvirix.adnavplayer.playback.StatusBadgeSizing
import com.evvirix.adnavplayer.runtime.ScreenStatusTracker
import kotlinx.coroutines.delay

/**
 * Индикатор статуса экрана поверх плейлиста: цветная точка в правом верхнем углу и, если
 * хватает места, текст причины рядом. Состояние считает [ScreenStatusPolicy] по данным
 * [ScreenStatusTracker] и [computeStatus]; опрос идёт раз в 2 с.
 */
@Composable
fun StatusBadge(playing: Boolean, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Читается внутри долгоживущего цикла => нужна актуальная ссылка, а не захваченное значение.
    val playingState = rememberUpdatedState(playing)

    // Статус пересчитывается раз в 2 с в долгоживущем цикле.
    var status by remember { mutableStateOf(ScreenStatusPolicy.Status(ScreenStatusPolicy.Level.OK, null)) }
    // The effect is keyed on Unit, so it starts once when the badge enters composition and is
    // cancelled at delay when the badge leaves; a change in playing does not restart it.
    LaunchedEffect(Unit) {
        while (true) {
            // The first computation runs immediately on start; until it finishes, the initial OK
            // status with no text is shown.
            status = computeStatus(context, playingState.value)
            delay(2000)
        }
    }

    // The literals are ARGB. As a when expression it must cover every Level, so adding a level
    // forces a colour choice here.
    val dotColor = when (status.level) {
        ScreenStatusPolicy.Level.OK -> Color(0xFF2ECC71)
        ScreenStatusPolicy.Level.INFO -> Color(0xFF3498DB)
        ScreenStatusPolicy.Level.WARN -> Color(0xFFF39C12)
        ScreenStatusPolicy.Level.ERROR -> Color(0xFFE74C3C)
    }

    BoxWithConstraints(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopEnd) {
        val density = LocalDensity.current
        // В узкой области уменьшаем точку, паддинг и текст,
        // а на совсем узких прячем текст — остаётся только цветная точка статуса.
        val size = StatusBadgeSizing.compute(
            areaWidthPx = constraints.maxWidth,
            areaHeightPx = constraints.maxHeight,
            defaultDotPx = with(density) { 14.dp.toPx() },
            defaultTextPx = with(density) { 15.sp.toPx() },
            defaultPadPx = with(density) { 8.dp.toPx() },
        )
        // StatusBadgeSizing works in pixels, so its results are converted back to dp for the
        // modifiers below.
        val dotSize = with(density) { size.dotPx.toDp() }
        val pad = with(density) { size.paddingPx.toDp() }
        // Текст статуса показываем белым, только если для него остался размер. Цветной точкой
        // показываем уровень статуса.
        val shownText = status.text.takeIf { size.textPx != null }
        // The text comes before the dot, and the box is aligned TopEnd, so the dot stays in the
        // corner and the text grows leftwards.
        Row(
            modifier = Modifier
                .padding(pad)
                .then(
                    // Полупрозрачная подложка-капсула под белый текст.
                    if (shownText != null) {
                        // Alpha 0xBF gives a mostly opaque black. A 50 percent corner radius makes
                        // a capsule, and the vertical padding is half the horizontal, for example
                        // 8 dp and 4 dp.
                        Modifier
                            .background(Color(0xBF000000), RoundedCornerShape(50))
                            .padding(horizontal = pad, vertical = pad / 2)
                    } else Modifier
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            shownText?.let {
                // shownText is non-null only when textPx is non-null, so the 0f fallback below
                // only satisfies the type.
                Text(
                    text = it,
                    color = Color.White,
                    fontSize = with(density) { (size.textPx ?: 0f).toSp() },
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(pad))
            }
            // When size.dotPx is below 8, the border width is 0.dp and the dot is drawn with no
            // outline.
            Box(
                Modifier
                    .size(dotSize)
                    .background(dotColor, CircleShape)
                    .border(
                        // Тёмная обводка только у точек от 8 px, у мелких её нет.
                        if (size.dotPx >= 8f) 1.dp else 0.dp,
                        Color(0xA0000000),
                        CircleShape
                    )
            )
        }
    }
}

/** Собирает сигналы устройства (сеть, свободное место) в статус. */
private fun computeStatus(context: Context, playing: Boolean): ScreenStatusPolicy.Status {
    // If the lookup throws, the result defaults to true, so a failed query is not reported as
    // offline. With no active network, caps is null and the result is false.
    val netOk = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }.getOrDefault(true)
    // Yields null if StatFs fails, and the policy receives that null as the free space.
    val freeBytes = runCatching { StatFs(context.filesDir.path).availableBytes }.getOrNull()
    // The tracker fields are read at each call, so every poll sees their latest values.
    val t = ScreenStatusTracker
    return ScreenStatusPolicy.compute(
        nowMs = System.currentTimeMillis(),
        networkConnected = netOk,
        lastServerOkMs = t.lastOkMs,
        lastServerFailMs = t.lastFailMs,
        failReason = t.failReason,
        downloadDone = t.downloadDone,
        downloadTotal = t.downloadTotal,
        noSchedule = t.noSchedule,
        diskFreeBytes = freeBytes,
        playing = playing,
    )
}
