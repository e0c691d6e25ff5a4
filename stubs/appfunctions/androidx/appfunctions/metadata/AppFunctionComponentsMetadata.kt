/*
 * Local stand-in for androidx.appfunctions, which no reachable registry serves. It holds only
 * what this app's generated code calls: the shared types that references point at.
 */
package androidx.appfunctions.metadata

/** Keyed by fqdn, the name an AppFunctionReferenceTypeMetadata uses. */
class AppFunctionComponentsMetadata(
    val dataTypes: Map<String, AppFunctionDataTypeMetadata>,
)
