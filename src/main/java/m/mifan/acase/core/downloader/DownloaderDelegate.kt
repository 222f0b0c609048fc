/*
 * Tracks a batch of download paths and relays begin, progress and completion to registered Event
 * listeners on the handler's thread. Subclasses do the transfer in internalAddWork,
 * internalCancelWork and internalCancelAll, and report back through workBegin, processing and
 * workComplete. A work's position is the finished count plus its index among pending paths, so it
 * stays its place in the batch as paths leave the set. Listener calls are posted, so they run
 * after the reporting call returns and read the state at that moment.
 */
package m.mifan.acase.core.downloader

import android.os.Handler
import kotlin.math.roundToInt

abstract class DownloaderDelegate {
    private val eventList = ArrayList<Event>()
    private val workList = LinkedHashSet<String>()
    // Works not finished yet: workComplete removes the finished path
    val workCount get() = workList.size
    // Finished works of the batch, so a work's position stays its place in the batch
    private var doneCount = 0
    var currentWorkPosition : Int = -1
        private set
    private var curProgress=0;
    private var lastProgress=-1;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so this must be created
     * on a thread that has one.
     */
    private  val handler= Handler();

    fun addEvent(event: Event){
        eventList.add(event)
    }

    fun removeEvent(event: Event){
        eventList.remove(event)
    }

    open fun release() {
        workList.clear()
        doneCount = 0
        eventList.clear()
    }

    fun addWork( path:String , fileName:String){
        println("====================add Work:${workList.joinToString()} ,${workList.contains(path)}")
        // A path already pending is ignored and never handed to the subclass twice.
        if( workList.contains(path) ) return ;
        workList.add(path);
        internalAddWork(path, fileName)
    }

    fun cancelWork(path: String) {
        workList.remove(path);
        internalCancelWork(path);
        // The path is already gone from workList, so the posted completion does not raise
        // doneCount.
        workComplete(path, "", true);
    }

    fun cancelAll() {
        // Safe to iterate because workComplete only posts; the posted removals run after the clear
        // below and find nothing, leaving doneCount at 0.
        for (path in workList){
            workComplete(path, "", true);
        }
        workList.clear()
        doneCount = 0
        println("====================add Work:clear")
        internalCancelAll();
    }

    fun workBegin(path:String){
        // Reset so the first progress report of the new work always reaches listeners.
        lastProgress=-1;
        handler.post {
            // Looked up when the post runs, so the index part is -1 if the path was removed before then.
            currentWorkPosition=doneCount+workList.indexOf(path)
            for (i in eventList) {
                i.onDownloadBegin(path,currentWorkPosition)
            }
        }
    }

    fun workComplete(path:String, localPath:String,isCancel:Boolean=false,error:Exception?=null){
        handler.post {
            // remove is true only the first time, so repeated completions for one path count once.
            if (workList.remove(path)) doneCount++
            for (i in eventList)
            i.onDownloadComplete(path,localPath,currentWorkPosition,isCancel,error,workCount)
        }
    }

    fun processing(path: String,receiveSize:Long,size:Long){
        // size must be positive; for example, 512 of 1024 bytes gives 50.
        val progress = (receiveSize*100.0f/size).roundToInt()
        curProgress=progress;
        if(progress!=lastProgress) {
            // 避免重复调用 ，让进度变化达到1%才调用
            lastProgress = progress;
            // Captured now so the posted callback reports the position current at this report.
            val position=currentWorkPosition;
            handler.post{
                for (i in eventList)
                    i.onDownloading(path, position, receiveSize, size, progress)
            }
        }
    }
    abstract fun internalAddWork( path:String , fileName:String);
    abstract fun internalCancelAll() ;
    abstract fun internalCancelWork(path: String) ;
}
