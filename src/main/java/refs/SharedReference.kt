/*
 * A mutable reference to any value that holders can share and reassign.
 */
package refs

class SharedReference(@JvmField var value: Any?)
