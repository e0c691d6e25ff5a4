/*
 * Holds one home energy reading for the assistant: live watts, today's use and cost, gas state,
 * price and summary text.
 */
package uk.telvovio

data class EnergyUsage(
    val electricityWatts: Int?,
    val electricityTodayKwh: Double,
    val electricityCostTodayPounds: Double?,
    val gasTodayKwh: Double?,
    val gasCostTodayPounds: Double?,
    val gasIsOn: Boolean,
    val priceNowPencePerKwh: Double?,
    val readingTime: String,
    val summary: String,
)
