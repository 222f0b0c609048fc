/*
 * Holds which optional camera buttons the menu layout enables, and all of them default to off.
 */
package m.mifan.acase.jl

class Features(
    val nightModeEnable: Boolean = false,
    val remoteImagePrint: Boolean = false,
    val localImagePrint: Boolean = false,
    val macroOn: Boolean = false
)
