/*
 * A list of callbacks that can be replaced as a whole.
 */
package listeners

class CallbackSet(@JvmField var callbacks: List<*>)
