/*
 * Suspending transforms: one value to one value, and an array of values to one value.
 */
package transforms

interface Mapper {
    suspend fun map(value: Any?): Any?
}

interface Combiner {
    suspend fun combine(values: Array<Any?>): Any?
}
