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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The starting screen: the key, the theme and the choice of account. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)

    @Test
    fun savingAKeyStartsTheLiveServiceAndAnEmptySaveIsRefused() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.save).performClick()
        assertEquals(app.getString(R.string.key_required), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)

        // What an earlier key found is forgotten when the key changes.
        Accounts.setList(prefs, listOf(OctopusAccount("A-1", null), OctopusAccount("B-2", null)))
        prefs.deviceId = "old-meter"
        prefs.token = "old-token"
        main.findViewById<EditText>(R.id.apiKey).setText(" sk_new ")
        main.findViewById<View>(R.id.save).performClick()
        assertEquals("sk_new", prefs.apiKey)
        assertEquals(emptyList<OctopusAccount>(), Accounts.list(prefs))
        assertNull(prefs.deviceId)
        assertNull(prefs.token)
        val started = shadowOf(app).nextStartedService
        assertEquals(LiveService::class.java.name, started.component?.className)
        assertEquals(LiveService.ACTION_START, started.action)
        assertEquals(app.getString(R.string.saved_started), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theDarkChoiceGivesNightResources() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val before = screen.get()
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
        assertEquals("Cottage", ask.listView.adapter.getItem(1))
        shadowOf(ask).clickOnItem(1)
        assertEquals("B-2", Accounts.current(prefs))
        assertFalse(Accounts.needsChoice(prefs))
        assertEquals(LiveService.ACTION_REFRESH, shadowOf(app).nextStartedService.action)
        val account = main.findViewById<TextView>(R.id.homeAccount)
        assertEquals(View.VISIBLE, account.visibility)
        assertEquals(app.getString(R.string.account_row, "Cottage"), account.text.toString())

        account.performLongClick()
        val name = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(name).view as EditText).setText("Flat")
        name.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Flat", Accounts.label(prefs, "B-2"))
        assertEquals(app.getString(R.string.account_row, "Flat"), account.text.toString())
    }
}
