/*
 * Holds raw card sizes and reports them multiplied by 512, reading non-positive counts as zero.
 */
package m.mifan.acase.jl

data class SDCardInfo(private val TotalSize: Long, private val FreeSize: Long) {
    fun getTotalSize() = if (this.TotalSize > 0) TotalSize * 512 else 0L
    fun getFreeSize() = if (this.FreeSize > 0) FreeSize * 512 else 0L
    fun getUsedSize() = getTotalSize() - getFreeSize()
}
