/*
 * A suspending test on one value, as the take-while sink uses it.
 */
package conditions

interface ItemCondition {
    suspend fun test(value: Any?): Boolean
}
