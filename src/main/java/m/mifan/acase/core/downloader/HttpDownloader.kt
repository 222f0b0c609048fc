/*
 * Downloads URLs over OkHttp into saveDirectory, reporting each download's start, progress and end
 * through the inherited workBegin, processing and workComplete calls. internalAddWork enqueues a
 * call and records it with its target name in mapCall, and OkHttp then calls onResponse or
 * onFailure on its own thread. onResponse checks that the name stays inside saveDirectory, and
 * readStream copies the body into a "<name>.ts" file that is renamed to the final name once the
 * body is fully written. Cancelling removes the mapCall entry before cancelling the call, and a
 * missing entry is what marks a result as cancelled.
 */
package m.mifan.acase.core.downloader

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class HttpDownloader(private val saveDirectory: File) : DownloaderDelegate(), Callback {


    /**
     * With maxRequests at 1 the dispatcher runs one download at a time, and further calls wait in
     * its queue.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder().dispatcher(Dispatcher().apply { maxRequests = 1 }).build()

    /**
     * The key must equal call.request().url.toString() for onResponse to find the stored file
     * name. Works are added and cancelled on the caller's thread and read on OkHttp's threads.
     */
    private val mapCall = ConcurrentHashMap<String, Pair<Call, String>>()
    override fun internalAddWork(path: String, fileName: String) {
        val call = okHttpClient.newCall(Request.Builder().url(path).build())
        // Adding the same path again replaces its entry, so cancelling by path then reaches only
        // the newer call.
        mapCall[path] = Pair(call, fileName)
        call.enqueue(this)
    }

    override fun release() {
        super.release()
        // The map is cleared before cancelAll so that the failures cancelAll causes find no entry
        // and are reported as cancelled.
        mapCall.clear()
        okHttpClient.dispatcher.cancelAll()
    }

    override fun internalCancelWork(path: String) {
        mapCall.remove(path)?.first?.cancel()
    }

    override fun internalCancelAll() {
        // Same order as release: clearing first makes the resulting failures count as cancelled.
        mapCall.clear()
        okHttpClient.dispatcher.cancelAll()
    }

    override fun onFailure(call: Call, e: IOException) {
        val url = call.request().url.toString()
        // A call cancelled before its response has lost its entry, as in readStream.
        workComplete(url, "", mapCall[url] == null, e)
        e.printStackTrace()
    }

    override fun onResponse(call: Call, response: Response) {
        val url = call.request().url.toString()
        val item = mapCall[url]
        var fileName = item?.second ?: ""
        // With no stored name, the URL's last path segment is used, so a URL ending in /b.jpg
        // saves as b.jpg.
        if (fileName.isEmpty()) fileName = File(url).name
        // Rejects names that resolve outside saveDirectory, such as ../x. It also rejects the
        // empty name, which resolves to the directory itself.
        if (!isInSaveDirectory(fileName)) {
            response.close()
            workComplete(url, "", false, Exception("invalid file name: $fileName"))
            return
        }
        if (response.isSuccessful) {
            response.body?.let { body ->
                val ins = body.byteStream()
                // contentLength is -1 when the server gives no length, and processing then
                // receives that value as the total.
                readStream(url, fileName, ins, body.contentLength())
            } ?: workComplete(url, "", false, Exception("body == null"))
        } else {
            workComplete(url, "", false, Exception("response.isSuccessful == false"))
        }
        response.close()
    }

    private fun isInSaveDirectory(name: String): Boolean = try {
        val base = saveDirectory.canonicalFile
        val target = File(base, name).canonicalFile
        target.path.startsWith(base.path + File.separator) || target.parentFile == base
    } catch (e: IOException) {
        false
    }

    /**
     * The temporary file sits in the same directory as the final name, so the later rename stays
     * within one directory.
     */
    private fun createTmpFile(name: String) = File(saveDirectory, "$name.ts")


    private fun receivedSuccess(tmpFile: File, name: String): File {
        val nFile = File(saveDirectory, name)
        tmpFile.renameTo(nFile)
        return nFile
    }
    private fun readStream(startUrl: String, fileName: String, ins: InputStream, totalSize: Long) {
        workBegin(startUrl)
        // The buffer is 500 KiB, and each chunk read is written and reported before the next read.
        val bs = ByteArray(500 * 1024)
        val tmpFile = createTmpFile(fileName)

        var outputStream: OutputStream? = null
        try {
            var size = 0L
            // The first read happens before the file is opened, so if it throws, outputStream is
            // still null and nothing has been written.
            var len = ins.read(bs)
            outputStream = BufferedOutputStream(FileOutputStream(tmpFile))
            while (len > 0) {
                size += len
                outputStream.write(bs, 0, len)
                processing(startUrl, size, totalSize)
                len = ins.read(bs)
            }
            // A failed final write (e.g. a full disk) fails the download here, not at close.
            outputStream.flush()
        } catch (e: Exception) {
            // The stream is closed before the temporary file is deleted, and close errors are
            // ignored so the failure is still reported.
            try {
                outputStream?.close()
            } catch (e: Exception) {
            }
            val canceled = mapCall[startUrl] == null
            tmpFile.delete()
            workComplete(startUrl, "", canceled, e)
            return
        } catch (e: Throwable) {
            try {
                outputStream?.close()
            } catch (e: Exception) {
            }
            val canceled = mapCall[startUrl] == null
            tmpFile.delete()
            workComplete(startUrl, "", canceled, Exception(e))
            // Throwables that are not Exceptions are reported wrapped in an Exception and then
            // rethrown onto OkHttp's thread.
            throw e
        }
        try {
            outputStream?.close()
        } catch (e: Exception) {
        }
        // Cancellation is checked once more after the copy, and the result still carries the
        // renamed file's absolute path.
        val canceled = mapCall[startUrl] == null
        workComplete(
            startUrl,
            receivedSuccess(tmpFile, fileName).absolutePath,
            canceled,
            null
        )
    }

}
