package m.mifan.acase.core
