/*
 * Switches the fragment shown in one container by integer id, and builder creates each fragment.
 * navigate keeps fragments alive: it tags each one "$TAG:id", hides every tagged fragment, then
 * shows or adds the target. navigateByReplace instead swaps the container contents without a tag.
 * currentId is the shared state: save writes it to a Bundle, and attach or attachByReplace read it
 * back before hooking a BottomNavigationView so item taps drive navigation.
 */
package cn.renvofen.acase.ui.home

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.bottomnavigation.BottomNavigationView

class FragmentNavigation(
    private val fragmentManager: FragmentManager,
    private val container: Int,
    private val dispatchHiddenEvent: Boolean = true,
    private val builder: (id: Int) -> Fragment
) {
    private val TAG = javaClass.simpleName
    /**
     * -1 means nothing has been shown yet; navigate then skips notifying a previous fragment.
     */
    var currentId = -1
        private set

    /**
     * With TAG "FragmentNavigation", id 3 becomes "FragmentNavigation:3"; the prefix lets
     * fragments, hideAll and hiddenChange pick out only tagged navigator fragments.
     */
    private fun toTag(id: Int) = "$TAG:$id"
    fun save(outState: Bundle) {
        outState.putInt("$TAG.ID", currentId)
    }

    val currentFragment: Fragment?
            get() = fragmentManager.findFragmentByTag(toTag(currentId))

    /**
     * Fragments added here carry no tag, so currentFragment and fragments do not find them;
     * commitAllowingStateLoss lets the swap run even after state has been saved.
     */
    fun navigateByReplace(id: Int, bundle: Bundle? = null) {
        if (id == currentId) return
        currentId=id
        val frg = builder.invoke(id)
        if(bundle!=null){
            frg.arguments = bundle
        }
        fragmentManager.beginTransaction().replace(container, frg).commitAllowingStateLoss()
    }

    fun navigate(id: Int) {
        // id of the fragment being left, used to notify it of being hidden
        val lastId = currentId
        if (id == lastId) return
        currentId = id
        val tag = toTag(id)
        var frg = fragmentManager.findFragmentByTag(tag)
        val ts = fragmentManager.beginTransaction()
        // If the target already exists it is hidden too, then shown again below within the same
        // transaction.
        hideAll(ts)
        if (frg == null) {
            frg = builder.invoke(id)
            ts.add(container, frg, tag)
        } else {
            ts.show(frg)
        }
        // commitNow applies the transaction synchronously, so the tag lookups and hidden
        // notifications that follow see the new state.
        ts.commitNow()
        if (dispatchHiddenEvent) {
            hiddenChange(frg, false)
            if (lastId != -1) {
                val frg2 = fragmentManager.findFragmentByTag(toTag(lastId))
                if (frg2 != null) {
                    hiddenChange(frg2, true)
                }
            }
        }
        fragmentChangeListener?.invoke(id)
    }

    val fragments: List<Fragment> get() = fragmentManager.fragments.filter { it.tag?.startsWith("$TAG:") == true }

    /**
     * Passes the change down to the child fragments of frg that carry the same tag prefix and are
     * not hidden themselves.
     */
    private fun hiddenChange(frg: Fragment, hidden: Boolean) {
        frg.childFragmentManager.fragments.forEach { frg ->
            if (frg.tag?.startsWith("$TAG:") == true && !frg.isHidden) {
                frg.onHiddenChanged(hidden)
            }
        }
    }

    private fun hideAll(beginTransaction: FragmentTransaction) {
        fragmentManager.fragments.forEach { fragment ->
            if (fragment.tag?.startsWith("$TAG:") == true) {
                beginTransaction.hide(fragment)
            }
        }
    }

    fun attachByReplace(nav: BottomNavigationView,
               savedInstanceState: Bundle?,
               defaultId: Int,
               fragmentChangeListener: ((navId: Int) -> Unit)? = null): FragmentNavigation {
        this.fragmentChangeListener = fragmentChangeListener
        val index = savedInstanceState?.getInt("$TAG.ID") ?: defaultId
        navigateByReplace(index)
        nav.setOnNavigationItemSelectedListener {
            navigateByReplace(it.itemId)
            true
        }
        return this
    }

    private var fragmentChangeListener: ((navId: Int) -> Unit)? = null
    fun attach(nav: BottomNavigationView,
               savedInstanceState: Bundle?,
               defaultId: Int,
               fragmentChangeListener: ((navId: Int) -> Unit)? = null): FragmentNavigation {
        this.fragmentChangeListener = fragmentChangeListener
        val index = savedInstanceState?.getInt("$TAG.ID") ?: defaultId
        navigate(index)
        // Returning true marks the tapped item as selected.
        nav.setOnNavigationItemSelectedListener {
            navigate(it.itemId)
            true
        }
        return this
    }
}
