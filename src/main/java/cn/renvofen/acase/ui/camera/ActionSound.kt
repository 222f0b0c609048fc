/*
 * Plays one-shot capture and recording sounds through one lazily built SoundPool. Each sound loads
 * on its first request and plays from the load-complete listener. Later requests play at once if
 * the shared loadFinished flag is set.
 */
package cn.renvofen.acase.ui.camera

import android.annotation.SuppressLint
import android.content.Context
import android.media.SoundPool
import androidx.annotation.RawRes

/**
 * 播放声音
 */
class ActionSound {

    /**
     * Shared by both sounds, and each first load resets it to false until that load completes, so
     * a pending load of one sound also mutes the other.
     */
    private var loadFinished = false

    private var soundPool: SoundPool? = null

    private var captureSoundId = -1

    private var recSoundId = -1

    /**
     * Builds the pool on first use and reuses it for every later call.
     */
    private fun getSoundPool(): SoundPool {
        if (soundPool == null) {
            soundPool = SoundPool.Builder().build()
        }
        return soundPool!!
    }

    /**
     * 拍照的音乐
     */
    fun capture(context: Context, @SuppressLint("SupportAnnotationUsage") @RawRes soundRawId: Int) {
        val soundPool = getSoundPool()
        // -1 means not yet loaded, so the listener plays the sound when loading ends and the first
        // request is not silent.
        if (captureSoundId == -1) {
            loadFinished = false
            captureSoundId = soundPool.load(context, soundRawId, 0)
            // The pool holds one listener, so this replaces any listener set earlier by rec.
            soundPool.setOnLoadCompleteListener { _, _, _ ->
                loadFinished = true
                soundPool.play(captureSoundId, 1f, 1f, 1, 0, 1f)
            }
        }
        if (loadFinished) {
            soundPool.play(captureSoundId, 1f, 1f, 1, 0, 1f)
        }
    }

    /**
     * 录像的音乐
     */
    fun rec(context: Context, @SuppressLint("SupportAnnotationUsage") @RawRes soundRawId: Int) {
        val soundPool = getSoundPool()
        if (recSoundId == -1) {
            loadFinished = false
            recSoundId = soundPool.load(context, soundRawId, 0)
            soundPool.setOnLoadCompleteListener { _, _, _ ->
                loadFinished = true
                soundPool.play(recSoundId, 1f, 1f, 1, 0, 1f)
            }
        }
        if (loadFinished) {
            soundPool.play(recSoundId, 1f, 1f, 1, 0, 1f)
        }
    }

    /**
     * 如果程序退出,则需要释放资源
     * [SoundPool.release]
     */
    fun release() {
        soundPool?.release()
    }


}
