package cn.renvofen.acase.ui.camera
