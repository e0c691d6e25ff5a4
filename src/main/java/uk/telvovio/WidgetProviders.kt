/*
 * Five AppWidgetProvider subclasses, one per widget kind, with the same body: each passes the
 * system's update to Widgets.onUpdate along with itself. The manager and ids the system supplies
 * are not passed on, so which placed widgets get redrawn is settled inside Widgets.
 */
package uk.telvovio

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** The five home-screen widgets. Each hands its update to [Widgets], which draws all of them. */
class OctopusWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = Widgets.onUpdate(context, this)
}

class DialWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = Widgets.onUpdate(context, this)
}

class EnergyWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = Widgets.onUpdate(context, this)
}

class CostWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = Widgets.onUpdate(context, this)
}

class ChartWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = Widgets.onUpdate(context, this)
}
