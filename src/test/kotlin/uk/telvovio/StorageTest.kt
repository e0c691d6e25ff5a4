/*
 * Exercises what Prefs keeps between runs through AlertLog, Accounts and InsightsData. Each test
 * writes with the app's own helpers and reads back what a fresh load gives, including the
 * fallbacks for unreadable or blank input.
 */
package uk.telvovio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What the app keeps between runs: the alert history, the accounts and the insights snapshot. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)

    @Test
    fun alertLogKeepsTheEightNewestNewestFirst() {
        // Nine alerts with ids 1 to 9 go in; only the newest eight remain, so id 1 is dropped and
        // id 9 comes first.
        for (i in 1..9) AlertLog.add(app, i, "Alert $i", "text $i")
        val log = AlertLog.load(app)
        assertEquals((9 downTo 2).toList(), log.map { it.id })
        assertEquals("Alert 9", log.first().title)

        // A log stored as broken JSON loads as an empty list rather than failing.
        prefs.setStr("alertLog", "{not json")
        assertEquals(emptyList<AlertLog.Entry>(), AlertLog.load(app))
    }

    @Test
    fun accountsKeepTheirStorageApartOnceASecondAppears() {
        prefs.foundAccount = "A-1"
        Accounts.setList(prefs, listOf(OctopusAccount("A-1", "AB1 2CD")))
        // With one account the key is used unchanged. Once there is a second account, B-2 gets "@"
        // and its number added, while A-1, the found account, keeps the plain key.
        assertEquals("ins_data", Accounts.storageKey(prefs, "ins_data"))

        Accounts.setList(prefs, listOf(OctopusAccount("A-1", "AB1 2CD"), OctopusAccount("B-2", null)))
        prefs.deviceId = "dev-a"
        Accounts.switchTo(app, "B-2")
        assertEquals("ins_data@B-2", Accounts.storageKey(prefs, "ins_data"))
        assertNull("switching forgets the old meter", prefs.deviceId)

        // Choosing the account already explicitly chosen clears nothing.
        prefs.deviceId = "dev-b"
        // Switching to the account already chosen leaves the meter id alone, while a switch to a
        // different account clears it.
        Accounts.switchTo(app, "B-2")
        assertEquals("dev-b", prefs.deviceId)

        Accounts.switchTo(app, "A-1")
        assertEquals("ins_data", Accounts.storageKey(prefs, "ins_data"))
        assertNull(prefs.deviceId)
    }

    @Test
    fun nicknamesAreTrimmedAndABlankOneClears() {
        Accounts.setNickname(prefs, "A-1", "  Holiday cottage by the sea  ")
        // The nickname is trimmed, then cut to 20 characters.
        assertEquals("Holiday cottage by t", Accounts.label(prefs, "A-1"))
        Accounts.setNickname(prefs, "A-1", "  ")
        // A blank nickname removes the name, so the label falls back to the account number.
        assertEquals("A-1", Accounts.label(prefs, "A-1"))
    }

    @Test
    fun insightsSurviveJsonWithNullSlotPricesInPlace() {
        // todaySlotPence has a null in the middle, and it must come back in the same place.
        val d = InsightsData(
            updated = 1_700_000_000_000L, tariff = "E-1R-AGILE", priceNow = 24.5, priceNext = 7.2,
            priceNextAt = 1_700_000_900_000L, elecCostToday = 1.23, todaySlots = listOf(0.2, 0.0, 0.4),
            todaySlotPence = listOf(4.9, null, 9.8), elecStanding = 53.2, baseW = 180,
            history = listOf(DayStats("2023-11-13", 7.5, gasKwh = 12.0, elecCost = 2.1, baseW = 150,
                fetchedAt = 5L, elecSlots = listOf(0.125, 0.25))),
        )
        assertEquals(d, InsightsData.fromJson(d.toJson()))
        // Unparseable text gives null.
        assertNull(InsightsData.fromJson("not json"))
    }
}
