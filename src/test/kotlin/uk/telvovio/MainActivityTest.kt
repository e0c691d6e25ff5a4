package uk.telvovio

import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The starting screen: the key, the theme, the choice of account, the alert settings and what a poll shows. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : LiveServiceHarness() {
    /** The screen, open and told of each poll; the harness goes on counting them. */
    private fun open(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The !! requires that the activity's setup left a listener on LiveService; the wrapper
        // calls the screen's handler first and counts the poll after it.
        val screen = LiveService.listener!!
        LiveService.listener = { screen(it); polls++ }
        return main
    }

    private fun MainActivity.click(id: Int, times: Int = 1) = repeat(times) { findViewById<View>(id).performClick() }
    private fun MainActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.read(id: Int) = findViewById<TextView>(id).text.toString()
    /** Types [text] into [field], saves, and waits for the poll that the save starts. */
    private fun MainActivity.saveAndPoll(field: Int, text: String?) {
        findViewById<EditText>(field).setText(text)
        click(R.id.save)
        // The count is read before the recorded start is run, so a poll that ends quickly still
        // counts as newer and awaitPoll does not wait for a second one.
        val before = polls
        command(shadowOf(app).nextStartedService)
        awaitPoll(before)
        idle()
    }
    /**
     * Clicks row [item] of the latest alert dialog, which is how the settings rows' list choices
     * are made.
     */
    private fun pick(item: Int) = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)

    @Test
    fun savingAKeyStartsTheLiveServiceAndAnEmptySaveIsRefused() {
        // Built without open(), so no polls are counted here.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.save).performClick()
        assertEquals(app.getString(R.string.key_required), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)

        // What an earlier key found is forgotten when the key changes.
        Accounts.setList(prefs, listOf(OctopusAccount("A-1", null), OctopusAccount("B-2", null)))
        prefs.deviceId = "old-meter"
        prefs.token = "old-token"
        // The surrounding spaces are trimmed before storing, and a new key clears the saved
        // accounts, meter id and token.
        main.findViewById<EditText>(R.id.apiKey).setText(" sk_new ")
        main.findViewById<View>(R.id.save).performClick()
        assertEquals("sk_new", prefs.apiKey)
        assertEquals(emptyList<OctopusAccount>(), Accounts.list(prefs))
        assertNull(prefs.deviceId)
        assertNull(prefs.token)
        // nextStartedService takes the oldest recorded intent, and the refused save recorded none,
        // so this is the save's start.
        val started = shadowOf(app).nextStartedService
        assertEquals(LiveService::class.java.name, started.component?.className)
        assertEquals(LiveService.ACTION_START, started.action)
        assertEquals(app.getString(R.string.saved_started), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theDarkChoiceGivesNightResources() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val before = screen.get()
        // Choosing dark recreates the activity; idling the main looper lets that happen, and get()
        // then returns the new instance.
        before.findViewById<View>(R.id.themeDark).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dark = screen.get()
        assertNotSame("the screen is made again", before, dark)
        assertEquals(ThemeMode.DARK, prefs.theme)
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
            dark.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        assertEquals(0xFF121016.toInt(), dark.getColor(R.color.app_bg))
        assertTrue(dark.findViewById<RadioButton>(R.id.themeDark).isChecked)
    }

    @Test
    fun choosingAnAccountSwitchesAndRefreshesAndALongPressNamesIt() {
        prefs.apiKey = "sk_test"
        Accounts.setList(prefs, listOf(OctopusAccount("A-1", null), OctopusAccount("B-2", null)))
        Accounts.setNickname(prefs, "B-2", "Cottage")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // Two accounts and no choice made yet: the screen asks at once, by label.
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        // Item 1 is B-2, listed by its nickname instead of its number.
        assertEquals("Cottage", ask.listView.adapter.getItem(1))
        // Picking switches the account, clears the pending choice and asks the service for a
        // refresh rather than a start.
        shadowOf(ask).clickOnItem(1)
        assertEquals("B-2", Accounts.current(prefs))
        assertFalse(Accounts.needsChoice(prefs))
        assertEquals(LiveService.ACTION_REFRESH, shadowOf(app).nextStartedService.action)
        val account = main.findViewById<TextView>(R.id.homeAccount)
        assertEquals(View.VISIBLE, account.visibility)
        assertEquals(app.getString(R.string.account_row, "Cottage"), account.text.toString())

        // A long press opens a dialog whose view is one EditText; its positive button stores the
        // text as B-2's nickname.
        account.performLongClick()
        val name = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(name).view as EditText).setText("Flat")
        name.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Flat", Accounts.label(prefs, "B-2"))
        assertEquals(app.getString(R.string.account_row, "Flat"), account.text.toString())
    }

    @Test
    fun eachAlertsStepperAndTheIntervalAreStoredWithinBoundsAndTheNextPollUsesThem() {
        val main = open()
        // One click is one step: up for the gas run minutes, down for the kW limit, twice down for
        // the high minutes and up for the summary hour.
        main.click(R.id.gasRunPlus)
        main.click(R.id.highKwMinus)
        main.click(R.id.highMinMinus, 2)
        main.click(R.id.summaryPlus)
        assertFalse(main.shows(R.id.cheapOptions))
        // The cheap price stepper stays hidden until its switch is on.
        main.click(R.id.swCheap)
        assertTrue(main.shows(R.id.cheapOptions))
        main.click(R.id.cheapMinus)
        assertEquals(listOf(120, 2.5f, 5, 9.0, 9),
            listOf(prefs.gasAlertMinutes, prefs.highKw, prefs.highMinutes, prefs.cheapPence, prefs.summaryHour))
        // 5 minutes is the least: the second step down held there.
        assertEquals("5 min", main.read(R.id.highMinValue))
        main.click(R.id.setCadenceRow)
        pick(0)
        assertEquals(10L, prefs.intervalSeconds)
        assertEquals("10 s", main.read(R.id.setCadence))

        // 3 kW for the last 6 minutes: over the new limit for longer than the new minutes.
        relay { flat(1500, 0) }
        // Backdating the stored start of the high spell lets a single poll pass the new 5-minute
        // limit.
        prefs.setLong(LiveService.K_HIGH_SINCE, System.currentTimeMillis() - 6 * 60_000)
        poll(LiveService.ACTION_START)
        assertEquals("Electricity above 2.5 kW for 6 min", title(note(LiveService.HIGH_NOTIF_ID)))
    }

    @Test
    fun afterSavingACorrectedRelayThePollsAlertAndMetersShowAtOnce() {
        // A key that got nowhere: its error shows, and insights hold off for a minute.
        prefs.apiKey = "sk_wrong"
        // This refresh fails on the wrong key, so the screen opens with its error shown and no
        // tariff row.
        Insights(app).refresh()
        val main = open()
        assertTrue(main.shows(R.id.homeError))
        assertFalse(main.shows(R.id.setTariffRow))

        relay { flat(2000, 0) }
        // The relay address is cleared and typed back in, so the save itself brings the relay in.
        val url = prefs.relayUrl
        prefs.relayUrl = null
        // With zero minutes, the first poll above the limit raises the alert at once. 2000 Wh per
        // slot is 4 kW, which is above the 3 kW limit in the text.
        prefs.highMinutes = 0
        main.saveAndPoll(R.id.relayUrl, url)
        assertTrue(main.read(R.id.alertsRecent).contains("Electricity above 3 kW for 0 min: Since"))
        assertEquals(listOf("E-2R-VAR-24-04-01-A", "1200012345670", "7654321098", "53.35p/day electricity · 31.65p/day gas"),
            listOf(R.id.setTariff, R.id.setMpan, R.id.setMprn, R.id.setStanding).map { main.read(it) })
        assertFalse(main.shows(R.id.homeError))
    }

    @Test
    fun aPollThatFindsSeveralAccountsAsksTheOpenScreenOnceAndLeavingKeepsTheFirst() {
        // Copies the first account under the number B-2, so the data lists two accounts with the
        // same meters.
        relay {
            val accounts = getJSONArray("accounts")
            accounts.put(org.json.JSONObject(accounts.getJSONObject(0).toString()).put("number", "B-2"))
        }
        prefs.relayUrl = null
        prefs.apiKey = StandIn.home().getString("apiKey")
        open()
        poll(LiveService.ACTION_START)
        // The second poll still finds two accounts, yet only one chooser is shown.
        poll()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.account_choose_first), shadowOf(ask).title)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        // Cancelling keeps the first account and clears the need to choose.
        ask.cancel()
        idle()
        assertFalse(Accounts.needsChoice(prefs))
        assertEquals("A-5C1E7B2D", Accounts.current(prefs))
        poll()
        // A later poll opens no new chooser: the latest dialog is still the cancelled one.
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun savingAnotherHomesKeyShowsThatHomesMetersAndPrice() {
        relay()
        prefs.relayUrl = null
        val main = open()
        main.saveAndPoll(R.id.apiKey, StandIn.home().getString("apiKey"))
        assertEquals("1200012345670", main.read(R.id.setMpan))

        // The other home: its own key, account, meters and older tariffs, on its own stand-in.
        relay {
            put("apiKey", "sk_live_other_home")
            // The key, account and meter numbers all differ, so any value left over from the first
            // home would fail the checks below.
            val account = getJSONArray("accounts").getJSONObject(0).put("number", "A-0THER0001")
            val elec = account.getJSONArray("electricity").getJSONObject(1).put("mpan", "1300098765432")
            val gas = account.getJSONObject("gas").put("mprn", "1122334455")
            // Dropping each meter's second agreement and leaving the first open-ended makes the
            // older tariff current for both fuels.
            for (meter in listOf(elec, gas)) meter.getJSONArray("agreements").apply { remove(1) }.getJSONObject(0).put("validTo", null)
        }
        prefs.relayUrl = null
        main.saveAndPoll(R.id.apiKey, "sk_live_other_home")
        assertEquals(listOf("E-1R-VAR-22-11-01-A", "1300098765432", "1122334455", "46.36p/day electricity · 27.22p/day gas"),
            listOf(R.id.setTariff, R.id.setMpan, R.id.setMprn, R.id.setStanding).map { main.read(it) })
        // The stored insights follow the new home too, so the current price comes from the older
        // tariff.
        assertEquals(33.21, Insights(app).load()!!.priceNow!!, 0.001)
    }

    @Test
    fun theDevRowTurnsDevModeOnAndSendsASampleAlertThroughTheService() {
        val main = open()
        // This build has no dev tools, so the row is hidden; it still answers a click.
        assertFalse(main.shows(R.id.setOpenDev))
        main.click(R.id.setOpenDev)
        // The first option turns dev mode on and asks the service to refresh.
        pick(0)
        assertTrue(prefs.devMode)
        assertEquals(LiveService.ACTION_REFRESH, shadowOf(app).nextStartedService.action)
        main.click(R.id.setOpenDev)
        // The third option sends a sample alert as a start intent with kind "high"; command then
        // runs it so the service posts the notification.
        pick(2)
        val sent = shadowOf(app).nextStartedService
        assertEquals("high", sent.getStringExtra("kind"))
        command(sent)
        assertEquals("Electricity above 3 kW for 50 min", title(note(LiveService.HIGH_NOTIF_ID)))
    }
}
