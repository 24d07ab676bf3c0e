/*
 * A method call by name, with its arguments in any form.
 */
package calls

class MethodInvocation(@JvmField val method: String, @JvmField val arguments: Any?)
