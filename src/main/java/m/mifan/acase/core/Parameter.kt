package m.mifan.acase.core

/**
 * A camera parameter; Item is one of its choices (index and caption).
 */
class Parameter {
    data class Item(val index: String, val value: String)
}
