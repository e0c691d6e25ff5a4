/*
 * Converts CheapestElectricity to and from AppFunctionData under the type name
 * "uk.telvovio.CheapestElectricity". Each entry of cheapestTimes is handed to a
 * `$PriceTimeFactory` in both directions. Both methods use the same four keys, so renaming a key
 * means changing it in both places.
 */
package uk.telvovio

import androidx.appfunctions.AppFunctionData
import androidx.appfunctions.AppFunctionDataSpec
import androidx.appfunctions.internal.AppFunctionSerializableFactory

internal class `$CheapestElectricityFactory` :
  AppFunctionSerializableFactory<CheapestElectricity> {
  override fun fromAppFunctionData(appFunctionData: AppFunctionData):
      CheapestElectricity {
    val appFunctionData = appFunctionData.getAppFunctionDataWithSpec(
        "uk.telvovio.CheapestElectricity")
    val cheapestElectricityFactory = `$PriceTimeFactory`()
    // cheapestTimes and summary are asserted with !!, so data missing either key throws
    // NullPointerException, while the two prices may come back null. An empty cheapestTimes list
    // yields an empty list.
    return CheapestElectricity(
        priceNowPencePerKwh =
            appFunctionData.getDoubleOrNull("priceNowPencePerKwh"),
        cheapestPencePerKwh =
            appFunctionData.getDoubleOrNull("cheapestPencePerKwh"),
        cheapestTimes =
            appFunctionData.getAppFunctionDataList("cheapestTimes")!!
                .map {
                  cheapestElectricityFactory.fromAppFunctionData(it)
                  },
        summary = appFunctionData.getStringOrNull("summary")!!,
    )
  }
  override fun toAppFunctionData(spec: AppFunctionDataSpec?,
      appFunctionSerializable: CheapestElectricity): AppFunctionData {
    val cheapestElectricityFactory = `$PriceTimeFactory`()
    val appFunctionDataBuilder =
        spec.getAppFunctionDataBuilder("uk.telvovio.CheapestElectricity")
    // A null price is skipped, so its key is left out rather than stored with a placeholder.
    if (appFunctionSerializable.priceNowPencePerKwh != null) {
      appFunctionDataBuilder.setDouble("priceNowPencePerKwh",
          appFunctionSerializable.priceNowPencePerKwh)
    }
    if (appFunctionSerializable.cheapestPencePerKwh != null) {
      appFunctionDataBuilder.setDouble("cheapestPencePerKwh",
          appFunctionSerializable.cheapestPencePerKwh)
    }
    appFunctionDataBuilder.setAppFunctionDataList("cheapestTimes",
        appFunctionSerializable.cheapestTimes
        .map {
          // Each entry gets the nested cheapestTimes spec, looked up by the canonical name of the
          // entry's runtime class. A class without a canonical name, such as an anonymous or local
          // class, throws IllegalStateException. When spec is null, null is passed on to the
          // PriceTime factory.
          cheapestElectricityFactory.toAppFunctionData(
              spec?.getPropertyObjectSpec("cheapestTimes",
                  it.javaClass.canonicalName ?: throw
                  IllegalStateException("Required value was null."),), it,)
          },)
    appFunctionDataBuilder.setString("summary", appFunctionSerializable.summary)
    return appFunctionDataBuilder.build()
  }
}
