/*
 * A single shared instance, reached through the companion field; the private constructor stops
 * others being made.
 */
package availability

class ApiAvailability private constructor() {
    companion object {
        @JvmField
        val instance = ApiAvailability()
    }
}
