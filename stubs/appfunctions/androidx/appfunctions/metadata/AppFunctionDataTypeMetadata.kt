/*
 * Local stand-in for androidx.appfunctions, which no reachable registry serves. It holds only
 * what this app's generated code calls: the data types an app function's values may have.
 */
package androidx.appfunctions.metadata

/** The type of one value: a property, an array item or a response. */
sealed class AppFunctionDataTypeMetadata(
    val isNullable: Boolean,
    val description: String,
)

class AppFunctionBooleanTypeMetadata(
    isNullable: Boolean,
    description: String,
) : AppFunctionDataTypeMetadata(isNullable, description)

class AppFunctionIntTypeMetadata(
    isNullable: Boolean,
    description: String,
    val defaultValue: Int?,
) : AppFunctionDataTypeMetadata(isNullable, description)

class AppFunctionDoubleTypeMetadata(
    isNullable: Boolean,
    description: String,
) : AppFunctionDataTypeMetadata(isNullable, description)

/** The generated code passes null for the last three, so nothing here reads them. */
class AppFunctionStringTypeMetadata(
    isNullable: Boolean,
    description: String,
    val enumValues: Set<String>?,
    val defaultValue: String?,
    val pattern: String?,
) : AppFunctionDataTypeMetadata(isNullable, description)

class AppFunctionArrayTypeMetadata(
    val itemType: AppFunctionDataTypeMetadata,
    isNullable: Boolean,
    description: String,
) : AppFunctionDataTypeMetadata(isNullable, description)

/** An object spelled out: its properties by name, and which of them must be present. */
class AppFunctionObjectTypeMetadata(
    val properties: Map<String, AppFunctionDataTypeMetadata>,
    val required: List<String>,
    val fqdn: String,
    isNullable: Boolean,
    description: String,
) : AppFunctionDataTypeMetadata(isNullable, description)

/** Points by name at an object type kept in AppFunctionComponentsMetadata.dataTypes. */
class AppFunctionReferenceTypeMetadata(
    val fqdn: String,
    isNullable: Boolean,
    description: String,
) : AppFunctionDataTypeMetadata(isNullable, description)
