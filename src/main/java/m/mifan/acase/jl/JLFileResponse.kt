/*
 * Accumulates raw media-list replies in one process-wide buffer, each preceded by a separator
 * line. addPage records the page and type that were requested.
 */
package m.mifan.acase.jl

object JLFileResponse {
    val strings = StringBuilder()

    fun addPage(type: String, page: Int) {
        strings.append("===============[page:$page type:$type]===============${System.lineSeparator()}")
    }

    fun put(data: String) {
        strings.append("===============[page]===============${System.lineSeparator()}")
        strings.append(data)
    }
}
