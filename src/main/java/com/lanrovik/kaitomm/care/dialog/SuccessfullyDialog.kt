/*
 * Wraps an Android Dialog that shows the constructor's topic and message in an inflated layout on
 * a transparent window. The constructor stores both texts and builds the dialog at once, so show,
 * dismiss and isShowing work right after construction. The confirm button forwards to whichever
 * DialogListenerCallback was last passed to setDialogListener. The close button and the close
 * image both just dismiss. The listener is read at click time, so it may be set before or after
 * show.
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

class SuccessfullyDialog(context: Context, topic: String?, message: String?) {

    private val TAG: String = SuccessfullyDialog::class.java.simpleName

    private var mContext: Context?
    private var mDialog: Dialog? = null
    private val topic: String?
    private val message: String?
    private var dismissHandler: DialogInterface.OnDismissListener? = null
    private var callbackDialog: DialogListenerCallback? = null

    private var mHandler: Handler? = null
    private var mTicker: Runnable? = null

    var timer: CountDownTimer? = null

    var dialogView: View? = null
    var butCancel: android.widget.Button? = null
    var timeText: TextView? = null

    var animFadein: Animation? = null


    /**
     * Reads the wrapped dialog, which init always creates, so this works from construction on.
     */
    val isShowing: Boolean
        get() = mDialog!!.isShowing


    init {

        mContext = context
        dismissHandler = null

        this.topic = topic
        this.message = message

        // Must run after topic and message are assigned, because createDialog copies them into the
        // text views.
        createDialog()
    }

    /**
     * Implemented by callers to react to confirm; the dialog does not dismiss itself on confirm.
     */
    interface DialogListenerCallback {
        fun onConfirm()
    }

    private fun createDialog() {
        mDialog = Dialog(this.mContext!!)
        mDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mDialog!!.setCancelable(true)

        val inflater = LayoutInflater.from(mContext)
        dialogView = inflater.inflate(R.layout.dialog_successfully, null)

        val topicText = dialogView!!.findViewById<TextView>(R.id.topicText)
        // A null topic or message shows as blank text rather than failing.
        topicText.text = topic ?: ""

        val messageText = dialogView!!.findViewById<TextView>(R.id.messageText)
        messageText.text = message ?: ""

        val confirmBtn = dialogView!!.findViewById<Button>(R.id.ConfirmBtn)
        confirmBtn.setOnClickListener {
            // With no listener set, a confirm tap does nothing and the dialog stays open.
            callbackDialog?.onConfirm()
        }

        val closeBtn = dialogView!!.findViewById<Button>(R.id.CloseBut)
        closeBtn.setOnClickListener {
            dismiss()
        }

        val closeImg = dialogView!!.findViewById<ImageView>(R.id.closeImg)
        closeImg.setOnClickListener {
            dismiss()
        }

        mDialog!!.setContentView(dialogView!!)

        if (dismissHandler != null) {
            mDialog!!.setOnDismissListener(dismissHandler)
        }
    }


    fun show() {
        mDialog!!.show()
    }

    fun dismiss() {
        mDialog!!.dismiss()
    }

    fun setDialogListener(listener: DialogListenerCallback) {
        this.callbackDialog = listener
    }

}
