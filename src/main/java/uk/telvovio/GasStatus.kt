/*
 * Holds one gas status snapshot: on state, run time, readings and summary text.
 */
package uk.telvovio

data class GasStatus(
    val isOn: Boolean,
    val runningMinutes: Int,
    val runningSince: String?,
    val latestKw: Double?,
    val todayKwh: Double?,
    val readingTime: String?,
    val summary: String,
)
