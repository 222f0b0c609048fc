/*
 * Shows a horizontal progress dialog that feeds a list of DownloadInfo to a Downloader using an
 * HttpDownloader for saveDirectory and listens to its events. Begin events set the title to the
 * batch position, progress events move the bar, and completions record successful path pairs. When
 * no works remain, the button turns to OK and the dialog becomes cancelable. Dismissing
 * unregisters the dialog, hands successful files to the media scanner, tells the caller's Event
 * and releases the downloader.
 */
package m.mifan.acase.core.downloader

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.media.MediaScannerConnection
import android.widget.TextView
import cn.renvofen.caeuicore.album.page.DownloadInfo
import m.mifan.acase.R
import java.io.File

class DownloaderDialog(context: Context, saveDirectory: File) : ProgressDialog(context), m.mifan.acase.core.downloader.Event {


    private val downloader:Downloader = Downloader()
    var event:Event?=null;
    /**
     * Filled only by successful completions and cleared on each show(paths, event).
     */
    private val complete = mutableListOf<Pair<String /*path*/, String /*localPath*/>>()
    private var button:TextView?=null;
    private var first = true

    override fun show() {
        super.show()
        window?.decorView?.keepScreenOn=true;
        // button2 is the negative button's view, which exists only after super.show() has built
        // the layout.
        button=findViewById(android.R.id.button2)
        button?.setText(android.R.string.cancel);
    }

    override fun dismiss() {
        window?.decorView?.keepScreenOn=false;
        super.dismiss()
    }

    init {
        downloader.setDelegate(HttpDownloader(saveDirectory))
        setProgressStyle(STYLE_HORIZONTAL)

        // The dialog unregisters first so no callbacks arrive during teardown; scan runs before
        // onComplete so the caller gets onDownloadSuccess first.
        setOnDismissListener {
            downloader.removeEvent(this)
            downloader.remove()

            scan();

            event?.onComplete()
            event = null;

            release()
        }

        // The empty listener does nothing itself; the dialog's own button handling dismisses it,
        // which runs the teardown above.
        setButton(
            DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(android.R.string.cancel)/*"取消"*/
        ) { dialogInterface: DialogInterface, i: Int ->
        }
    }

    fun release() {
        downloader.release()
    }

    fun show(paths:List<DownloadInfo>, event:Event) {
        this.event = event;
        first = true
        complete.clear();
        // The dialog stays non-cancelable until a completion reports no works left.
        setCancelable(false);
        // Removing before adding keeps a single registration when show is called again.
        downloader.removeEvent(this)
        downloader.addEvent(this);

        for (i in paths){
            downloader.add(i.getUrl(), i.getFileName())
        }

        progress=0;
        setTitle(context.resources.getString(R.string.case_ui_core_downloader_title)+"...")
        show()
    }

    private fun scan(){
        if(complete.isEmpty()) return;
        // second is the local file to scan; first is the source path reported to the caller.
        val files=complete.map { it.second }
        println("============scan:${files.joinToString()} $event")
        MediaScannerConnection.scanFile(context,files.toTypedArray(),null,null)

        event?.onDownloadSuccess(complete.map { it.first })
    }

    override fun onDownloadBegin(path: String, index: Int) {
        if(downloader.getCount() <=1)
            setTitle(context.resources.getString(R.string.case_ui_core_downloader_title))
        else
            setTitle(context.resources.getString(R.string.case_ui_core_downloader_title)+":"+(index+1)+"/"+downloader.getCount())
    }

    override fun onDownloadComplete(
        path: String,
        localPath: String,
        index: Int,
        isCancel: Boolean,
        error: Exception?,
        workCount: Int
    ) {
        println("======onDownloadComplete:$path , $localPath,$isCancel ,$error")
        // workCount counts the works still pending after this completion has been removed.
        if(workCount==0){

            setTitle(context.resources.getString(R.string.case_ui_core_downloader_complete_title))
            button?.setText(android.R.string.ok)
            setCancelable(true);
        }
        // Cancelled or failed works are neither scanned nor reported as successful.
        if(!isCancel && error==null){
            complete.add(Pair(path, localPath))
        }
    }

    override fun onDownloading(
        path: String,
        index: Int,
        receiveSize: Long,
        size: Long,
        progress: Int
    ) {
        setProgress(progress);
    }

    /**
     * 下载对话框关闭时的回调
     */
    interface Event {
        /**
         * 下载成功的回调
         */
        fun onDownloadSuccess(path:List<String>)

        fun onComplete()
    }
}
