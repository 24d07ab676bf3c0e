/*
 * Shared empty list and map constants under three names, each read through its companion field.
 */
package defaults

class EmptyState {
    companion object {
        @JvmField
        val INSTANCE: List<Any?> = emptyList()
    }
}

class EmptyItems {
    companion object {
        @JvmField
        val INSTANCE: List<Any?> = emptyList()
    }
}

class EmptyEntries {
    companion object {
        @JvmField
        val INSTANCE: Map<Any?, Any?> = emptyMap()
    }
}
