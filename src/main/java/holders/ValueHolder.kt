/*
 * A single mutable value of any type that several holders can share.
 */
package holders

class ValueHolder(@JvmField var value: Any?)
