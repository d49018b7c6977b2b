/*
 * Wraps an Android Dialog that shows a topic, an optional detail line and up to two labelled
 * inputs, and reports what was entered through a listener. The constructor builds the dialog and
 * inflates dialog_detail once. Callers then set the public string fields, call updateDialogContent
 * to copy them into the views and bind the buttons, and finally call show.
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
import android.widget.EditText
import android.widget.TextView
import com.lanrovik.kaitomm.care.R

/**
 * canEdit is read only once, from init, so it is fixed at construction. When false, both inputs
 * are disabled and greyed, and onConfirm returns only the text that updateDialogContent put in
 * them.
 */
class DetailDialog(context: Context, val canEdit:Boolean) {
    private val TAG = DetailDialog::class.java.simpleName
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

    var topic: String? = ""
    var detail: String? = ""
    var field1: String? = ""
    var  edit1: String? = ""
    var  field2: String? = ""
    var  edit2: String? = ""

    var confirm:String? = ""
    var cancel: String? = ""

    /**
     * mDialog is assigned in createDialog during init, so this non-null assertion holds for every
     * constructed instance.
     */
    val isShowing: Boolean
        get() = mDialog!!.isShowing()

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

        // This runs when the dialog is cancelled, for example by the back key. A plain dismiss()
        // does not trigger it, which is why the close button calls onCancel itself.
        mDialog!!.setOnCancelListener {
            callbackDialog?.onCancel()
        }

        inflater = LayoutInflater.from(mContext)
        dialogView = inflater.inflate(R.layout.dialog_detail, null)

        if (!canEdit) {
            dialogView!!.findViewById<EditText>(R.id.editText1).isEnabled = false
            dialogView!!.findViewById<EditText>(R.id.editText1).setTextColor(Color.GRAY)

            dialogView!!.findViewById<EditText>(R.id.editText2).isEnabled = false
            dialogView!!.findViewById<EditText>(R.id.editText2).setTextColor(Color.GRAY)
        }


        // Clears the second row, so it stays hidden unless the caller sets field2 before calling
        // updateDialogContent.
        field2 = ""
        edit2 =""

        mDialog!!.setContentView(dialogView!!)

        if (dismissHandler != null) {
            mDialog!!.setOnDismissListener(dismissHandler)
        }
    }

    /**
     * isPlaceholder chooses whether edit1 and edit2 become hints or real text. For example, edit1
     * = "Name" with true shows an empty box hinting Name, and onConfirm receives "" for it unless
     * the user types.
     */
    fun updateDialogContent(isPlaceholder: Boolean) {

        dialogView!!.findViewById<TextView>(R.id.topicText).setText(topic?:"")
        // Rows are only ever switched to GONE here, never back to VISIBLE, so a later call with
        // filled values leaves rows that an earlier call hid still hidden.
        if(this.detail.isNullOrBlank())
        {
            dialogView!!.findViewById<TextView>(R.id.detailText).visibility =View.GONE
        }else{
            dialogView!!.findViewById<TextView>(R.id.detailText).setText(this.detail)
        }

        dialogView!!.findViewById<TextView>(R.id.fieldText1).setText(field1?:"")
        dialogView!!.findViewById<TextView>(R.id.fieldText2).setText(field2?:"")

        if(isPlaceholder){
            dialogView!!.findViewById<EditText>(R.id.editText1).setHint(edit1?:"")
            dialogView!!.findViewById<EditText>(R.id.editText2).setHint(edit2?:"")
        }else {
            dialogView!!.findViewById<EditText>(R.id.editText1).setText(edit1?:"")
            dialogView!!.findViewById<EditText>(R.id.editText2).setText(edit2?:"")
        }

        if(this.field1.isNullOrBlank()){
            dialogView!!.findViewById<TextView>(R.id.fieldText1).visibility =View.GONE
            dialogView!!.findViewById<EditText>(R.id.editText1).visibility = View.GONE
        }

        // Unlike the first row, this checks only for the exact empty string, so a null or "  "
        // value keeps the row visible with blank text.
        if(this.field2 == ""){
            dialogView!!.findViewById<TextView>(R.id.fieldText2).visibility =View.GONE
            dialogView!!.findViewById<EditText>(R.id.editText2).visibility = View.GONE
        }



        if(!this.confirm.isNullOrBlank()) {
            dialogView!!.findViewById<Button>(R.id.ConfirmBtn).setText(this.confirm)
        }

        // Confirm does not dismiss the dialog. The listener receives this instance so it can check
        // both strings and call dismiss itself.
        dialogView!!.findViewById<Button>(R.id.ConfirmBtn).setOnClickListener {
            callbackDialog?.run {
                onConfirm(
                    this@DetailDialog,
                    dialogView!!.findViewById<EditText>(R.id.editText1).text.toString(),
                    dialogView!!.findViewById<EditText>(R.id.editText2).text.toString()
                )
            }
        }

        // A null cancel hides the close button, a blank one keeps the layout's own label, and any
        // other value, such as "Back", replaces that label.
        if (this.cancel == null) {
            dialogView!!.findViewById<Button>(R.id.CloseBut).visibility = View.GONE
        }else{
            if(!this.cancel.isNullOrBlank()){
                dialogView!!.findViewById<Button>(R.id.CloseBut).text = this.cancel
            }
        }

        dialogView!!.findViewById<Button>(R.id.CloseBut).setOnClickListener {
            callbackDialog?.onCancel()
            dismiss()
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

    interface DialogListenerCallback {
        fun onConfirm(detailDialog:DetailDialog,field1:String, field2:String)
        /**
         * The empty default body lets implementers override only onConfirm.
         */
        fun onCancel() {

        }

    }


}
