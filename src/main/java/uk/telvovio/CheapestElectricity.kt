/*
 * Holds the current electricity price, the cheapest upcoming price, when it applies, and summary
 * text.
 */
package uk.telvovio

data class CheapestElectricity(
    val priceNowPencePerKwh: Double?,
    val cheapestPencePerKwh: Double?,
    val cheapestTimes: List<PriceTime>,
    val summary: String,
)
