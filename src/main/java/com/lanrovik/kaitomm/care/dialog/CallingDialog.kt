/*
 * Wraps a platform Dialog that fills the screen, cannot be cancelled by the user and shows the
 * request-calling layout. The Dialog is built once during construction, and isShowing, show and
 * dismiss all delegate to that same instance. setDialogListener only stores the callback.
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
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.widget.Button
import android.widget.TextView
import com.lanrovik.kaitomm.care.R

class CallingDialog(context: Context) {
    private val TAG = CallingDialog::class.java.simpleName

    private val mContext: Context = context
    private var mDialog: Dialog? = null
    private var callbackDialog: DialogListenerCallback? = null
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

    /**
     * Building the dialog here means mDialog is set before any public method runs, which the
     * non-null assertions in those methods rely on.
     */
    init {
        createDialog()
    }

    private fun createDialog() {
        mDialog = Dialog(mContext)
        // The title feature has to be requested before setContentView, because the platform
        // rejects feature requests once content exists.
        mDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A transparent background combined with MATCH_PARENT width and height lets the inflated
        // view cover the whole screen without the default dialog frame.
        mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mDialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Back presses and outside touches do not close it, so only an explicit dismiss() call
        // removes it.
        mDialog!!.setCancelable(false)
        dialogView =
            LayoutInflater.from(mContext)
                .inflate(R.layout.fragment_request_calling, null)
        mDialog!!.setContentView(dialogView!!)
        if (dismissHandler != null)
            mDialog!!.setOnDismissListener(dismissHandler)
    }

    fun isShowing(): Boolean {
        return mDialog!!.isShowing
    }

    fun show() {
        mDialog!!.show()
    }

    fun dismiss() {
        mDialog!!.dismiss()
    }

    fun setDialogListener(listener: DialogListenerCallback) {
        callbackDialog = listener
    }
}
