/*
 * Base for album screens. It inflates the album layout and sets the first toolbar as the action
 * bar. A second selection toolbar gets its menu and item clicks from the subclass's
 * toolbarActionDelegate, and openSelectView and closeSelectView show or hide it.
 */
package cn.renvofen.acase.ui.album

import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar

import cn.renvofen.acase.R
import cn.renvofen.acase.ui.camera.BaseAppCompatActivity

abstract class AlbumActivity : BaseAppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_album)
        setSupportActionBar(findViewById(R.id.viewToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.viewToolbar)!!.setNavigationOnClickListener {
        }
        // Read once into a local, so menu inflation and the click listener use the same delegate
        // object even if the getter returns a new one on each read.
        val toolbarActionDelegate = toolbarActionDelegate
        findViewById<Toolbar>(R.id.viewToolbar2)!!.setOnMenuItemClickListener {
            toolbarActionDelegate.onMenuItemClick(it)
            // Returning true reports every menu click as handled.
            true
        }
        findViewById<Toolbar>(R.id.viewToolbar2)!!.inflateMenu(toolbarActionDelegate.inflateMenu())
        findViewById<Toolbar>(R.id.viewToolbar2)!!.setNavigationOnClickListener {
            closeSelectView()
        }
        if (findViewById<Toolbar>(R.id.viewToolbar2)!!.isSelected) {
            
        }
    }

    /**
     * Read during onCreate, so an implementation must return a usable delegate by then.
     */
    abstract val toolbarActionDelegate: AlbumToolbarActionDelegate

    protected fun openSelectView(){
        findViewById<Toolbar>(R.id.viewToolbar2)!!.visibility = View.VISIBLE
    }

    protected fun closeSelectView(){
        findViewById<Toolbar>(R.id.viewToolbar2)!!.visibility = View.GONE
    }

}
