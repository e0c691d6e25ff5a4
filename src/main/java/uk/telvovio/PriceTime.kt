/*
 * Holds one period at one electricity price: local start and end times and pence per kWh.
 */
package uk.telvovio

data class PriceTime(
    val startTime: String,
    val endTime: String,
    val pencePerKwh: Double,
)
