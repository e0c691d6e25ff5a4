/*
 * Holds one snapshot of energy figures; only the first four properties are required, and every
 * later one defaults to null, false or zero.
 */
package uk.telvovio

data class Reading(
    val demandWatts: Int?,
    val todayKwh: Double,
    val readAt: String,
    val fetchedAt: Long,
    val gasTodayKwh: Double? = null,
    val gasReadAt: String? = null,
    val viaServer: Boolean = false,
    val gasKw: Double? = null,
    val gasRunMinutes: Int = 0,
    val gasRunSince: String? = null,
    val readAtMs: Long? = null,              // timestamp of this reading in ms
)
