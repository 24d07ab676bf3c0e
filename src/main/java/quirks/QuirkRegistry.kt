package quirks

// The quirks that apply on this device, by class: none is known to apply here.
object QuirkRegistry {
    @JvmField
    val quirks = HashMap<Class<*>, Any>()
}
