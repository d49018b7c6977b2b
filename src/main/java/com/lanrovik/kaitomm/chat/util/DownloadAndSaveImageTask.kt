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
) : AsyncTask<String, Void, Unit>() {

    private val mContext: WeakReference<Context> = WeakReference(context)

    /**
     * Glide's get() blocks, so this must run on the background thread. If the context is gone,
     * nothing is done. A call with no URL throws.
     */
    override fun doInBackground(vararg params: String) {
        val url = params[0]
        mContext.get()?.let { context ->
            val bitmap = Glide.with(context)
                .asBitmap()
                .load(url)
                .submit()
                .get()

            val folderName = context.resources.getString(R.string.app_name)
            MediaUtils.saveImage(bitmap, context, folderName)

        }
    }

    override fun onPostExecute(result: Unit) {
        mContext.get()?.let { Toast.makeText(it, "บันทึกรูปสำเร็จ", Toast.LENGTH_LONG).show() }
    }

}
