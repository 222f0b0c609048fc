/*
 * A dialog built from dialog_download_opt with two buttons. The first button only dismisses the
 * dialog. The second runs the listener given to setActionClickListener and then dismisses.
 */
package cn.renvofen.caeuicore.album

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import cn.renvofen.caeuicore.R
import cn.renvofen.caeuicore.widget.PressTextView

class DownloadOptDialog : DialogFragment() {

    /**
     * Kept only in memory, so if the dialog is recreated the second button just dismisses.
     */
    private var actionClickListener: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_download_opt, container, false)
    }

    fun setActionClickListener(block: () -> Unit) {
        actionClickListener = block
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<PressTextView>(R.id.viewActionButton1)!!.setOnClickListener {
            dismiss()
        }
        view.findViewById<PressTextView>(R.id.viewActionButton2)!!.setOnClickListener {
            actionClickListener?.invoke()
            dismiss()
        }
    }
}
