package cn.renvofen.caeuicore.preferences

/**
 * 标记接口
 */
interface MultiActionPreference {
}
