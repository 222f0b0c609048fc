package cn.renvofen.acase.ui.ble
