package app.call

/** A device's label and whether it is connected, as CallLabelMapper's last kind prints it. */
data class DeviceStatus(val label: String, val connected: Boolean)
