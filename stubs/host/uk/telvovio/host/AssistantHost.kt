/*
 * Stands in for the assistant / AppFunctions host that would call the app (the system's
 * AppFunctionManager and the agent behind it), which cannot run here. Given a function id it does
 * what that host does with the generated code: finds the function in the inventory, calls it,
 * encodes the answer with the generated factory under the spec from the inventory's components
 * metadata, and decodes what the caller would receive.
 */
package uk.telvovio.host

import android.content.Context
import androidx.appfunctions.AppFunctionDataSpec
import androidx.appfunctions.internal.AppFunctionSerializableFactory
import androidx.appfunctions.metadata.AppFunctionObjectTypeMetadata
import androidx.appfunctions.metadata.AppFunctionReferenceTypeMetadata
import uk.telvovio.BaseEnergyAppFunctionService
import uk.telvovio.`$BaseEnergyAppFunctionService_AppFunctionInventory`
import uk.telvovio.`$CheapestElectricityFactory`
import uk.telvovio.`$EnergyUsageFactory`
import uk.telvovio.`$GasStatusFactory`

class AssistantHost(context: Context) {
    private val inventory = `$BaseEnergyAppFunctionService_AppFunctionInventory`()
    private val service = BaseEnergyAppFunctionService(context)

    /** The answer to [functionId] as the assistant receives it: encoded, then decoded. */
    fun call(functionId: String): Any {
        val metadata = requireNotNull(inventory.functionIdToMetadataMap[functionId]) {
            "$functionId is not in the app's inventory"
        }
        val answer: Any = when (functionId.substringAfter('#')) {
            "getLiveEnergyUsage" -> service.getLiveEnergyUsage()
            "getGasStatus" -> service.getGasStatus()
            "getCheapestElectricityTimes" -> service.getCheapestElectricityTimes()
            else -> error("No call known for $functionId")
        }
        val ref = metadata.response.valueType as AppFunctionReferenceTypeMetadata
        val objectType = inventory.componentsMetadata.dataTypes.getValue(ref.fqdn) as AppFunctionObjectTypeMetadata
        @Suppress("UNCHECKED_CAST")
        val factory = FACTORIES.getValue(ref.fqdn) as AppFunctionSerializableFactory<Any>
        val data = factory.toAppFunctionData(AppFunctionDataSpec(objectType, inventory.componentsMetadata), answer)
        return factory.fromAppFunctionData(data)
    }

    companion object {
        const val LIVE_ENERGY_USAGE = "uk.telvovio.BaseEnergyAppFunctionService#getLiveEnergyUsage"
        const val GAS_STATUS = "uk.telvovio.BaseEnergyAppFunctionService#getGasStatus"
        const val CHEAPEST_ELECTRICITY = "uk.telvovio.BaseEnergyAppFunctionService#getCheapestElectricityTimes"

        /** The generated factory for each response type, by its fqdn. */
        private val FACTORIES: Map<String, AppFunctionSerializableFactory<*>> = mapOf(
            "uk.telvovio.EnergyUsage" to `$EnergyUsageFactory`(),
            "uk.telvovio.GasStatus" to `$GasStatusFactory`(),
            "uk.telvovio.CheapestElectricity" to `$CheapestElectricityFactory`(),
        )
    }
}
