/*
 * Declares the camera protocol contract: mode and resolution queries, single and batch media
 * deletion with per-path results, and release; log discards its argument.
 */
package m.mifan.acase.core

abstract class BaseProtocol {
    abstract fun isPhotoMode(mode:String):Boolean
    abstract fun release()
    abstract suspend fun getResolution(mode: String): String
    abstract suspend fun deleteMediaFile(path: String):Boolean
    abstract suspend fun deleteMediaFiles(paths: List<String>): Map<String,Boolean>
    abstract fun isResolutionParameter(name:String):Boolean
    fun log(any: Any){
        // logging is disabled
    }
}
