/*
 * Suspending requests kept in order, which a launch block runs, each as a child coroutine.
 */
package request

class RequestHandler(@JvmField val requests: List<suspend () -> Any?>)
