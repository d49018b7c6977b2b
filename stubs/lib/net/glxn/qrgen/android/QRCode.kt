/*
 * Stand-in for QRGen's Android QRCode (com.github.kenglxn.QRGen:android, which no registry
 * serves): the members that the app calls, handing on to zxing core for the QR matrix.
 */
package net.glxn.qrgen.android

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

class QRCode private constructor(private val text: String) {
    private var width = 125
    private var height = 125
    private val hints = mutableMapOf<EncodeHintType, Any>()

    companion object {
        fun from(text: String): QRCode = QRCode(text)
    }

    fun withSize(width: Int, height: Int): QRCode {
        this.width = width
        this.height = height
        return this
    }

    fun withCharset(charset: String): QRCode {
        hints[EncodeHintType.CHARACTER_SET] = charset
        return this
    }

    /**
     * The code drawn black on white.
     */
    fun bitmap(): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, hints)
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
