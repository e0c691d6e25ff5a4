/*
 * Local stand-in for androidx.appfunctions, which no reachable registry serves. It holds only
 * what this app's generated code calls: which properties one object type has, and the types of
 * the objects nested in it.
 */
package androidx.appfunctions

import androidx.appfunctions.metadata.AppFunctionArrayTypeMetadata
import androidx.appfunctions.metadata.AppFunctionComponentsMetadata
import androidx.appfunctions.metadata.AppFunctionObjectTypeMetadata
import androidx.appfunctions.metadata.AppFunctionReferenceTypeMetadata

/**
 * One object type, with the components metadata that its references are resolved through. A
 * host makes one from an object type in an inventory's componentsMetadata.
 */
class AppFunctionDataSpec(
    val objectType: AppFunctionObjectTypeMetadata,
    val componentsMetadata: AppFunctionComponentsMetadata,
) {
    val qualifiedName: String get() = objectType.fqdn

    /**
     * The spec of the object that [propertyName] holds, itself or as the items of an array.
     * Throws IllegalArgumentException if the property is missing, holds no object, or holds an
     * object other than [qualifiedName].
     */
    fun getPropertyObjectSpec(propertyName: String, qualifiedName: String): AppFunctionDataSpec {
        val property = requireNotNull(objectType.properties[propertyName]) {
            "$propertyName is not a property of ${objectType.fqdn}"
        }
        val type = if (property is AppFunctionArrayTypeMetadata) property.itemType else property
        val nested = when (type) {
            is AppFunctionObjectTypeMetadata -> type
            is AppFunctionReferenceTypeMetadata -> resolve(type.fqdn, componentsMetadata)
            else -> throw IllegalArgumentException(
                "${objectType.fqdn}.$propertyName holds no object",
            )
        }
        require(nested.fqdn == qualifiedName) {
            "${objectType.fqdn}.$propertyName holds ${nested.fqdn}, not $qualifiedName"
        }
        return AppFunctionDataSpec(nested, componentsMetadata)
    }

    internal fun requireProperty(key: String) {
        require(key in objectType.properties) { "$key is not a property of ${objectType.fqdn}" }
    }

    internal companion object {
        /** The spec of the object type that [components] keeps under [qualifiedName]. */
        fun forQualifiedName(
            qualifiedName: String,
            components: AppFunctionComponentsMetadata,
        ): AppFunctionDataSpec = AppFunctionDataSpec(resolve(qualifiedName, components), components)

        private fun resolve(
            fqdn: String,
            components: AppFunctionComponentsMetadata,
        ): AppFunctionObjectTypeMetadata =
            components.dataTypes[fqdn] as? AppFunctionObjectTypeMetadata
                ?: throw IllegalArgumentException("No object type $fqdn in the components metadata")
    }
}
