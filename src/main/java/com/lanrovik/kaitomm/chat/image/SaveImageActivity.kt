/*
 * Shows an image whose URL arrives in the launching intent and lets the user save it to the
 * device. onCreate reads the URL extra, loads it into the image view with Glide, and wires the
 * save button to a storage-permission check through Dexter. When Dexter reports back, a
 * DownloadAndSaveImageTask is started with the URL. The up arrow in the action bar closes the
 * activity.
 */
package com.lanrovik.kaitomm.chat.image

import android.Manifest
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.lanrovik.kaitomm.chat.R
import com.lanrovik.kaitomm.chat.util.DownloadAndSaveImageTask

class SaveImageActivity : AppCompatActivity() {
	companion object{
		const val EXTRA_URL_IMAGE : String = "EXTRA_URL_IMAGE"
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_save_image)

		supportActionBar?.title = "Image"
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.setDisplayShowHomeEnabled(true)

		// url is null when the extra is absent; in that case the save button's check still runs,
		// but no download is started.
		val url = intent?.getStringExtra(EXTRA_URL_IMAGE)
		Glide.with(this).load(url).into(findViewById<ImageView>(R.id.messageImage))
		findViewById<ImageView>(R.id.saveImage).setOnClickListener {
			checkPermissionAndDownload(url)
		}
	}

	private fun checkPermissionAndDownload(url: String?){
		Dexter.withActivity(this).withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(object : MultiplePermissionsListener{
			override fun onPermissionsChecked(report: MultiplePermissionsReport) {
				//download
				if(url != null){
					// The report's contents are not read here: the task starts whenever a URL is
					// present, once Dexter has finished the check.
					DownloadAndSaveImageTask(this@SaveImageActivity).execute(url)
				}
			}

			override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?, token: PermissionToken) {
				// Continuing the token lets Dexter go on to the system permission request instead
				// of stopping at the rationale step.
				token.continuePermissionRequest()
			}

		}).check()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if(item.itemId == android.R.id.home){
			finish()
		}
		// Returns true for every item, so every selection counts as handled; only the home item
		// finishes the activity.
		return true
	}
}
