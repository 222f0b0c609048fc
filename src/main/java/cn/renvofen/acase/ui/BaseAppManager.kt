/*
 * Keeps one process-wide list of activities so they can be finished by class or all at once. Each
 * mutating method locks the same singleton monitor.
 */
package cn.renvofen.acase.ui

import android.app.Activity
import android.util.Log

import cn.renvofen.acase.ui.camera.BaseAppCompatActivity

object BaseAppManager{
    /**
     * Keeps insertion order and allows the same instance twice; remove drops only the first copy.
     */
    private val mActivities = mutableListOf<Activity>()

    /**
     *  add activity
     */
    @Synchronized
    fun addActivity(activity: Activity) {
        mActivities.add(activity)
    }

    /**
     * number of tracked activities
     */
    fun size():Int = mActivities.size

    /**
     *  remove activity
     */
    @Synchronized
    fun removeActivity(activity: Activity?) {
        if (mActivities.contains(activity))
            activity?.let { mActivities.remove(it) }
    }

    @Synchronized
    fun finishActivity(activity: Class<out BaseAppCompatActivity?>) {
        // The first pass finishes every tracked activity whose exact runtime class equals the
        // argument, so subclasses do not match. The second pass removes them from the list, which
        // keeps the indices steady while finishing.
        var i = 0
        val size = mActivities.size
        while (i <= size - 1) {
            if (mActivities[i].javaClass == activity) {
                mActivities[i].finish()
            }
            i++
        }
        val iterator = mActivities.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().javaClass == activity) {
                iterator.remove()
            }
        }
    }

    /**
     *  finish all activity
     */
    @Synchronized
    fun clear() {
        Log.d("123->", "activityListSize:" + mActivities.size)
        // Always takes the last element and then resets the index to size - 1, so the loop ends
        // once the list is empty; for example, three activities are finished newest first. The
        // nested removeActivity call re-enters the monitor this thread already holds.
        var i = mActivities.size - 1
        while (i > -1) {
            val activity = mActivities[i]
            removeActivity(activity)
            activity.finish()
            i = mActivities.size - 1
        }
    }

}
