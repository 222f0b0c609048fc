/*
 * Describes a device by firmware version, current mode, chip type and optional battery state.
 */
package m.mifan.acase.core

data class DeviceInfo(
    val version:String,                 //当前固件版本
    val modeValue:String,               //当前模式
    val chip:Chip,                         //芯片类型
    val batteryInfo: BatteryInfo? = null//电池状态
)
