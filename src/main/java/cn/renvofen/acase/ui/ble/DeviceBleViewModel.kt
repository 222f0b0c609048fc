package cn.renvofen.acase.ui.ble

/**
 * Request code for the Bluetooth enable request, matched again in onActivityResult.
 */
const val BLUETOOTH_OPEN_STATE = 10087

/**
 * The three UUIDs differ only in their first group.
 */
private const val SERVICE_UUID = "f43ad98d-3c98-455a-99ab-6e6e958e3529"
private const val WRITE_UUID = "f43ad982-3c98-455a-99ab-6e6e958e3529"
private const val NOTIFY_UUID = "f43ad981-3c98-455a-99ab-6e6e958e3529"
