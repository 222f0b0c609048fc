/*
 * A dialog fragment with two step buttons whose clicks call handlers set through chained setters,
 * passing the dialog itself so a handler can dismiss it.
 */
package cn.renvofen.acase.ui.home

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import cn.renvofen.acase.R
import cn.renvofen.caeuicore.widget.PressTextView

class ConnectionStepDialog : DialogFragment() {
    /**
     * Plain fields, not saved in arguments or state, so a dialog recreated by the FragmentManager
     * has no handlers and its buttons do nothing.
     */
    private var step1ClickHandler: ((ConnectionStepDialog) -> Unit)? = null
    private var step2ClickHandler: ((ConnectionStepDialog) -> Unit)? = null

    override fun getDialog(): Dialog? {
        return super.getDialog()
    }

    /**
     * Returns this so both handlers can be set in one chain before showing; a later call replaces
     * the earlier handler.
     */
    fun setStep1ClickHandler(handler: ((ConnectionStepDialog) -> Unit)): ConnectionStepDialog {
        this.step1ClickHandler = handler
        return this
    }

    fun setStep2ClickHandler(handler: ((ConnectionStepDialog) -> Unit)): ConnectionStepDialog {
        this.step2ClickHandler = handler
        return this
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_connection_step, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<PressTextView>(R.id.viewActionStep1)!!.setOnClickListener {
            step1ClickHandler?.invoke(this)
        }
        requireView().findViewById<PressTextView>(R.id.viewActionStep2)!!.setOnClickListener {
            step2ClickHandler?.invoke(this)
        }
    }
}
