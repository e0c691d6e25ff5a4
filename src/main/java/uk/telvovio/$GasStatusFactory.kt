/*
 * Converts GasStatus, which holds on/off state, running time, power and energy figures and a
 * summary, to and from AppFunctionData under the type name "uk.telvovio.GasStatus". Reading and
 * writing use the same seven keys, so a key renamed in one method must also be renamed in the
 * other.
 */
package uk.telvovio

import androidx.appfunctions.AppFunctionData
import androidx.appfunctions.AppFunctionDataSpec
import androidx.appfunctions.internal.AppFunctionSerializableFactory

internal class `$GasStatusFactory` :
  AppFunctionSerializableFactory<GasStatus> {
  override fun fromAppFunctionData(appFunctionData: AppFunctionData):
      GasStatus {
    val appFunctionData = appFunctionData.getAppFunctionDataWithSpec(
        "uk.telvovio.GasStatus")
    // isOn, runningMinutes and summary must be present, or their !! throws NullPointerException.
    // runningSince, latestKw, todayKwh and readingTime may be null.
    return GasStatus(
        isOn = appFunctionData.getBooleanOrNull("isOn")!!,
        runningMinutes = appFunctionData.getIntOrNull("runningMinutes")!!,
        runningSince = appFunctionData.getStringOrNull("runningSince"),
        latestKw = appFunctionData.getDoubleOrNull("latestKw"),
        todayKwh = appFunctionData.getDoubleOrNull("todayKwh"),
        readingTime = appFunctionData.getStringOrNull("readingTime"),
        summary = appFunctionData.getStringOrNull("summary")!!,
    )
  }
  override fun toAppFunctionData(spec: AppFunctionDataSpec?,
      appFunctionSerializable: GasStatus): AppFunctionData {
    val appFunctionDataBuilder =
        spec.getAppFunctionDataBuilder("uk.telvovio.GasStatus")
    // The required isOn, runningMinutes and summary are always written, matching the fields the
    // reader asserts.
    appFunctionDataBuilder.setBoolean("isOn", appFunctionSerializable.isOn)
    appFunctionDataBuilder.setInt("runningMinutes",
        appFunctionSerializable.runningMinutes)
    // Optional fields are set only when non-null. For example, a GasStatus with null runningSince
    // yields data with no runningSince key.
    if (appFunctionSerializable.runningSince != null) {
      appFunctionDataBuilder.setString("runningSince",
          appFunctionSerializable.runningSince)
    }
    if (appFunctionSerializable.latestKw != null) {
      appFunctionDataBuilder.setDouble("latestKw",
          appFunctionSerializable.latestKw)
    }
    if (appFunctionSerializable.todayKwh != null) {
      appFunctionDataBuilder.setDouble("todayKwh",
          appFunctionSerializable.todayKwh)
    }
    if (appFunctionSerializable.readingTime != null) {
      appFunctionDataBuilder.setString("readingTime",
          appFunctionSerializable.readingTime)
    }
    appFunctionDataBuilder.setString("summary", appFunctionSerializable.summary)
    return appFunctionDataBuilder.build()
  }
}
