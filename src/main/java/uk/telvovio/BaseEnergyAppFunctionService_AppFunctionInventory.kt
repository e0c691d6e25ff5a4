/*
 * Describes to the AppFunctions library three parameterless functions of
 * uk.telvovio.BaseEnergyAppFunctionService and the four object types their results use. For each
 * type, leaf property metadata is built first, then grouped into a properties map and a list of
 * required names, then wrapped in an object type. The four object types are then keyed by fully
 * qualified name in componentsMetadata. Each function's metadata lives in its own nested object
 * whose response points at one of those types by name only, so that name must match a components
 * key exactly. Kotlin runs property initializers top to bottom, so every value must be declared
 * above anything that reads it.
 */
package uk.telvovio

import androidx.appfunctions.internal.AppFunctionInventory
import androidx.appfunctions.metadata.AppFunctionArrayTypeMetadata
import androidx.appfunctions.metadata.AppFunctionBooleanTypeMetadata
import androidx.appfunctions.metadata.AppFunctionComponentsMetadata
import androidx.appfunctions.metadata.AppFunctionDataTypeMetadata
import androidx.appfunctions.metadata.AppFunctionDoubleTypeMetadata
import androidx.appfunctions.metadata.AppFunctionIntTypeMetadata
import androidx.appfunctions.metadata.AppFunctionObjectTypeMetadata
import androidx.appfunctions.metadata.AppFunctionParameterMetadata
import androidx.appfunctions.metadata.AppFunctionReferenceTypeMetadata
import androidx.appfunctions.metadata.AppFunctionResponseMetadata
import androidx.appfunctions.metadata.AppFunctionSchemaMetadata
import androidx.appfunctions.metadata.AppFunctionStringTypeMetadata
import androidx.appfunctions.metadata.CompileTimeAppFunctionMetadata

/**
 * Implements AppFunctionInventory through two public values: functionIdToMetadataMap for looking
 * up a function by id, and componentsMetadata for resolving the type names those functions refer
 * to. Everything else is private scaffolding that feeds those two.
 */
class `$BaseEnergyAppFunctionService_AppFunctionInventory` : AppFunctionInventory {
    /**
     * Each key has the form "<service class>#<method>", e.g.
     * "uk.telvovio.BaseEnergyAppFunctionService#getGasStatus", and must equal the id inside the
     * metadata it maps to. Building this map is the first access to the nested objects, which is
     * what initializes them.
     */
    override val functionIdToMetadataMap: Map<String, CompileTimeAppFunctionMetadata> =
        mapOf(
            "uk.telvovio.BaseEnergyAppFunctionService#getLiveEnergyUsage" to
                UkTelvovioBaseEnergyAppFunctionServiceGetLiveEnergyUsageMetadataObject
                    .APP_FUNCTION_METADATA,
            "uk.telvovio.BaseEnergyAppFunctionService#getGasStatus" to
                UkTelvovioBaseEnergyAppFunctionServiceGetGasStatusMetadataObject
                    .APP_FUNCTION_METADATA,
            "uk.telvovio.BaseEnergyAppFunctionService#getCheapestElectricityTimes" to
                UkTelvovioBaseEnergyAppFunctionServiceGetCheapestElectricityTimesMetadataObject
                    .APP_FUNCTION_METADATA,
        )

    /**
     * Nullable, yet still listed in the required names below. Here isNullable and required are set
     * independently of each other.
     */
    private val
        uk_telvovio_CheapestElectricity_objectDataTypePropertiesMap_cheapestPencePerKwh =
    AppFunctionDoubleTypeMetadata(
         isNullable = true,
         description = "Lowest price in the next 24 hours, in pence per kWh.",
    )

    /**
     * Item type of cheapestTimes. It refers to PriceTime by name instead of holding that object
     * type, so this string must stay equal to the "uk.telvovio.PriceTime" key in
     * componentsMetadataDataTypesMap. Each item is declared non-null.
     */
    private val
        uk_telvovio_CheapestElectricity_objectDataTypePropertiesMap_cheapestTimes_referenceItemType =
    AppFunctionReferenceTypeMetadata(
         fqdn = "uk.telvovio.PriceTime",
         isNullable = false,
         description = "",
    )

    /**
     * The array itself is non-null. The limit of four periods appears only in the description
     * text; nothing in this metadata expresses it.
     */
    private val
        uk_telvovio_CheapestElectricity_objectDataTypePropertiesMap_cheapestTimes =
    AppFunctionArrayTypeMetadata(
         itemType = uk_telvovio_CheapestElectricity_objectDataTypePropertiesMap_cheapestTimes_referenceItemType,
         isNullable = false,
         description = "When that lowest price applies (up to four periods).",
    )

    private val
        uk_telvovio_CheapestElectricity_objectDataTypePropertiesMap_priceNowPencePerKwh =
    AppFunctionDoubleTypeMetadata(
         isNullable = true,
         description = "Current electricity price in pence per kWh.",
    )

    /**
     * Non-null, so every CheapestElectricity value carries a summary string. The three trailing
     * positional nulls are passed as written.
     */
    private val
        uk_telvovio_CheapestElectricity_objectDataTypePropertiesMap_summary =
    AppFunctionStringTypeMetadata(
         isNullable = false,
         description = "A one-sentence summary to read out to the user.",
         null,
         null,
         null,
    )

    /**
     * Keys are the CheapestElectricity property names. Each value is one of the four leaf values
     * above, which must already be initialized when this line runs, or the map would hold nulls.
     */
    private val
        uk_telvovio_CheapestElectricity_objectDataTypePropertiesMap:
        Map<String, AppFunctionDataTypeMetadata> =
            mapOf(
                "cheapestPencePerKwh" to
                uk_telvovio_CheapestElectricity_objectDataTypePropertiesMap_cheapestPencePerKwh,
                "cheapestTimes" to
                uk_telvovio_CheapestElectricity_objectDataTypePropertiesMap_cheapestTimes,
                "priceNowPencePerKwh" to
                uk_telvovio_CheapestElectricity_objectDataTypePropertiesMap_priceNowPencePerKwh,
                "summary" to
                uk_telvovio_CheapestElectricity_objectDataTypePropertiesMap_summary,
            )

    /**
     * Names all four properties, so none of them may be left out. Every entry must also be a key
     * of the properties map. The order here differs from the map's order and is kept as written.
     */
    private val uk_telvovio_CheapestElectricity_objectDataTypeRequiredPropertiesList:
        List<String> =
            listOf(
                "priceNowPencePerKwh",
                "cheapestPencePerKwh",
                "cheapestTimes",
                "summary",
            )

    /**
     * isNullable is true on this definition, while the response reference pointing to it declares
     * false. The two flags sit on separate metadata objects.
     */
    private val uk_telvovio_CheapestElectricity_objectDataType =
    AppFunctionObjectTypeMetadata(
         properties =
            uk_telvovio_CheapestElectricity_objectDataTypePropertiesMap,
         required = uk_telvovio_CheapestElectricity_objectDataTypeRequiredPropertiesList,
         fqdn = "uk.telvovio.CheapestElectricity",
         isNullable = true,
         description = "The cheapest upcoming electricity.",
    )

    /**
     * Start of the EnergyUsage type, built the same way as CheapestElectricity: nine leaf
     * properties, their map, the required list, then the object type.
     */
    private val
        uk_telvovio_EnergyUsage_objectDataTypePropertiesMap_electricityCostTodayPounds =
    AppFunctionDoubleTypeMetadata(
         isNullable = true,
         description = "Cost of today's electricity so far in pounds, including the standing charge.",
    )

    private val
        uk_telvovio_EnergyUsage_objectDataTypePropertiesMap_electricityTodayKwh =
    AppFunctionDoubleTypeMetadata(
         isNullable = false,
         description = "Electricity used since midnight, in kWh.",
    )

    /**
     * The only Int property of EnergyUsage. Its description ties null to the meter not having
     * reported, matching isNullable = true. defaultValue is passed explicitly as null.
     */
    private val uk_telvovio_EnergyUsage_objectDataTypePropertiesMap_electricityWatts =
    AppFunctionIntTypeMetadata(
         isNullable = true,
         description = "Electricity being used right now, in watts. Null if the meter hasn't reported.",
         defaultValue = null,
    )

    private val
        uk_telvovio_EnergyUsage_objectDataTypePropertiesMap_gasCostTodayPounds =
    AppFunctionDoubleTypeMetadata(
         isNullable = true,
         description = "Cost of today's gas so far in pounds, including the standing charge.",
    )

    /**
     * Non-null, unlike most EnergyUsage numbers, so a Boolean must always be supplied. The
     * threshold it mentions is not defined in this metadata.
     */
    private val uk_telvovio_EnergyUsage_objectDataTypePropertiesMap_gasIsOn =
    AppFunctionBooleanTypeMetadata(
         isNullable = false,
         description = "True if the gas appears to be on (latest half-hour above the threshold).",
    )

    private val uk_telvovio_EnergyUsage_objectDataTypePropertiesMap_gasTodayKwh =
    AppFunctionDoubleTypeMetadata(
         isNullable = true,
         description = "Gas used since midnight, in kWh. Null if there's no smart gas meter.",
    )

    private val
        uk_telvovio_EnergyUsage_objectDataTypePropertiesMap_priceNowPencePerKwh =
    AppFunctionDoubleTypeMetadata(
         isNullable = true,
         description = "Current electricity price in pence per kWh, including VAT.",
    )

    private val uk_telvovio_EnergyUsage_objectDataTypePropertiesMap_readingTime =
    AppFunctionStringTypeMetadata(
         isNullable = false,
         description = "Local time (HH:mm) of the meter reading.",
         null,
         null,
         null,
    )

    private val uk_telvovio_EnergyUsage_objectDataTypePropertiesMap_summary =
    AppFunctionStringTypeMetadata(
         isNullable = false,
         description = "A one-sentence summary to read out to the user.",
         null,
         null,
         null,
    )

    /**
     * Nine entries, one for each leaf value declared above it. The keys are the names callers see,
     * and they must match the required list exactly.
     */
    private val
        uk_telvovio_EnergyUsage_objectDataTypePropertiesMap:
        Map<String, AppFunctionDataTypeMetadata> =
            mapOf(
                "electricityCostTodayPounds" to
                uk_telvovio_EnergyUsage_objectDataTypePropertiesMap_electricityCostTodayPounds,
                "electricityTodayKwh" to
                uk_telvovio_EnergyUsage_objectDataTypePropertiesMap_electricityTodayKwh,
                "electricityWatts" to
                uk_telvovio_EnergyUsage_objectDataTypePropertiesMap_electricityWatts,
                "gasCostTodayPounds" to
                uk_telvovio_EnergyUsage_objectDataTypePropertiesMap_gasCostTodayPounds,
                "gasIsOn" to uk_telvovio_EnergyUsage_objectDataTypePropertiesMap_gasIsOn,
                "gasTodayKwh" to
                uk_telvovio_EnergyUsage_objectDataTypePropertiesMap_gasTodayKwh,
                "priceNowPencePerKwh" to
                uk_telvovio_EnergyUsage_objectDataTypePropertiesMap_priceNowPencePerKwh,
                "readingTime" to uk_telvovio_EnergyUsage_objectDataTypePropertiesMap_readingTime,
                "summary" to uk_telvovio_EnergyUsage_objectDataTypePropertiesMap_summary,
            )

    /**
     * Every one of the nine properties is required, including the five declared nullable:
     * electricityWatts, electricityCostTodayPounds, gasTodayKwh, gasCostTodayPounds and
     * priceNowPencePerKwh.
     */
    private val uk_telvovio_EnergyUsage_objectDataTypeRequiredPropertiesList: List<String> =
        listOf(
            "electricityWatts",
            "electricityTodayKwh",
            "electricityCostTodayPounds",
            "gasTodayKwh",
            "gasCostTodayPounds",
            "gasIsOn",
            "priceNowPencePerKwh",
            "readingTime",
            "summary",
        )

    /**
     * Registered under "uk.telvovio.EnergyUsage" in componentsMetadataDataTypesMap and referenced
     * by the getLiveEnergyUsage response. All three strings must stay identical.
     */
    private val uk_telvovio_EnergyUsage_objectDataType =
    AppFunctionObjectTypeMetadata(
         properties = uk_telvovio_EnergyUsage_objectDataTypePropertiesMap,
         required = uk_telvovio_EnergyUsage_objectDataTypeRequiredPropertiesList,
         fqdn = "uk.telvovio.EnergyUsage",
         isNullable = true,
         description = "The home's latest energy reading.",
    )

    /**
     * Start of the GasStatus type: seven leaf properties, then the map, the required list and the
     * object type.
     */
    private val uk_telvovio_GasStatus_objectDataTypePropertiesMap_isOn =
    AppFunctionBooleanTypeMetadata(
         isNullable = false,
         description = "True if the gas appears to be on.",
    )

    private val uk_telvovio_GasStatus_objectDataTypePropertiesMap_latestKw =
    AppFunctionDoubleTypeMetadata(
         isNullable = true,
         description = "Average gas power over the latest half-hour, in kW.",
    )

    private val uk_telvovio_GasStatus_objectDataTypePropertiesMap_readingTime =
    AppFunctionStringTypeMetadata(
         isNullable = true,
         description = "Local time (HH:mm) of the latest half-hourly gas reading.",
         null,
         null,
         null,
    )

    /**
     * Non-null Int. Its description gives 0 as the off value instead of null, while runningSince
     * below uses null for the same case.
     */
    private val uk_telvovio_GasStatus_objectDataTypePropertiesMap_runningMinutes =
    AppFunctionIntTypeMetadata(
         isNullable = false,
         description = "How long it has been on, in minutes (0 when off).",
         defaultValue = null,
    )

    /**
     * Nullable, since it has a value only while the gas is on.
     */
    private val uk_telvovio_GasStatus_objectDataTypePropertiesMap_runningSince =
    AppFunctionStringTypeMetadata(
         isNullable = true,
         description = "Local time (HH:mm) the current run started, if on.",
         null,
         null,
         null,
    )

    private val uk_telvovio_GasStatus_objectDataTypePropertiesMap_summary =
    AppFunctionStringTypeMetadata(
         isNullable = false,
         description = "A one-sentence summary to read out to the user.",
         null,
         null,
         null,
    )

    private val uk_telvovio_GasStatus_objectDataTypePropertiesMap_todayKwh =
    AppFunctionDoubleTypeMetadata(
         isNullable = true,
         description = "Gas used since midnight, in kWh.",
    )

    private val
        uk_telvovio_GasStatus_objectDataTypePropertiesMap:
        Map<String, AppFunctionDataTypeMetadata> =
            mapOf(
                "isOn" to uk_telvovio_GasStatus_objectDataTypePropertiesMap_isOn,
                "latestKw" to uk_telvovio_GasStatus_objectDataTypePropertiesMap_latestKw,
                "readingTime" to uk_telvovio_GasStatus_objectDataTypePropertiesMap_readingTime,
                "runningMinutes" to
                uk_telvovio_GasStatus_objectDataTypePropertiesMap_runningMinutes,
                "runningSince" to uk_telvovio_GasStatus_objectDataTypePropertiesMap_runningSince,
                "summary" to uk_telvovio_GasStatus_objectDataTypePropertiesMap_summary,
                "todayKwh" to uk_telvovio_GasStatus_objectDataTypePropertiesMap_todayKwh,
            )

    /**
     * All seven properties are required, including the four nullable ones: runningSince, latestKw,
     * todayKwh and readingTime.
     */
    private val uk_telvovio_GasStatus_objectDataTypeRequiredPropertiesList: List<String> =
        listOf(
            "isOn",
            "runningMinutes",
            "runningSince",
            "latestKw",
            "todayKwh",
            "readingTime",
            "summary",
        )

    /**
     * Referenced by name from the getGasStatus response. The fqdn here must match both that
     * reference and the components key.
     */
    private val uk_telvovio_GasStatus_objectDataType =
    AppFunctionObjectTypeMetadata(
         properties = uk_telvovio_GasStatus_objectDataTypePropertiesMap,
         required = uk_telvovio_GasStatus_objectDataTypeRequiredPropertiesList,
         fqdn = "uk.telvovio.GasStatus",
         isNullable = true,
         description = "Whether the gas is on.",
    )

    /**
     * Start of PriceTime, the item type of the cheapestTimes array. All three of its properties
     * are non-null.
     */
    private val uk_telvovio_PriceTime_objectDataTypePropertiesMap_endTime =
    AppFunctionStringTypeMetadata(
         isNullable = false,
         description = "Local end time (HH:mm).",
         null,
         null,
         null,
    )

    private val uk_telvovio_PriceTime_objectDataTypePropertiesMap_pencePerKwh =
    AppFunctionDoubleTypeMetadata(
         isNullable = false,
         description = "Price in pence per kWh, including VAT.",
    )

    private val uk_telvovio_PriceTime_objectDataTypePropertiesMap_startTime =
    AppFunctionStringTypeMetadata(
         isNullable = false,
         description = "Local start time (HH:mm).",
         null,
         null,
         null,
    )

    private val
        uk_telvovio_PriceTime_objectDataTypePropertiesMap:
        Map<String, AppFunctionDataTypeMetadata> =
            mapOf(
                "endTime" to uk_telvovio_PriceTime_objectDataTypePropertiesMap_endTime,
                "pencePerKwh" to uk_telvovio_PriceTime_objectDataTypePropertiesMap_pencePerKwh,
                "startTime" to uk_telvovio_PriceTime_objectDataTypePropertiesMap_startTime,
            )

    /**
     * Lists every property of PriceTime, so each price period carries a start, an end and a price.
     */
    private val uk_telvovio_PriceTime_objectDataTypeRequiredPropertiesList: List<String> =
        listOf(
            "startTime",
            "endTime",
            "pencePerKwh",
        )

    /**
     * No function response points at PriceTime directly. It is reached only through the
     * cheapestTimes item reference, but it still needs its own components entry for that reference
     * to resolve.
     */
    private val uk_telvovio_PriceTime_objectDataType =
    AppFunctionObjectTypeMetadata(
         properties = uk_telvovio_PriceTime_objectDataTypePropertiesMap,
         required = uk_telvovio_PriceTime_objectDataTypeRequiredPropertiesList,
         fqdn = "uk.telvovio.PriceTime",
         isNullable = true,
         description = "A period at one electricity price.",
    )

    /**
     * One entry for every type name referenced in this class: PriceTime from the cheapestTimes
     * items, and the other three from function responses. Each key repeats the fqdn its object
     * type declares, so renaming one means renaming both.
     */
    private val componentsMetadataDataTypesMap: Map<String, AppFunctionDataTypeMetadata> =
        mapOf(
                "uk.telvovio.CheapestElectricity" to uk_telvovio_CheapestElectricity_objectDataType,
                "uk.telvovio.EnergyUsage" to uk_telvovio_EnergyUsage_objectDataType,
                "uk.telvovio.GasStatus" to uk_telvovio_GasStatus_objectDataType,
                "uk.telvovio.PriceTime" to uk_telvovio_PriceTime_objectDataType,
            )

    /**
     * Wraps the map above, so it must stay declared after that map and after every object type the
     * map holds.
     */
    override val componentsMetadata: AppFunctionComponentsMetadata =
        AppFunctionComponentsMetadata(componentsMetadataDataTypesMap)

    /**
     * Metadata for getCheapestElectricityTimes. The two other nested objects follow the same
     * order: no schema, no parameters, a reference response, then the combined metadata.
     */
    private object UkTelvovioBaseEnergyAppFunctionServiceGetCheapestElectricityTimesMetadataObject
    {
        // No schema is attached, so this function is described only by its id, parameters and
        // response.
        private val schemaMetadata: AppFunctionSchemaMetadata? =
            null

        // Empty, so the function takes no arguments.
        private val parameterMetadataList: List<AppFunctionParameterMetadata> = emptyList()

        // Points at the CheapestElectricity definition in componentsMetadata by name. The
        // reference is non-null even though that definition is marked nullable.
        private val referenceResponseValueType =
        AppFunctionReferenceTypeMetadata(
             fqdn = "uk.telvovio.CheapestElectricity",
             isNullable = false,
             description = "",
        )

        private val responseMetadata =
        AppFunctionResponseMetadata(
             valueType = referenceResponseValueType,
             description = "The current price, the cheapest upcoming times and a one-sentence summary.",
        )

        // The id must equal the key used for this object in functionIdToMetadataMap.
        // isEnabledByDefault = true marks the function as enabled without any further step shown
        // here.
        val APP_FUNCTION_METADATA: CompileTimeAppFunctionMetadata =
        CompileTimeAppFunctionMetadata(
             id =
                "uk.telvovio.BaseEnergyAppFunctionService#getCheapestElectricityTimes",
             isEnabledByDefault = true,
             schema = schemaMetadata,
             parameters = parameterMetadataList,
             response = responseMetadata,
        )
    }

    /**
     * Metadata for getGasStatus, laid out the same way as the nested object above.
     */
    private object UkTelvovioBaseEnergyAppFunctionServiceGetGasStatusMetadataObject {
        private val schemaMetadata: AppFunctionSchemaMetadata? =
            null

        private val parameterMetadataList: List<AppFunctionParameterMetadata> = emptyList()

        /**
         * Resolves through the "uk.telvovio.GasStatus" components key.
         */
        private val referenceResponseValueType =
        AppFunctionReferenceTypeMetadata(
             fqdn = "uk.telvovio.GasStatus",
             isNullable = false,
             description = "",
        )

        private val responseMetadata =
        AppFunctionResponseMetadata(
             valueType = referenceResponseValueType,
             description = "The gas status, including a one-sentence summary.",
        )

        /**
         * This id string must equal the getGasStatus key in functionIdToMetadataMap.
         */
        val APP_FUNCTION_METADATA: CompileTimeAppFunctionMetadata =
        CompileTimeAppFunctionMetadata(
             id = "uk.telvovio.BaseEnergyAppFunctionService#getGasStatus",
             isEnabledByDefault = true,
             schema = schemaMetadata,
             parameters = parameterMetadataList,
             response = responseMetadata,
        )
    }

    /**
     * Metadata for getLiveEnergyUsage, again with no schema and no parameters.
     */
    private object UkTelvovioBaseEnergyAppFunctionServiceGetLiveEnergyUsageMetadataObject {
        private val schemaMetadata: AppFunctionSchemaMetadata? =
            null

        private val parameterMetadataList: List<AppFunctionParameterMetadata> = emptyList()

        /**
         * Resolves through the "uk.telvovio.EnergyUsage" components key.
         */
        private val referenceResponseValueType =
        AppFunctionReferenceTypeMetadata(
             fqdn = "uk.telvovio.EnergyUsage",
             isNullable = false,
             description = "",
        )

        private val responseMetadata =
        AppFunctionResponseMetadata(
             valueType = referenceResponseValueType,
             description = "The latest home energy reading, including a one-sentence summary.",
        )

        /**
         * This id string must equal the getLiveEnergyUsage key in functionIdToMetadataMap, which
         * is where this object is first read.
         */
        val APP_FUNCTION_METADATA: CompileTimeAppFunctionMetadata =
        CompileTimeAppFunctionMetadata(
             id =
                "uk.telvovio.BaseEnergyAppFunctionService#getLiveEnergyUsage",
             isEnabledByDefault = true,
             schema = schemaMetadata,
             parameters = parameterMetadataList,
             response = responseMetadata,
        )
    }
}
