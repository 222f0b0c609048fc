package cn.renvofen.acase
