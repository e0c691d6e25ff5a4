/*
 * Converts PriceTime, which holds a start time, an end time and a price in pence per kWh, to and
 * from AppFunctionData under the type name "uk.telvovio.PriceTime". `$CheapestElectricityFactory`
 * uses it for each entry of its cheapestTimes list.
 */
package uk.telvovio

import androidx.appfunctions.AppFunctionData
import androidx.appfunctions.AppFunctionDataSpec
import androidx.appfunctions.internal.AppFunctionSerializableFactory

internal class `$PriceTimeFactory` : AppFunctionSerializableFactory<PriceTime> {
  override fun fromAppFunctionData(appFunctionData: AppFunctionData): PriceTime
      {
    val appFunctionData =
        appFunctionData.getAppFunctionDataWithSpec("uk.telvovio.PriceTime")
    // All three fields are required. Reading data that lacks any of them throws
    // NullPointerException at its !!, and writing sets each one unconditionally.
    return PriceTime(
        startTime = appFunctionData.getStringOrNull("startTime")!!,
        endTime = appFunctionData.getStringOrNull("endTime")!!,
        pencePerKwh = appFunctionData.getDoubleOrNull("pencePerKwh")!!,
    )
  }
  override fun toAppFunctionData(spec: AppFunctionDataSpec?,
      appFunctionSerializable: PriceTime): AppFunctionData {
    val appFunctionDataBuilder =
        spec.getAppFunctionDataBuilder("uk.telvovio.PriceTime")
    appFunctionDataBuilder.setString("startTime",
        appFunctionSerializable.startTime)
    appFunctionDataBuilder.setString("endTime", appFunctionSerializable.endTime)
    appFunctionDataBuilder.setDouble("pencePerKwh",
        appFunctionSerializable.pencePerKwh)
    return appFunctionDataBuilder.build()
  }
}
