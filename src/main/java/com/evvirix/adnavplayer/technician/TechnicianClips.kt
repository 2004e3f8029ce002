package com.evvirix.adnavplayer.technician

import com.evvirix.adnavplayer.playback.PlaybackItem
import com.evvirix.adnavplayer.playback.PlaybackItemKind
import java.text.Collator
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Список клипов для режима установщика: сборка, подписи, сортировка.
 *
 * Номер — порядковый номер клипа внутри своего вида (реклама или развлекательные
 * ролики). Версии клипа получают тот же номер и собственный номер варианта.
 */
object TechnicianClips {

    /**
     * Плоский список клипов: номер + (для версий) номер по порядку. Версии
     * только скачанные и только не совпадающие с основным вариантом.
     * Реклама без повторов по паре «версия|бронь», остальное — по версии.
     */
    fun build(
        items: List<PlaybackItem>,
        fileExists: (String) -> Boolean,
    ): List<TechnicianClip> {
        val out = mutableListOf<TechnicianClip>()
        for (kind in listOf(PlaybackItemKind.AD, PlaybackItemKind.FILLER)) {
            var number = 0
            // The seen set is reset for each kind, so an ad and a filler with the same version are
            // both kept; within a kind the first occurrence wins.
            val seen = HashSet<String>()
            for (item in items) {
                if (item.kind != kind) continue
                val key = if (kind == PlaybackItemKind.AD) {
                    // A null booking id turns into the text "null" here, so such ads are
                    // de-duplicated by version alone.
                    item.contentVersionId + "|" + item.bookingId
                } else {
                    item.contentVersionId
                }
                if (!seen.add(key)) continue

                val base = item.localPath.takeIf { it.isNotEmpty() && fileExists(it) }
                // A variant number is its 1-based position in item.variants, taken before
                // filtering, so shown numbers can skip (1 and 3 if variant 2 is not on disk).
                val variants = item.variants
                    .mapIndexed { index, variant -> index + 1 to variant }
                    .filter { (_, variant) ->
                        val path = variant.localPath
                        // A variant with the item's own version is the base file, so it is not
                        // listed twice.
                        val differsFromBase = variant.contentVersionId != item.contentVersionId
                        path?.isNotEmpty() == true && differsFromBase && fileExists(path)
                    }
                // Items with nothing on disk get no number, so the numbers stay contiguous over
                // the listed clips.
                if (base == null && variants.isEmpty()) continue

                number++
                if (base != null) out += TechnicianClip(kind, number, null, item)
                for ((variantNumber, variant) in variants) {
                    out += TechnicianClip(
                        kind = kind,
                        number = number,
                        variantNumber = variantNumber,
                        item = item.copy(
                            contentVersionId = variant.contentVersionId,
                            localPath = variant.localPath!!
                        )
                    )
                }
            }
        }
        return out
    }

    /** Подпись клипа: клиент и заказ; варианту — маркер в номере. */
    fun title(clip: TechnicianClip): String {
        val customer = listOf(
            clip.item.clientName?.trim()?.takeIf { it.isNotEmpty() },
            clip.item.orderNo?.let { "заказ №$it" },
        ).filterNotNull().joinToString(" · ")
        // This falls back to kind and number when there is neither a client name nor an order
        // number.
        val base = customer.ifEmpty {
            if (clip.kind == PlaybackItemKind.AD) "Реклама ${clip.number}"
            else "Развлекательный ролик ${clip.number}"
        }
        return clip.variantNumber?.let { "$base · вариант $it" } ?: base
    }

    /**
     * Расшифровка клипа мелко под названием: длительность, разрешение, дата
     * скачивания, имя файла.
     */
    fun details(
        clip: TechnicianClip,
        durationMs: Long?,
        width: Int?,
        height: Int?,
        downloadedAtMs: Long? = null,
        zone: TimeZone = TimeZone.getDefault(),
    ): String {
        val parts = ArrayList<String>(5)
        (durationMs ?: clip.item.durationMs?.toLong())?.takeIf { it > 0 }?.let {
            parts += duration(it)
        }
        if (width != null && height != null && width > 0 && height > 0) {
            parts += "$width×$height"
        }
        if (downloadedAtMs != null && downloadedAtMs > 0) {
            parts += downloaded(downloadedAtMs, zone)
        }
        // Без номера заказа показываем хвост идентификатора брони.
        if (clip.item.orderNo == null) {
            clip.item.bookingId?.takeIf { it.isNotBlank() }?.let { parts += "заказ …${it.takeLast(8)}" }
        }
        parts += shortFileName(clip.fileName)
        return parts.joinToString(" · ")
    }

    /** "скачан 07.07.2026 12:34". [zone] — часовой пояс, по умолчанию системный. */
    fun downloaded(atMs: Long, zone: TimeZone = TimeZone.getDefault()): String {
        // Locale.US keeps the digits ASCII. A new format is built per call because
        // SimpleDateFormat is not thread-safe.
        val format = SimpleDateFormat("dd.MM.yyyy HH:mm", java.util.Locale.US)
        format.timeZone = zone
        return "скачан " + format.format(java.util.Date(atMs))
    }

    /**
     * AIR — исходный порядок; остальные режимы пересортировывают список.
     */
    fun sorted(
        clips: List<TechnicianClip>,
        sort: TechnicianSort,
        info: (TechnicianClip) -> ClipFileInfo?,
    ): List<TechnicianClip> {
        return when (sort) {
            TechnicianSort.AIR -> clips
            TechnicianSort.CLIENT -> {
                // SECONDARY strength ignores differences in case only.
                val collator = Collator.getInstance(Locale("ru"))
                    .apply { strength = Collator.SECONDARY }
                val cmp = Comparator<TechnicianClip> { a, b ->
                    val an = clientSortName(a)
                    val bn = clientSortName(b)
                    when {
                        an == null && bn == null -> 0
                        // Clips with no client name, or a blank one, go after all named ones.
                        an == null -> 1
                        bn == null -> -1
                        else -> collator.compare(an, bn)
                    }
                }
                    // Заказы одного клиента — рядом, в порядке номера заказа.
                    .thenBy { it.item.orderNo ?: Int.MAX_VALUE }
                clips.sortedWith(cmp)
            }
            // Самые свежие скачивания — вверху; без даты — в хвосте.
            TechnicianSort.DOWNLOADED -> clips.sortedByDescending {
                (info(it)?.modifiedMs ?: Long.MIN_VALUE).takeIf { ms -> ms > 0 } ?: Long.MIN_VALUE
            }
            // Unknown or non-positive durations sort last; sortedBy is stable, so ties keep the
            // air order.
            TechnicianSort.DURATION -> clips.sortedBy {
                (info(it)?.durationMs ?: it.item.durationMs?.toLong())
                    ?.takeIf { ms -> ms > 0 } ?: Long.MAX_VALUE
            }
        }
    }

    /**
     * Имя клиента без пробелов по краям; пустое — null, такие клипы уходят
     * в конец списка.
     */
    private fun clientSortName(clip: TechnicianClip): String? =
        clip.item.clientName?.trim()?.takeIf { it.isNotEmpty() }

    /** "1:23" либо "1:04:56" — по длине ролика. */
    fun duration(ms: Long): String {
        // This rounds to the nearest second: 1499 ms gives "0:01", 1500 ms gives "0:02", and
        // 3725000 ms gives "1:02:05".
        val total = (ms + 500) / 1000
        val h = total / 3600
        val m = total % 3600 / 60
        val s = total % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    /** Имя длиннее 12 символов сокращается до последних 8 символов и расширения. */
    fun shortFileName(name: String): String {
        val stem = name.substringBeforeLast('.', name)
        val ext = name.substringAfterLast('.', "")
        // The limit is on the stem only: "background_loop.mp4" becomes "…und_loop.mp4". A name
        // without a dot is all stem.
        if (stem.length <= 12) return name
        return "…" + stem.takeLast(8) + if (ext.isNotEmpty()) ".$ext" else ""
    }
}
