/*
 * Confirm-style dialog that shows an optional topic and message and reports the confirm tap
 * through DialogListenerCallback. The constructor builds the platform Dialog, fills in the text
 * and wires the buttons. Users can cancel it, and both close controls go through dismiss().
 * setDialogListener has to be called before the user can press confirm.
 */
package com.lanrovik.kaitomm.care.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.CountDownTimer
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.lanrovik.kaitomm.care.R

/**
 * A null topic or message is shown as empty text rather than failing.
 */
class DeleteDialog(context: Context,
                   private val topic: String?,
                   private val message: String?) {

    private val TAG = DeleteDialog::class.java.simpleName

    private val mContext: Context = context
    private var mDialog: Dialog? = null
    private var dialogListener: DialogListenerCallback? = null
    private var mHandler: Handler? = null
    private var mTicker: Runnable? = null
    private var dismissHandler:
        DialogInterface.OnDismissListener? = null
    var dialogView: View? = null

    interface DialogListenerCallback {
        fun onConfirm()
    }

    var animFadein: Animation? = null
    var timer: CountDownTimer? = null
    var timeText: TextView? = null
    var butCancel: Button? = null

    init {
        createDialog()
    }

    private fun createDialog() {
        mDialog = Dialog(mContext)
        mDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Unlike CallingDialog, back presses and outside touches close this dialog.
        mDialog!!.setCancelable(true)
        dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_delete, null)

        dialogView!!.findViewById<TextView>(R.id.topicText).text = topic ?: ""
        dialogView!!.findViewById<TextView>(R.id.messageText).text = message ?: ""

        // Confirm only calls the listener and leaves the dialog open, so the listener decides
        // whether to dismiss. A tap before setDialogListener hits the non-null assertion and
        // throws NullPointerException.
        dialogView!!.findViewById<Button>(R.id.ConfirmBtn)!!
            .setOnClickListener { dialogListener!!.onConfirm() }

        // The close button and the close image both call dismiss(), so they behave identically.
        dialogView!!.findViewById<Button>(R.id.CloseBut)!!
            .setOnClickListener { dismiss() }

        dialogView!!.findViewById<ImageView>(R.id.closeImg)!!
            .setOnClickListener { dismiss() }

        mDialog!!.setContentView(dialogView!!)
        if (dismissHandler != null)
            mDialog!!.setOnDismissListener(dismissHandler)
    }

    /**
     * This is read live from the Dialog on each access, so it reflects dismissals from any source.
     */
    val isShowing: Boolean
        get() = mDialog!!.isShowing

    fun show() {
        mDialog!!.show()
    }

    fun dismiss() {
        mDialog!!.dismiss()
    }

    fun setDialogListener(listener: DialogListenerCallback) {
        dialogListener = listener
    }
}
