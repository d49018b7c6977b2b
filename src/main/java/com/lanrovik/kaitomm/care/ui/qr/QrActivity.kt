/*
 * Scans a QR code with the camera, or from a picked gallery image, and returns its text to the
 * caller. CaptureManager drives the camera preview and decoding, and each lifecycle, key and
 * permission callback is forwarded to it, so it must be created in onCreate before those callbacks
 * run. A picked image is decoded into a bitmap and read with zxing's MultiFormatReader, and its
 * text is returned under the same extra key that camera scans use. The optional jsonString extra
 * supplies the label of the my-QR button and the data that QrDialog renders.
 */
package com.lanrovik.kaitomm.care.ui.qr

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.client.android.Intents
import com.google.zxing.common.HybridBinarizer
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.ViewfinderView
import com.lanrovik.kaitomm.care.R
import com.lanrovik.kaitomm.care.dialog.QrDialog

import java.io.FileNotFoundException

import org.json.JSONObject

import timber.log.Timber

class QrActivity : Activity() {

    /**
     * Request code sent along with the photo picker intent.
     */
    private val RESULT_LOAD_IMG = 1
    private var capture: CaptureManager? = null
    private var barcodeScannerView: DecoratedBarcodeView? = null
    private lateinit var viewfinderView: ViewfinderView
    private lateinit var backButton: ImageButton
    private val RESULT_SCAN_QR_OK = 200
    /**
     * Stays null when the activity is started without extras, leaving the button label empty and
     * the dialog without data.
     */
    private var jsonData: JSONObject? = null
    private var qrDialog : QrDialog? = null

    override fun onCreate(icicle: Bundle?) {

        super.onCreate(icicle)
        setContentView(R.layout.activity_qr)

        intent.extras?.let {
            val jsonString = it.getString("jsonString")
            jsonData = JSONObject(jsonString)
            Log.d("QRActivity", "jsonString : ${jsonString}")

        }

        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner)
        backButton = findViewById<View>(R.id.backBut) as ImageButton
        viewfinderView = findViewById(R.id.zxing_viewfinder_view)
        val myQRButton = findViewById<View>(R.id.myQRButton) as TextView
        // JSONObject.getString throws if the key "name" is missing, so a jsonString without it
        // makes onCreate fail.
        myQRButton.text = jsonData?.getString("name")
        myQRButton.setOnClickListener {
            showDialog()
        }




        // initializeFromIntent reads the scan options from the starting intent and any saved
        // state; decode starts a one-shot scan whose result CaptureManager returns to the caller.
        capture = CaptureManager(this, barcodeScannerView)
        capture!!.initializeFromIntent(intent, icicle)
        capture!!.decode()

        setSelectPhotoBtn()

    }

    /**
     * Returns the decoded text of the first code zxing finds in the bitmap, or null. The pixels
     * are copied as packed ARGB ints (a 1000 by 800 image needs 800,000 entries), converted to
     * luminance, binarized and decoded. Any decoding error is logged and swallowed.
     */
    private fun scanQRImage(bMap: Bitmap): String? {
        var contents: String? = null

        val intArray = IntArray(bMap.width * bMap.height)
        //copy pixel data from the Bitmap into the 'intArray' array
        bMap.getPixels(intArray, 0, bMap.width, 0, 0, bMap.width, bMap.height)

        val source = RGBLuminanceSource(bMap.width, bMap.height, intArray)
        val bitmap = BinaryBitmap(HybridBinarizer(source))

        val reader = MultiFormatReader()
        try {
            val result = reader.decode(bitmap);
            contents = result.text

        } catch (e: Exception) {
            Log.e("QrTest", "Error decoding barcode", e)
        }
        Timber.i("QRCode content: $contents")
        return contents
    }

    private fun finishWithResult(contents: String?) {
        // As zxing's capture returns a scan, so that IntentIntegrator.parseActivityResult reads it.
        val intent = Intent()
        intent.putExtra(Intents.Scan.RESULT, contents)
        // RESULT_OK is set even for an empty string, so the caller sees a successful scan with
        // empty text when the image held no code.
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Opens the system picker for any image type; the choice comes back in onActivityResult.
     */
    private fun setSelectPhotoBtn() {

        val selectPhotoBtn = findViewById<Button>(R.id.button_select_photo)
        selectPhotoBtn.setOnClickListener {
            val photoPickerIntent =
                Intent(Intent.ACTION_PICK)
            photoPickerIntent.type = "image/*"
            startActivityForResult(
                photoPickerIntent,
                RESULT_LOAD_IMG
            )
        }
    }


    override fun onActivityResult(
        reqCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(
            reqCode, resultCode,
            data
        )
        // On cancel only a toast is shown, and the activity stays open with the camera scanner
        // running.
        if (resultCode == Activity.RESULT_OK) {

            try {
                val imageUri = data?.data
                val imageStream = contentResolver.openInputStream(
                    imageUri!!
                )

                // use closes the stream once decoding is done, whether decoding succeeds or fails.
                val imageBitmap = imageStream.use { BitmapFactory.decodeStream(it) }
                // A file that is no image decodes to null and reads no code.
                val result = imageBitmap?.let { scanQRImage(it) }
                // Null and empty text both finish with an empty result, so every readable picked
                // image ends this activity.
                if (result != null && result.isNotEmpty()) {
                    finishWithResult(result)
                } else {
                    finishWithResult("")
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                Toast.makeText(
                    this, "Something went wrong", Toast.LENGTH_LONG
                ).show()
            }
        } else {
            Toast.makeText(this, "You haven't picked Image", Toast.LENGTH_LONG)
                .show()
        }
    }

    override fun onResume() {
        super.onResume()
        // capture is always set in onCreate, which runs before onResume, onPause and onDestroy.
        capture!!.onResume()
    }

    override fun onPause() {
        super.onPause()
        capture!!.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        capture!!.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        capture!!.onSaveInstanceState(outState)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The scanner view sees each key first, and only keys it does not handle go to the default
        // handling.
        return barcodeScannerView!!.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }

    /**
     * Closes without setting a result, so the caller receives RESULT_CANCELED.
     */
    fun onBackButtonClick(view: View) {
        finish()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // The camera permission result goes to CaptureManager, which needs it to open the camera
        // once access is granted.
        return capture!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun showDialog() {
        // A dialog that is still showing is dismissed first, so only one is on screen; one that
        // was already closed is simply replaced.
        qrDialog?.let {
            if (it.isShowing) {
                it.dismiss()
                qrDialog = null
            }
        }

        qrDialog = QrDialog(this).also {

            // jsonData may be null here when the activity was started without the jsonString
            // extra.
            it.updateQr(jsonData)
            it.show()
        }
    }
}
