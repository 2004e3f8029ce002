package com.evvirix.adnavplayer.data.appliedpackage

/** True when at least one schedule item carries a start offset. */
fun AppliedPackage.hasSchedule(): Boolean =
    !items.isNullOrEmpty() && items.any { it.startOffsetMs != null }
