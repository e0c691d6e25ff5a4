/*
 * Asks the app the assistant's three questions through AssistantHost and prints the answers as the
 * assistant would receive them. Not a test (surefire's patterns skip it); run it with
 *   mvn -B -q -o test -Dtest=AssistantExample -Dsurefire.failIfNoSpecifiedTests=false
 * The reading and insights come from the stand-in server (stubs/home.json), fetched and saved as
 * the app does, so the figures follow the time of day.
 */
package uk.telvovio.host

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.telvovio.Insights
import uk.telvovio.Prefs
import uk.telvovio.StandIn

@RunWith(RobolectricTestRunner::class)
class AssistantExample {
    @Test
    fun askTheThreeQuestions() {
        val app = RuntimeEnvironment.getApplication()
        StandIn().use {
            Prefs(app).apiKey = StandIn.home().getString("apiKey")
            Insights(app).refresh()
            val host = AssistantHost(app)
            for (id in listOf(AssistantHost.LIVE_ENERGY_USAGE, AssistantHost.GAS_STATUS, AssistantHost.CHEAPEST_ELECTRICITY)) {
                println("$id\n  ${host.call(id)}")
            }
        }
    }
}
