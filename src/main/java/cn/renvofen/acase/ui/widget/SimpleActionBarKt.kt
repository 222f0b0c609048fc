package cn.renvofen.acase.ui.widget
