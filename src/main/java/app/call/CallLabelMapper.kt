package app.call

/**
 * Several small label mappings in one [Function1], picked by [kind].
 * @param kind which mapping to perform
 */
class CallLabelMapper(val kind: Int) : Function1<Any?, CharSequence> {

    /**
     * Each cast throws ClassCastException when item does not match the kind's type.
     */
    override fun invoke(item: Any?): CharSequence = when (kind) {
        0 -> (item as Member).name
        1 -> (item as CharSequence).trim()
        2 -> (item as ChatEntry).displayName()
        3 -> {
            val (name, value) = item as Pair<String, String>
            name.padEnd(7) + "  " + value
        }
        4 -> {
            val (name, value) = item as Pair<String, String>
            name.padEnd(7) + "  " + value
        }
        else -> {
            // Every kind other than 0 to 4 lands here.
            val device = item as DeviceStatus
            device.label + (if (device.connected) "(연결됨)" else "(꺼짐)")
        }
    }
}
