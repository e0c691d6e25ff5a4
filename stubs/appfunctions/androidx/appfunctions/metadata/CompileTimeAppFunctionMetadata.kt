/*
 * Local stand-in for androidx.appfunctions, which no reachable registry serves. It holds only
 * what this app's generated code calls: one function's id, parameters, schema and response.
 */
package androidx.appfunctions.metadata

class CompileTimeAppFunctionMetadata(
    val id: String,
    val isEnabledByDefault: Boolean,
    val schema: AppFunctionSchemaMetadata?,
    val parameters: List<AppFunctionParameterMetadata>,
    val response: AppFunctionResponseMetadata,
)

class AppFunctionResponseMetadata(
    val valueType: AppFunctionDataTypeMetadata,
    val description: String,
)

/** Named only: every function of this app takes no parameters (an empty list). */
class AppFunctionParameterMetadata

/** Named only: no function of this app declares a schema (always null). */
class AppFunctionSchemaMetadata
