/*
 * Local stand-in for androidx.appfunctions, which no reachable registry serves. It holds only
 * what this app's generated code calls: the metadata of every function a service exposes.
 */
package androidx.appfunctions.internal

import androidx.appfunctions.metadata.AppFunctionComponentsMetadata
import androidx.appfunctions.metadata.CompileTimeAppFunctionMetadata

interface AppFunctionInventory {
    /** Keyed by function id, "<service class>#<method>". */
    val functionIdToMetadataMap: Map<String, CompileTimeAppFunctionMetadata>

    /** The object types that the functions' references name. */
    val componentsMetadata: AppFunctionComponentsMetadata
}
