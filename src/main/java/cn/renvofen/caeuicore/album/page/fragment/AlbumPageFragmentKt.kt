package cn.renvofen.caeuicore.album.page.fragment

/**
 * Codes handled by onActionChange. Any other value is ignored.
 */
const val ACTION_DELETE = 1
const val ACTION_SHARE = 3
const val ACTION_DELETE_LOCAL = 4
