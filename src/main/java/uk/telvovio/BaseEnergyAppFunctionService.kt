package uk.telvovio

import android.content.Context
import java.util.Locale

/**
 * The assistant's questions, answered from what the app already keeps: the latest saved reading
 * and the saved insights. The ids in the generated inventory name these three functions, which
 * take no parameters, so the Context comes in through the constructor; the class is open so the
 * AppFunctions side can build it (or a subclass) with the app's context.
 */
open class BaseEnergyAppFunctionService(context: Context) {
    private val context = context.applicationContext

    /** Live use, today's electricity and gas with their costs, and the price now. */
    open fun getLiveEnergyUsage(): EnergyUsage {
        val r = reading()
        val ins = Insights(context).load()
        // The latest half-hour of today's gas; slots are kWh, the threshold Wh.
        val gasIsOn = (ins?.todayGasSlots?.lastOrNull() ?: 0.0) * 1000.0 >= OctopusApi.GAS_ON_WH
        val summary = buildString {
            append(r.demandWatts?.let { "You're using ${LiveService.formatWatts(it)} right now" }
                ?: "The meter hasn't reported live use")
            append(", with %.2f kWh of electricity today".format(Locale.UK, r.todayKwh))
            ins?.elecCostToday?.let { append(" (£%.2f)".format(Locale.UK, it)) }
            r.gasTodayKwh?.let { g ->
                append(" and %.2f kWh of gas".format(Locale.UK, g))
                ins?.gasCostToday?.let { append(" (£%.2f)".format(Locale.UK, it)) }
                if (gasIsOn) append(", and the gas is on")
            }
            ins?.priceNow?.let { append("; electricity is %.1fp/kWh".format(Locale.UK, it)) }
            append(" (meter reading at ${r.readAt}).")
        }
        return EnergyUsage(
            electricityWatts = r.demandWatts,
            electricityTodayKwh = r.todayKwh,
            electricityCostTodayPounds = ins?.elecCostToday,
            gasTodayKwh = r.gasTodayKwh,
            gasCostTodayPounds = ins?.gasCostToday,
            gasIsOn = gasIsOn,
            priceNowPencePerKwh = ins?.priceNow,
            readingTime = r.readAt,
            summary = summary,
        )
    }

    /** Whether the gas is on, as the reading's current run says (as the live notification does). */
    open fun getGasStatus(): GasStatus {
        val r = reading()
        val isOn = r.gasTodayKwh != null && r.gasRunMinutes > 0
        val summary = when {
            r.gasTodayKwh == null -> "There are no gas readings from a smart gas meter."
            isOn -> "The gas has been on for ${LiveService.duration(r.gasRunMinutes)}" +
                (r.gasRunSince?.let { " since $it" } ?: "") +
                (r.gasKw?.let { ", at %.1f kW in the latest half-hour".format(Locale.UK, it) } ?: "") +
                ", with %.2f kWh used today.".format(Locale.UK, r.gasTodayKwh)
            else -> "The gas is off, with %.2f kWh used today".format(Locale.UK, r.gasTodayKwh) +
                (r.gasReadAt?.let { " (gas reading at $it)" } ?: "") + "."
        }
        return GasStatus(
            isOn = isOn,
            runningMinutes = if (isOn) r.gasRunMinutes else 0,
            runningSince = if (isOn) r.gasRunSince else null,
            latestKw = r.gasKw,
            todayKwh = r.gasTodayKwh,
            readingTime = r.gasReadAt,
            summary = summary,
        )
    }

    /** The price now and the lowest price in the next 24 hours, with up to four periods at it. */
    open fun getCheapestElectricityTimes(): CheapestElectricity {
        val now = System.currentTimeMillis()
        val rates = Insights(context).upcomingRates(DAY_MS)
        val priceNow = Insights.rateAt(rates, now)
        val cheapest = rates.minOfOrNull { it.p }
        // Back-to-back rates at the lowest price make one period (as Insights.cheapBlocks merges them).
        val periods = mutableListOf<Rate>()
        for (rate in rates.filter { it.p == cheapest }) {
            val last = periods.lastOrNull()
            if (last != null && last.to == rate.from) periods[periods.lastIndex] = last.copy(to = rate.to)
            else periods.add(rate)
        }
        // Cut to the next 24 hours, so a flat (open-ended) rate has an end to say.
        val times = periods.take(MAX_PERIODS).map {
            PriceTime(
                startTime = Insights.formatTime(maxOf(it.from, now)),
                endTime = Insights.formatTime(minOf(it.to, now + DAY_MS)),
                pencePerKwh = it.p,
            )
        }
        val summary = if (cheapest == null) "There are no electricity prices saved yet." else
            (priceNow?.let { "Electricity is %.1fp/kWh now, and the lowest".format(Locale.UK, it) } ?: "The lowest") +
                " in the next 24 hours is %.1fp/kWh, ".format(Locale.UK, cheapest) +
                times.joinToString(" and ", postfix = ".") { "from ${it.startTime} to ${it.endTime}" }
        return CheapestElectricity(
            priceNowPencePerKwh = priceNow,
            cheapestPencePerKwh = cheapest,
            cheapestTimes = times,
            summary = summary,
        )
    }

    /** The latest saved reading; with none yet, one is fetched and saved first. */
    private fun reading(): Reading {
        val prefs = Prefs(context)
        return prefs.loadReading() ?: OctopusApi(context).fetch().also { prefs.saveReading(it) }
    }

    companion object {
        private const val DAY_MS = 24 * 60 * 60 * 1000L
        private const val MAX_PERIODS = 4
    }
}
