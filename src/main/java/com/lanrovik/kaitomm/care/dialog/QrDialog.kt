/*
 * Shows a JSON payload as a QR code in a Material bottom sheet, where the user can save it to the
 * gallery, share it through a FileProvider, or start a zxing scan. The constructor builds the
 * sheet once, and updateQr must run before show so that jsonData, the bitmap and the name are set.
 * A scan opens QrActivity with the current JSON as an extra; scanned text handed to
 * updateScanResult is parsed with Gson into a QrModel. Depending on the scanned role and the
 * signed-in role, it opens a DetailDialog whose confirm sends a Retrofit updateRobot or joinRoom
 * request. Only one DetailDialog is tracked at a time, in detailDialog.
 */
package com.lanrovik.kaitomm.care.dialog

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.zxing.integration.android.IntentIntegrator
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.data.datasource.RemoteManager
import com.lanrovik.kaitomm.care.data.models.ContactModel
import com.lanrovik.kaitomm.care.data.models.QrModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.data.response.UserResponse
import com.lanrovik.kaitomm.care.enum_.Role
import com.lanrovik.kaitomm.care.ui.qr.QrActivity
import com.lanrovik.kaitomm.care.util.PermissionUtil

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import net.glxn.qrgen.android.QRCode

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * Builds the dialog eagerly in init, so the context is needed at construction; scanning and
 * gallery saving below Android Q cast it to Activity and throw if it is any other Context.
 */
class QrDialog(context: Context) {
    private val TAG = this::class.java.simpleName
    private var mContext: Context? = null
    private var mHandler: Handler? = null
    private var mTicker: Runnable? = null
    var animFadein: Animation? = null
    private var detailDialog: DetailDialog? = null
    private var mDialog: Dialog? = null
    var nameText: String? = ""
    private var mImagePreview: ImageView? = null
    private var jsonData: JSONObject? = null
    /**
     * Read only by updateQr, so a change takes effect on the next updateQr call.
     */
    var isShowScanQRView: Boolean = true
    /**
     * The last QR bitmap rendered by updateQr; the download and share buttons do nothing while it
     * is null.
     */
    private var bitmap: Bitmap? = null
    var dialogView: View? = null

    interface Listener {
        fun onPatientAdd(error: Boolean)
    }

    /**
     * Called only from the add-patient confirm, with false, right after the request is enqueued
     * and before any response arrives.
     */
    var listener: Listener? = null

    private var dismissHandler: DialogInterface.OnDismissListener? = null
    var timer: CountDownTimer? = null

    /**
     * Resolved on first use, which is when a GROUP code is scanned; later changes in the
     * repository are not seen.
     */
    private val username: String by lazy {
        KaitommTokenRepository.getUsername()
    }

    private val gson: Gson by lazy {
        Gson()
    }

    val isShowing: Boolean
        get() = mDialog!!.isShowing

    init {
        mContext = context
        createDialog()
    }

    private fun createDialog() {
        mDialog = BottomSheetDialog(mContext!!)
        mDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mDialog?.setCancelable(true)
        // Sets the peek height to the sheet's measured height so it opens fully instead of
        // half-way; requestLayout on the coordinator's parent applies it. Both lookups use !!, so
        // a missing design_bottom_sheet or a non-Coordinator parent throws.
        mDialog?.setOnShowListener { dialog ->
            val d = dialog as BottomSheetDialog
            val bottomSheet = d.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            val coordinatorLayout = bottomSheet!!.parent as CoordinatorLayout
            val behavior = BottomSheetBehavior.from(bottomSheet)
            val height = bottomSheet.height
            behavior.peekHeight = height
            coordinatorLayout.parent.requestLayout()
        }

        // Inflated with no parent, so the root's XML layout params only take effect once
        // setContentView attaches it.
        dialogView = LayoutInflater.from(mContext).inflate(R.layout.bottom_sheet_layout, null)

        mImagePreview = dialogView?.findViewById<ImageView>(R.id.imgViewQRCodePreview)

        val qrView = dialogView!!.findViewById<LinearLayout>(R.id.scanQRView)
        // Starts the capture first, then dismisses the sheet.
        qrView.setOnClickListener {
            onClickScanQr()
            dismiss()
        }

        val downloadImg = dialogView!!.findViewById<ImageView>(R.id.downloadImg)
        downloadImg.setOnClickListener {
            bitmap?.let { bmp -> saveBitmapToGallery(bmp) }
        }

        val uploadImg = dialogView!!.findViewById<ImageView>(R.id.uploadImg)
        uploadImg.setOnClickListener {
            // Each tap writes a new timestamped file into cacheDir/qr_codes and shares it.
            bitmap?.let { bmp ->
                shareFile(saveImageFile(bmp, mContext?.cacheDir, "qr_codes"))
            }
        }

        val dismissImg = dialogView!!.findViewById<ImageView>(R.id.dismissImg)
        dismissImg.setOnClickListener {
            dismiss()
        }

        // Looks up the same view as dismissImg again, only to tint its icon black with MULTIPLY.
        val dismissImgColor = dialogView!!.findViewById<ImageView>(R.id.dismissImg)
        dismissImgColor.setColorFilter(
            ContextCompat.getColor(mContext!!, R.color.black),
            PorterDuff.Mode.MULTIPLY
        )

        mDialog?.setContentView(dialogView!!)

        if (dismissHandler != null) {
            mDialog!!.setOnDismissListener(dismissHandler)
        }
    }

    /**
     * Passes the current jsonData to QrActivity as the "jsonString" extra; if updateQr has not
     * run, Kotlin turns the null into the text "null".
     */
    fun onClickScanQr() {
        val integrator = IntentIntegrator(mContext as Activity)
        integrator.addExtra("jsonString", jsonData.toString())
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
        integrator.setBeepEnabled(false)
        integrator.setCaptureActivity(QrActivity::class.java)
        integrator.initiateScan()
    }

    /**
     * dialogView must exist, which init ensures. With a null json the name is blank and the QR
     * encodes "null"; a json without a "name" key makes getString throw a JSONException.
     */
    fun updateQr(json: JSONObject?) {
        jsonData = json
        val jsonString = json.toString()
        Log.d("QRDialog", "QRDialog text : $jsonString")
        val qrView = dialogView!!.findViewById<LinearLayout>(R.id.scanQRView)
        qrView.visibility = if (isShowScanQRView) View.VISIBLE else View.GONE

        val name = dialogView!!.findViewById<TextView>(R.id.nameText)
        name.text = json?.getString("name") ?: ""

        // Renders 350 by 350 pixels with UTF-8, so non-ASCII names survive encoding.
        var qrgEncoder = QRCode.from(jsonString).withSize(350, 350).withCharset("UTF-8")

        // the bitmap is set inside the image
        bitmap = qrgEncoder.bitmap()
        mImagePreview!!.setImageBitmap(bitmap)
    }

    fun updateScanResult(scanResult: String) {
        // Any Gson parse failure shows an error toast and leaves the method without touching the
        // sheet.
        val qrResult = try {
            gson.fromJson(scanResult, QrModel::class.java)
        } catch (e: Exception) {
            Toast.makeText(mContext, "QR Code ไม่ถูกต้อง", Toast.LENGTH_LONG).show()
            return
        }

        // Scanning a NURSE code only shows a toast when the signed-in role is NURSE or DOCTOR, and
        // otherwise does nothing.
        when (qrResult.role) {
            Role.NURSE -> {
                val role = KaitommTokenRepository.getRole()
                if (role == Role.NURSE || role == Role.DOCTOR) {
                    Toast.makeText(mContext, "ไม่สามารถสแกนได้เนื่องจาก Role ไม่ถูกต้อง", Toast.LENGTH_LONG).show()
                }
            }
            Role.DOCTOR -> {
                //USER JOIN

                val projectName = jsonData?.getString("name") ?: return
                val role = jsonData?.getString("role") ?: return
                if (role == Role.GROUP.name) {
                    showAddUserDialog(qrResult.userId!!, qrResult.name, projectName)
                } else {
                    Toast.makeText(mContext, "ไม่สามารถสแกนได้เนื่องจาก Role ไม่ถูกต้อง", Toast.LENGTH_LONG).show()
                }
            }
            // The scanned code must carry a macId, or the !! below throws.
            Role.HOSPITAL_PATIENT -> {
                val projectName = jsonData?.getString("name") ?: return
                val role = jsonData?.getString("role") ?: return
                if (role == Role.GROUP.name) {
                    showAddPatientDialog(qrResult.macId!!, qrResult.name, projectName)
                } else {
                    Toast.makeText(mContext, "ไม่สามารถสแกนได้เนื่องจาก Role ไม่ถูกต้อง", Toast.LENGTH_LONG).show()
                }
            }
            // Only a NURSE or DOCTOR may join a group. The scanned name fills both the displayed
            // group field and the project argument sent to joinRoom.
            Role.GROUP -> {
                val userRole = KaitommTokenRepository.getRole()

                if (userRole == Role.NURSE || userRole == Role.DOCTOR) {
                    showJoinGroup(userRole!!, username, qrResult.name, qrResult.name)
                } else {
                    Toast.makeText(mContext, "ไม่สามารถสแกนได้เนื่องจาก Role ไม่ถูกต้อง", Toast.LENGTH_LONG).show()
                }
            }
            else -> {}
        }
    }

    fun show() {
        mDialog?.show()
    }

    fun dismiss() {
        mDialog!!.dismiss()
    }

    /**
     * Registers the device under the project with the given name; the response is ignored and
     * failures are only logged.
     */
    private fun patientJoin(macId: String, robotName: String, projectName: String) {
        RemoteManager.getInstance().service
            .updateRobot(macId, ContactModel(name = robotName, project = projectName))
            .enqueue(patientJoinCallback())
    }

    private fun userJoin(userId: String, projectName: String) {
        RemoteManager.getInstance().service.joinRoom(userId, projectName)
            .enqueue(userJoinCallback())
    }

    /**
     * Generic so it fits any response type; a success body or an HTTP error code is discarded.
     */
    private fun <T> patientJoinCallback(): Callback<T> = object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            Timber.e(t)
        }
    }

    private fun <T> userJoinCallback(): Callback<T> = object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            Timber.e(t)
        }
    }

    /**
     * Closes a previous dialog only if it is still showing; one that is not showing is simply
     * overwritten. The name field is display only, because confirm ignores field1 and uses the
     * scanned userId.
     */
    private fun showAddUserDialog(userId: String, patientName: String, projectName: String) {
        if (detailDialog != null) {
            if (detailDialog!!.isShowing) {
                detailDialog!!.dismiss()
                detailDialog = null
            }
        }
        detailDialog = DetailDialog(mContext!!, false)
        detailDialog!!.topic = "เพิ่มสมาชิกเข้ากลุ่ม"
        detailDialog!!.field1 = "ชื่อ"
        detailDialog!!.edit1 = patientName
        detailDialog!!.confirm = mContext!!.resources.getString(R.string.confirm_text)
        detailDialog!!.setDialogListener(object : DetailDialog.DialogListenerCallback {
            override fun onConfirm(dialog: DetailDialog, field1: String, field2: String) {
                userJoin(userId, projectName)

                this@QrDialog.detailDialog?.dismiss()
                this@QrDialog.detailDialog = null
            }
        })
        detailDialog!!.updateDialogContent(false)
        detailDialog!!.show()
    }

    /**
     * Unlike the user dialog, confirm sends the edited field1, so the user can rename the device
     * before it joins the project.
     */
    private fun showAddPatientDialog(macId: String, robotName: String, projectName: String) {
        if (detailDialog != null) {
            if (detailDialog!!.isShowing) {
                detailDialog!!.dismiss()
                detailDialog = null
            }
        }
        detailDialog = DetailDialog(mContext!!, true)
        detailDialog!!.topic = "แก้ไขชื่อเครื่องลูก"
        detailDialog!!.field1 = "ชื่อเรียก"
        detailDialog!!.edit1 = robotName
        detailDialog!!.confirm = "ตกลง"
        detailDialog!!.setDialogListener(object : DetailDialog.DialogListenerCallback {
            override fun onConfirm(dialog: DetailDialog, field1: String, field2: String) {
                patientJoin(macId, field1, projectName)
                listener?.onPatientAdd(false)

                this@QrDialog.detailDialog?.dismiss()
                this@QrDialog.detailDialog = null
            }
        })
        detailDialog!!.updateDialogContent(false)
        detailDialog!!.show()
    }

    /**
     * Joins as the signed-in username rather than a scanned id; the outcome is reported by a toast
     * with a success message or the HTTP status code.
     */
    private fun showJoinGroup(currentRole: Role, username: String, activityName: String, projectName: String) {
        if (detailDialog != null) {
            if (detailDialog!!.isShowing) {
                detailDialog!!.dismiss()
                detailDialog = null
            }
        }
        detailDialog = DetailDialog(mContext!!, false)
        detailDialog!!.topic = "เข้ากลุ่ม"
        detailDialog!!.field1 = "กลุ่ม"
        detailDialog!!.edit1 = activityName
        detailDialog!!.confirm = mContext!!.resources.getString(R.string.confirm_text)
        detailDialog!!.setDialogListener(object : DetailDialog.DialogListenerCallback {
            override fun onConfirm(dialog: DetailDialog, field1: String, field2: String) {
                // The request is enqueued and the dialog is dismissed at once, so the result
                // toasts appear after it has closed, through mContext.
                RemoteManager.getInstance().service.joinRoom(username, projectName)
                    .enqueue(object : Callback<UserResponse> {
                        override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                            Toast.makeText(mContext, t.message, Toast.LENGTH_SHORT).show()
                        }

                        override fun onResponse(
                            call: Call<UserResponse>,
                            response: Response<UserResponse>
                        ) {
                            if (response.isSuccessful) {
                                response.body()?.let {
                                    Toast.makeText(mContext, "เข้ากลุ่มสำเร็จ", Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                Toast.makeText(mContext, response.code().toString(), Toast.LENGTH_SHORT).show()
                            }
                        }
                    })

                this@QrDialog.detailDialog?.dismiss()
                this@QrDialog.detailDialog = null
            }
        })
        detailDialog!!.updateDialogContent(false)
        detailDialog!!.show()
    }

    /**
     * An IOException is only logged and the File is still returned, so callers may get a missing
     * or partial file.
     */
    private fun saveImageFile(
        bitmap: Bitmap,
        parent: File?,
        subDirectory: String
    ): File {
        val pictureFile = getFile(File(parent, subDirectory))

        try {
            FileOutputStream(pictureFile).use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                it.flush()
            }

        } catch (e: IOException) {
            Timber.e(e)
        }

        return pictureFile
    }

    /**
     * mkdir creates only the last path level, so the parent must already exist. Names come from
     * the current epoch milliseconds, giving <millis>.jpg.
     */
    private fun getFile(file: File): File {
        if (!file.exists()) {
            val result = file.mkdir()
            if (!result) Timber.e("Directory not created")
        }
        return File(file, "${System.currentTimeMillis()}.jpg")
    }

    /**
     * From Android Q on, MediaStore places the image under Pictures/subDirectory and needs no
     * storage permission. Below Q, the file is written directly to the public Pictures directory
     * and its path goes into the DATA column.
     */
    private fun saveBitmapToGallery(bitmap: Bitmap, subDirectory: String = "KaitommHospital") {
        val directory = Environment.DIRECTORY_PICTURES

        val values = ContentValues()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "${System.currentTimeMillis()}.jpg")
                put(MediaStore.Images.Media.RELATIVE_PATH, "$directory/$subDirectory")
            }
        } else {
            val result = PermissionUtil.checkPermissions(
                mContext as Activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                1
            )
            // When checkPermissions returns false, a failure toast is shown and nothing is saved;
            // the user has to tap download again.
            if (!result) {
                Toast.makeText(mContext, "บันทึกไม่สำเร็จ", Toast.LENGTH_LONG).show()
                return
            } else {
                values.put(
                    MediaStore.Images.Media.DATA,
                    saveImageFile(bitmap, Environment.getExternalStoragePublicDirectory(directory), subDirectory).absolutePath
                )
            }
        }

        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }

        val uri = mContext?.contentResolver?.insert(collection, values)
        // Only on Q and later are the bytes streamed into the inserted row, as JPEG; below Q,
        // saveImageFile has already written them.
        if (mContext != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mContext?.contentResolver?.openOutputStream(uri!!, "w")?.use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
            }
        }

        // Shown whenever this point is reached, even if insert returned null.
        Toast.makeText(mContext, "บันทึกสำเร็จ", Toast.LENGTH_LONG).show()
    }

    /**
     * The authority "<packageName>.FileProvider" has to match the provider declared for the app,
     * or getUriForFile throws.
     */
    private fun shareFile(image: File) {
        val uri = FileProvider.getUriForFile(
            mContext!!,
            "${mContext?.packageName}.FileProvider",
            image
        )

        Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_STREAM, uri)
            type = "image/jpeg"

            // Replaces the "image/jpeg" type set above with the type the resolver reports; the
            // read-grant flag lets the chosen app open the content URI.
            setDataAndType(uri, mContext?.contentResolver?.getType(uri))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            mContext?.startActivity(Intent.createChooser(this, "Share"))
        }
    }
}
