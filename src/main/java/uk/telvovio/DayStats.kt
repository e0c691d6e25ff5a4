package uk.telvovio

/**
 * One past day's totals, costs (pounds, null when unknown) and, for recent days, its half-hourly
 * kWh slots. baseW is the always-on load in watts.
 */
data class DayStats(
    val date: String,
    val elecKwh: Double,
    val gasKwh: Double? = null,
    val elecCost: Double? = null,
    val gasCost: Double? = null,
    val baseW: Int? = null,
    val fetchedAt: Long = 0L,
    val elecSlots: List<Double> = emptyList(),
    val gasSlots: List<Double> = emptyList(),
)
