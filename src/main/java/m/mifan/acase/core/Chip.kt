/*
 * Lists the chip types a device can report, including None.
 */
package m.mifan.acase.core

enum class Chip {
    None, Ly, Jl, MStart, AllwV5,Icatch
}
