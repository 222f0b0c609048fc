package cn.renvofen.acase.ui.home
