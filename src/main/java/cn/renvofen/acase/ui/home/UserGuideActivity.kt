/*
 * Shows the user guide as three fixed images in order, through a GuideImageListAdapter set on the
 * layout's image container.
 */
package cn.renvofen.acase.ui.home

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import cn.renvofen.acase.R

import kotlinx.android.synthetic.main.activity_user_guide2.*

class UserGuideActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_guide2)
        viewImageContainer.adapter = GuideImageListAdapter(arrayOf(R.drawable.pic_ug_index1,R.drawable.pic_ug_index2,R.drawable.pic_ug_index3))
    }
}
