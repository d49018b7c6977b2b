/*
 * Fragment dialog that collects a location and a reference number and hands both to an optional
 * listener when the user saves. A caller gets an instance from newInstance, assigns listener, then
 * shows it. onCreateView inflates the layout, and onViewCreated wires the cancel and save buttons.
 */
package com.lanrovik.kaitomm.care.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.lanrovik.kaitomm.care.R

class AddGroupDialog : DialogFragment() {
    interface Listener {
        fun onClick(location: String, refNo: String)
    }

    companion object {
        fun newInstance(): AddGroupDialog {
            return AddGroupDialog()
        }
    }

    /**
     * This is kept only on this instance and not in arguments or saved state, so a recreated
     * fragment has no listener until one is assigned again.
     */
    var listener: Listener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_add_group, null)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val cancelBtn = view.findViewById<Button>(R.id.cancelButton)
        val saveBtn = view.findViewById<Button>(R.id.saveButton)
        val locationET = view.findViewById<EditText>(R.id.locationEditText)
        val refNoET = view.findViewById<EditText>(R.id.refNoEditText)
        cancelBtn?.setOnClickListener {
            dialog?.cancel()
        }
        saveBtn?.setOnClickListener {
            // The listener is notified before the dialog is dismissed, and with no listener set
            // the entered text is dropped while the dialog still closes.
            listener?.onClick(locationET?.text.toString(), refNoET?.text.toString())
            dialog?.dismiss()
        }
    }
}
