package uk.telvovio

import android.content.Context
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Sample data for dev mode: one made-up home on a two-rate tariff with gas heating, worked out from
 * the clock, so the notification, the widgets and the main screen have something to show without a
 * meter. The reading and the insights agree: today's kWh is the sum of today's half-hours.
 */
object DevData {
    private const val SLOT_MS = 1_800_000L

    /** Average draw in each half-hour of the day, in watts: a quiet night, breakfast, an evening peak. */
    private val ELEC_W = intArrayOf(
        210, 190, 180, 170, 170, 170, 180, 180, 190, 200, 220, 260,
        420, 560, 610, 480, 350, 300, 280, 270, 290, 320, 380, 420,
        460, 390, 330, 300, 290, 310, 350, 420, 560, 780, 1240, 1620,
        1480, 1100, 860, 720, 640, 590, 530, 470, 400, 330, 270, 230,
    )

    /** Gas in each half-hour, in kWh: the heating runs 06:00-07:30 and 17:00-20:00. */
    private val GAS_KWH = DoubleArray(48) { if (it in 12..14) 2.1 else if (it in 34..39) 1.6 else 0.0 }

    // Pence per kWh (night 00:30-07:30, day otherwise) and standing charges in pence a day.
    private const val NIGHT_P = 12.46
    private const val DAY_P = 28.62
    private const val GAS_P = 6.04
    private const val ELEC_STANDING = 53.35
    private const val GAS_STANDING = 31.65

    private fun elecPence(slot: Int) = if (slot % 48 in 1..14) NIGHT_P else DAY_P

    /** Today's midnight in ms, and the half-hour now running (0-47). */
    private fun today(now: Long): Pair<Long, Int> {
        val start = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        return start to ((now - start) / SLOT_MS).toInt().coerceIn(0, 47)
    }

    /** Today's electricity per half-hour in kWh, up to now: the running half-hour only in part. */
    private fun elecSlots(now: Long): List<Double> {
        val (start, cur) = today(now)
        val part = ((now - start - cur * SLOT_MS).toDouble() / SLOT_MS).coerceIn(0.0, 1.0)
        return (0..cur).map { ELEC_W[it] / 2000.0 * if (it == cur) part else 1.0 }
    }

    /** Today's gas per half-hour in kWh: the half-hours that have ended, as a gas meter reports them. */
    private fun gasSlots(now: Long): List<Double> = (0 until today(now).second).map { GAS_KWH[it] }

    fun reading(context: Context): Reading {
        val now = System.currentTimeMillis()
        val (start, cur) = today(now)
        val gas = gasSlots(now)
        // The trailing half-hours that burned gas make the current run.
        val run = gas.asReversed().takeWhile { it > 0 }.size
        val lastGas = gas.indexOfLast { it > 0 }
        return Reading(
            // The half-hour's average, wobbling a little from poll to poll.
            demandWatts = (ELEC_W[cur] * (1 + 0.12 * sin(now / 47_000.0))).roundToInt(),
            todayKwh = elecSlots(now).sum(),
            readAt = Insights.formatTime(now),
            fetchedAt = now,
            gasTodayKwh = gas.sum(),
            gasReadAt = if (lastGas >= 0) Insights.formatTime(start + lastGas * SLOT_MS) else null,
            gasKw = (gas.lastOrNull() ?: 0.0) * 2,
            gasRunMinutes = run * 30,
            gasRunSince = if (run > 0) Insights.formatTime(start + (gas.size - run) * SLOT_MS) else null,
            readAtMs = now,
        )
    }

    fun insights(context: Context): InsightsData {
        val now = System.currentTimeMillis()
        val (start, cur) = today(now)
        val elec = elecSlots(now)
        val gas = gasSlots(now)
        val pence = elec.mapIndexed { i, kwh -> kwh * elecPence(i) }
        // The next half-hour on the other rate, up to a day ahead.
        val next = (cur + 1..cur + 48).first { elecPence(it) != elecPence(cur) }
        val today = LocalDate.now()
        return InsightsData(
            updated = now,
            tariff = "E-2R-SAMPLE-A",
            priceNow = elecPence(cur),
            priceNext = elecPence(next),
            priceNextAt = start + next * SLOT_MS,
            elecCostToday = (pence.sum() + ELEC_STANDING) / 100,
            gasCostToday = (gas.sum() * GAS_P + GAS_STANDING) / 100,
            todaySlots = elec,
            todayGasSlots = gas,
            todaySlotPence = pence,
            elecStanding = ELEC_STANDING,
            gasStanding = GAS_STANDING,
            mpan = "1200000000000",
            mprn = "9000000000",
            // Always-on: the quietest half-hour that has ended.
            baseW = ELEC_W.take(cur).minOrNull(),
            history = (7 downTo 1).map { back ->
                // Each past day is the same home, busier or quieter by up to a fifth.
                val date = today.minusDays(back.toLong())
                val scale = 0.8 + 0.1 * (date.dayOfMonth % 5)
                val e = ELEC_W.map { it / 2000.0 * scale }
                val g = GAS_KWH.map { it * (2 - scale) }
                DayStats(
                    date = date.toString(),
                    elecKwh = e.sum(),
                    gasKwh = g.sum(),
                    elecCost = (e.withIndex().sumOf { (i, kwh) -> kwh * elecPence(i) } + ELEC_STANDING) / 100,
                    gasCost = (g.sum() * GAS_P + GAS_STANDING) / 100,
                    baseW = (ELEC_W.min() * scale).roundToInt(),
                    fetchedAt = now,
                    elecSlots = e,
                    gasSlots = g,
                )
            },
        )
    }
}
