/*
 * Local stand-in for androidx.appfunctions, which no reachable registry serves. It holds only
 * what this app's generated code calls: one object's values by key, built and read by the
 * generated factories.
 */
package androidx.appfunctions

import androidx.appfunctions.metadata.AppFunctionComponentsMetadata

/**
 * The values of one object of type [qualifiedName]. A missing key reads as null, which is how a
 * null field travels. With a [spec], every key set or read must be one of its properties.
 */
class AppFunctionData private constructor(
    val qualifiedName: String,
    val spec: AppFunctionDataSpec?,
    // Kept so that data without a spec of its own can still have one attached by name.
    private val components: AppFunctionComponentsMetadata?,
    private val values: Map<String, Any>,
) {
    fun getStringOrNull(key: String): String? = read(key)

    fun getDoubleOrNull(key: String): Double? = read(key)

    fun getIntOrNull(key: String): Int? = read(key)

    fun getBooleanOrNull(key: String): Boolean? = read(key)

    /** Items that know no components take this object's, so a spec can be attached to them. */
    fun getAppFunctionDataList(key: String): List<AppFunctionData>? =
        read<List<*>>(key)?.map { item ->
            item as AppFunctionData
            if (item.components != null || components == null) {
                item
            } else {
                AppFunctionData(item.qualifiedName, item.spec, components, item.values)
            }
        }

    /**
     * This data with the spec for [qualifiedName] attached, looked up in the components it knows.
     * Throws IllegalArgumentException if the data is of another type or holds a key the spec
     * lacks. Data that knows no components comes back as it is.
     */
    internal fun withSpecFor(qualifiedName: String): AppFunctionData {
        require(qualifiedName == this.qualifiedName) {
            "This data is a ${this.qualifiedName}, not $qualifiedName"
        }
        // A spec given to the builder is already the one for this qualified name.
        if (spec != null || components == null) return this
        val found = AppFunctionDataSpec.forQualifiedName(qualifiedName, components)
        values.keys.forEach(found::requireProperty)
        return AppFunctionData(qualifiedName, found, components, values)
    }

    override fun toString(): String = "AppFunctionData($qualifiedName, $values)"

    private inline fun <reified V : Any> read(key: String): V? {
        spec?.requireProperty(key)
        val value = values[key] ?: return null
        require(value is V) {
            "$key holds a ${value::class.simpleName}, not a ${V::class.simpleName}"
        }
        return value
    }

    /** With a [spec], which must be for [qualifiedName], only its properties may be set. */
    class Builder(
        private val qualifiedName: String,
        private val spec: AppFunctionDataSpec?,
    ) {
        private val values = LinkedHashMap<String, Any>()

        init {
            require(spec == null || spec.qualifiedName == qualifiedName) {
                "The spec is for ${spec?.qualifiedName}, not $qualifiedName"
            }
        }

        fun setString(key: String, value: String): Builder = put(key, value)

        fun setDouble(key: String, value: Double): Builder = put(key, value)

        fun setInt(key: String, value: Int): Builder = put(key, value)

        fun setBoolean(key: String, value: Boolean): Builder = put(key, value)

        fun setAppFunctionDataList(key: String, value: List<AppFunctionData>): Builder =
            put(key, value.toList())

        fun build(): AppFunctionData =
            AppFunctionData(qualifiedName, spec, spec?.componentsMetadata, values.toMap())

        private fun put(key: String, value: Any): Builder {
            spec?.requireProperty(key)
            values[key] = value
            return this
        }
    }
}
