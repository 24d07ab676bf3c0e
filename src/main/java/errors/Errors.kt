/*
 * Helpers that always throw: a bare state error, an argument error with a message, or a state
 * error built from prefix plus value.
 */
package errors

object Failures {
    fun fail(): Nothing = throw IllegalStateException()

    fun rejectArgument(message: String): Nothing = throw IllegalArgumentException(message)
}

object ErrorReporter {
    fun report(value: Any?, prefix: String): Nothing = throw IllegalStateException(prefix + value)
}
