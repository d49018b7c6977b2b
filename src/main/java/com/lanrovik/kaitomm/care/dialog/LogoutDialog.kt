/*
 * Wraps an Android Dialog built from dialog_logout. Its confirm button forwards to a listener,
 * while its close button and close image only dismiss it. The constructor inflates and wires
 * everything, so a caller just sets the listener and calls show. Confirming leaves the dialog
 * open, and closing it is up to the listener.
 */
package com.lanrovik.kaitomm.care.dialog

import android.annotation.SuppressLint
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

class LogoutDialog(context: Context,  private val topic: String?,  private val message: String?) {
    private val TAG = SuccessfullyDialog::class.java.simpleName
    private val mContext = context
    private var mDialog: Dialog? = null
    private var callbackDialog: DialogListenerCallback? = null
    var dialogView: View? = null
    var timer : CountDownTimer? = null
    var timeText: TextView? = null
    var butCancel: Button? = null
    var animFadein: Animation? = null

    private var mHandler: Handler? = null
    private var mTicker: Runnable? = null

    /**
     * mDialog is assigned during init, so this non-null assertion holds once the constructor
     * returns.
     */
    fun isShowing():Boolean {
        return mDialog!!.isShowing()
    }

    private var dismissHandler: DialogInterface.OnDismissListener? = null
    init {
        createDialog()
    }


    @SuppressLint("InflateParams")
    private fun createDialog() {

        val inflater: LayoutInflater

        mDialog = Dialog(mContext)
        mDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val window = mDialog!!.getWindow()
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        mDialog!!.setCancelable(true)

        inflater = LayoutInflater.from(mContext)
        dialogView = inflater.inflate(R.layout.dialog_logout, null)

        // The listener is read at click time, so it may be set after construction. If none is set,
        // confirm does nothing.
        dialogView!!.findViewById<Button>(R.id.ConfirmBtn).setOnClickListener {
            callbackDialog?.run {
                onConfirm()
            }
        }

        // Both close controls dismiss the dialog without any callback, and because the dialog is
        // cancelable the back key closes it too, so the caller only ever hears about confirmation.
        dialogView!!.findViewById<Button>(R.id.CloseBut).setOnClickListener {
            dismiss()
        }

        dialogView!!.findViewById<ImageView>(R.id.closeImg).setOnClickListener {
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
        callbackDialog = listener
    }

    /**
     * With only this method, no close or cancel event ever reaches the caller.
     */
    interface DialogListenerCallback {
        fun onConfirm()
    }

}
