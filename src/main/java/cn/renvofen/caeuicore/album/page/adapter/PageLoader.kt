/*
 * Decides when a list should ask for its next page; the caller must reset the state with idle() or
 * noMore() after each load.
 */
package cn.renvofen.caeuicore.album.page.adapter

class PageLoader(private val preLoadNextMin:Int = 5) {
    companion object {
        const val STATE_LOADING = 1
        const val STATE_IDLE = 2
        const val STATE_NO_MORE = 3
    }

    private var state = STATE_IDLE
    private var _page = 0
    val page get() = _page

    /**
     * 加载更多
     */
    fun loadNextPage(count: Int, position: Int):Boolean {
        if (count == 0) {
            return false // 空列表没有加载更多的需求
        }
        // 没有更多数据了
        if (state == STATE_NO_MORE){
            return false
        }

        // Example with preLoadNextMin 5: count 20 at position 15 gives 5, so page goes from 0 to
        // 1, and further calls return false until idle().
        if (state == STATE_IDLE && count - position <= preLoadNextMin) {
            // 列表空闲 && 快滑到底了
            // 准备加载下一页
            state = STATE_LOADING
            _page += 1
            return true
        }

        return false
    }

    fun idle(){
        state = STATE_IDLE
    }

    fun noMore(){
        state = STATE_NO_MORE
    }
}
