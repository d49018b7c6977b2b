package com.lanrovik.kaitomm.chat.util

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.widget.Toast
import com.bumptech.glide.Glide
import com.lanrovik.kaitomm.chat.R
import java.lang.ref.WeakReference

class DownloadAndSaveImageTask(
    context: Context
) : AsyncTask<String, Void, Boolean>() {

    private val mContext: WeakReference<Context> = WeakReference(context)

    /**
     * Glide's get() blocks, so this must run on the background thread. Returns whether the picture
     * was saved: not if the context is gone or the download or the save fails. A call with no URL
     * throws.
     */
    override fun doInBackground(vararg params: String): Boolean {
        val url = params[0]
        return mContext.get()?.let { context ->
            try {
                val bitmap = Glide.with(context)
                    .asBitmap()
                    .load(url)
                    .submit()
                    .get()

                val folderName = context.resources.getString(R.string.app_name)
                MediaUtils.saveImage(bitmap, context, folderName)
            } catch (e: Exception) {
                false
            }
        } ?: false
    }

    override fun onPostExecute(result: Boolean) {
        if (result) mContext.get()?.let { Toast.makeText(it, "บันทึกรูปสำเร็จ", Toast.LENGTH_LONG).show() }
    }

}
