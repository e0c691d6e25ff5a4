/*
 * Local stand-in for androidx.appfunctions, which no reachable registry serves. It holds only
 * what this app's generated code calls: turning one app type into AppFunctionData and back.
 */
package androidx.appfunctions.internal

import androidx.appfunctions.AppFunctionData
import androidx.appfunctions.AppFunctionDataSpec

interface AppFunctionSerializableFactory<T : Any> {
    fun fromAppFunctionData(appFunctionData: AppFunctionData): T

    /** A null spec builds without checking keys. */
    fun toAppFunctionData(spec: AppFunctionDataSpec?, appFunctionSerializable: T): AppFunctionData

    // The generated factories call these two without importing them, so they live here as
    // member extensions.

    fun AppFunctionDataSpec?.getAppFunctionDataBuilder(
        qualifiedName: String,
    ): AppFunctionData.Builder = AppFunctionData.Builder(qualifiedName, this)

    fun AppFunctionData.getAppFunctionDataWithSpec(qualifiedName: String): AppFunctionData =
        withSpecFor(qualifiedName)
}
