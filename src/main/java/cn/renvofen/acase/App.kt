/*
 * Initializes media storage and toast helpers at process start and closes the Bluetooth GATT
 * connection on termination.
 */
package cn.renvofen.acase

import android.app.Application
import cn.renvofen.caeuicore.ToastUtils
import cn.renvofen.caeuicore.album.MediaStorage
import m.mifan.ble.Bluetooth

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        MediaStorage.init(this)

        ToastUtils.init(this)
    }


    override fun onTerminate() {
        Bluetooth.closeGatt()
        super.onTerminate()
    }
}
