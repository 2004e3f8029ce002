package com.evvirix.adnavplayer.technician

/**
 * Порядок пересортировки списка клипов техником.
 */
enum class TechnicianSort(val label: String) {
    AIR("По порядку эфира"),
    CLIENT("По клиенту"),
    DOWNLOADED("По дате скачивания"),
    DURATION("По длительности"),
    ;

    /** Следующий порядок по кругу. */
    fun next(): TechnicianSort = entries[(ordinal + 1) % entries.size]
}
