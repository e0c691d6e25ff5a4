/*
 * Converts EnergyUsage, which holds electricity and gas readings, costs and a summary, to and from
 * AppFunctionData under the type name "uk.telvovio.EnergyUsage". Reading wraps the incoming data
 * with that type's spec and then pulls each field by its key. Writing fills a builder obtained for
 * the same type name and then builds it. A key renamed in one method must also be renamed in the
 * other.
 */
package uk.telvovio

import androidx.appfunctions.AppFunctionData
import androidx.appfunctions.AppFunctionDataSpec
import androidx.appfunctions.internal.AppFunctionSerializableFactory

internal class `$EnergyUsageFactory` :
  AppFunctionSerializableFactory<EnergyUsage> {
  override fun fromAppFunctionData(appFunctionData: AppFunctionData):
      EnergyUsage {
    val appFunctionData = appFunctionData.getAppFunctionDataWithSpec(
        "uk.telvovio.EnergyUsage")
    // electricityTodayKwh, gasIsOn, readingTime and summary are asserted with !!, so data missing
    // any of them throws NullPointerException. electricityWatts, both costs, gasTodayKwh and
    // priceNowPencePerKwh may be null.
    return EnergyUsage(
        electricityWatts =
            appFunctionData.getIntOrNull("electricityWatts"),
        electricityTodayKwh =
            appFunctionData.getDoubleOrNull("electricityTodayKwh")!!,
        electricityCostTodayPounds =
            appFunctionData.getDoubleOrNull("electricityCostTodayPounds"),
        gasTodayKwh = appFunctionData.getDoubleOrNull("gasTodayKwh"),
        gasCostTodayPounds =
            appFunctionData.getDoubleOrNull("gasCostTodayPounds"),
        gasIsOn = appFunctionData.getBooleanOrNull("gasIsOn")!!,
        priceNowPencePerKwh =
            appFunctionData.getDoubleOrNull("priceNowPencePerKwh"),
        readingTime = appFunctionData.getStringOrNull("readingTime")!!,
        summary = appFunctionData.getStringOrNull("summary")!!,
    )
  }
  override fun toAppFunctionData(spec: AppFunctionDataSpec?,
      appFunctionSerializable: EnergyUsage): AppFunctionData {
    val appFunctionDataBuilder =
        spec.getAppFunctionDataBuilder("uk.telvovio.EnergyUsage")
    // Each nullable field is written only when it is set. For example, a value with null
    // gasTodayKwh and gasCostTodayPounds produces data that has neither key.
    if (appFunctionSerializable.electricityWatts != null) {
      appFunctionDataBuilder.setInt("electricityWatts",
          appFunctionSerializable.electricityWatts)
    }
    // The four non-null fields are written unconditionally, and they are the same fields that
    // fromAppFunctionData asserts with !!.
    appFunctionDataBuilder.setDouble("electricityTodayKwh",
        appFunctionSerializable.electricityTodayKwh)
    if (appFunctionSerializable.electricityCostTodayPounds != null) {
      appFunctionDataBuilder.setDouble("electricityCostTodayPounds",
          appFunctionSerializable.electricityCostTodayPounds)
    }
    if (appFunctionSerializable.gasTodayKwh != null) {
      appFunctionDataBuilder.setDouble("gasTodayKwh",
          appFunctionSerializable.gasTodayKwh)
    }
    if (appFunctionSerializable.gasCostTodayPounds != null) {
      appFunctionDataBuilder.setDouble("gasCostTodayPounds",
          appFunctionSerializable.gasCostTodayPounds)
    }
    appFunctionDataBuilder.setBoolean("gasIsOn",
        appFunctionSerializable.gasIsOn)
    if (appFunctionSerializable.priceNowPencePerKwh != null) {
      appFunctionDataBuilder.setDouble("priceNowPencePerKwh",
          appFunctionSerializable.priceNowPencePerKwh)
    }
    appFunctionDataBuilder.setString("readingTime",
        appFunctionSerializable.readingTime)
    appFunctionDataBuilder.setString("summary", appFunctionSerializable.summary)
    return appFunctionDataBuilder.build()
  }
}
