package uk.telvovio

import android.content.Context

/** Sample data for dev mode. */
object DevData {
    fun reading(context: Context): Reading = TODO("dev mode's sample reading")

    fun insights(context: Context): InsightsData = TODO("dev mode's sample insights")
}
