/*
 * Holds a snapshot of mode, recording and SD card values; captureWorking stays outside equals and
 * copy.
 */
package m.mifan.acase.core

data class WorkState(val modeValue: String, val recording:Boolean, val recTime:Int ,val hasSdcard:Boolean, val res:String) {
    var captureWorking = false
}
