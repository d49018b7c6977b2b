/*
 * Decides where the app goes at launch. onCreate either shows a crash report passed under
 * EXTRA_CRASH or asks the server whether a high-priority update is pending. Once past both,
 * retrieveUser picks the care or kiosk flavor path. The care path fetches the signed-in user with
 * a blocking call on the io scheduler, while the kiosk path asks for READ_PHONE_STATE, reads the
 * device serial and looks the user up by it asynchronously. Both paths save the user and then
 * route to info, home or a fallback screen, and home is reached only after loginChat is started.
 */
package com.lanrovik.kaitomm.care

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.lanrovik.kaitomm.care.data.datasource.RemoteManager
import com.lanrovik.kaitomm.care.data.models.UserModel
import com.lanrovik.kaitomm.care.data.repository.KaitommTokenRepository
import com.lanrovik.kaitomm.care.dialog.DetailDialog
import com.lanrovik.kaitomm.care.enum_.Role
import com.lanrovik.kaitomm.care.ui.home.HomeActivity
import com.lanrovik.kaitomm.care.ui.info.InfoActivity
import com.lanrovik.kaitomm.care.ui.kiosk.KioskIdleActivity
import com.lanrovik.kaitomm.care.ui.login.LoginActivity
import com.lanrovik.kaitomm.care.util.Utils
import com.lanrovik.kaitomm.chat.rocketchat.LiveChatService

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * Has no fields. Each step hands its result on through Rx subscribers or Retrofit callbacks rather
 * than through shared state.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Sets immersive full-screen flags before any dialog or navigation, so the launch screen
        // shows without status or navigation bars.
        hideSystemUI()

        // With VERSION_CODE 42 and VERSION_NAME "1.4.2", this shows "Version 42 (1.4.2)".
        findViewById<TextView>(R.id.versionTextView).text =
            "Version ${BuildConfig.VERSION_CODE} (${BuildConfig.VERSION_NAME})"

        // A non-null extra means the launcher was opened with a crash report. That branch goes
        // straight to retrieveUser after the dialog and never runs the update check.
        val crashLog = intent.getStringExtra(EXTRA_CRASH)
        if (crashLog != null) {
            val dialog = DetailDialog(this, false)
            dialog.topic = getString(R.string.application_error_topic)
            dialog.detail = getString(R.string.support_error_text) + crashLog
            dialog.confirm = getString(R.string.close_text)
            // Only the confirm text is set; the cancel text is left null.
            dialog.cancel = null

            dialog.setDialogListener(object : DetailDialog.DialogListenerCallback {
                override fun onConfirm(
                    dialog: DetailDialog,
                    field1: String,
                    field2: String
                ) {
                    dialog.dismiss()
                    // Confirming dismisses the dialog first, then continues with the same user
                    // lookup as a normal launch.
                    retrieveUser()
                }

                override fun onCancel() {
                    super.onCancel()
                    // Cancelling also continues to the user lookup, so the crash dialog never
                    // stops the launch flow.
                    retrieveUser()
                }
            })
            dialog.updateDialogContent(false)
            dialog.show()
        } else {
            // Without a crash report, the update check runs first and itself calls retrieveUser
            // unless a forced update is shown.
            checkUpdate()
        }

    }

    override fun onResume() {
        super.onResume()
    }

    internal fun navigateToHome() {
        val intent = Intent(this, HomeActivity::class.java)
        // With FLAG_ACTIVITY_CLEAR_TOP, if HomeActivity is already in the task, the activities
        // above it are cleared instead of a second copy being stacked. The other navigate methods
        // use the flag the same way.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    private fun navigateToInfo() {
        val intent = Intent(this, InfoActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    private fun navigateToLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    /**
     * The value is put under the "phoneNumber" key; both routing paths pass the user's username
     * here.
     */
    internal fun navigateToInfo(phoneNumber: String?) {
        val intent = Intent(this, InfoActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("phoneNumber", phoneNumber)
        startActivity(intent)
    }

    internal fun navigateToKioskIdle() {
        val intent = Intent(this, KioskIdleActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    private fun retrieveUser() {

        // Only the "care" and "kiosk" flavors start a lookup; any other flavor name matches
        // neither branch.
        if (BuildConfig.FLAVOR.contentEquals("care")) {
            retrieveAuthUser()
        } else if (BuildConfig.FLAVOR.contentEquals("kiosk")) {
            retrieveKioskUser()
        }
    }

    /**
     * getUserData() blocks, so it runs on the io scheduler. Emits true once the user is saved and
     * routed, and false on a null body or a non-blank error. An error is logged and, as false,
     * goes to login.
     */
    private fun retrieveAuthUser() {
        Single.create<Boolean> { emitter ->
            val user = RemoteManager.getInstance().service.getUserData().execute().body()

            Timber.i("[MainActivity] user: ${Gson().toJson(user)}")
            // A user is accepted only when the body parsed and its error field is null, empty or
            // whitespace.
            if (user != null && user.error.isNullOrBlank()) {

                // Save user data
                KaitommTokenRepository.saveUser(this@MainActivity, user, Role.HOME_PATIENT)

                // A null verify throws inside create, and the exception arrives at onError, which
                // clears user data and opens login.
                if (user.verify!!) {
                    // A missing first or last name sends the user to InfoActivity to complete the
                    // profile before home.
                    if (user.firstName.isNullOrEmpty() || user.lastName.isNullOrEmpty()) {
                        navigateToInfo(user.username)
                    } else {
                        // loginChat runs its own Single on the io scheduler, so the chat login
                        // does not hold up navigateToHome.
                        loginChat(user)
                        navigateToHome()
                    }
                } else {
                    navigateToLogin()
                }
                emitter.onSuccess(true)
            } else {
                emitter.onSuccess(false)
            }

        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    Timber.e(it)
                    KaitommTokenRepository.removeUserData()
                    navigateToLogin()
                    finish()
                },
                onSuccess = {
                    if (!it) {
                        // Clearing stored user data on a rejected response means no partly saved
                        // user remains before login.
                        KaitommTokenRepository.removeUserData()
                        navigateToLogin()
                    }
                    finish()
                }
            )
    }

    private fun retrieveKioskUser() {
        // Reading the serial number needs READ_PHONE_STATE, so the kiosk lookup only runs from the
        // permission result.
        Dexter.withActivity(this)
            .withPermissions(Manifest.permission.READ_PHONE_STATE)
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    if (report.areAllPermissionsGranted()) {
                        // Utils.getSerialNo is called only after the grant above; an empty or null
                        // result starts no request.
                        val serialNo = Utils.getSerialNo(this@MainActivity)
                        Timber.i("[MainActivity] serial: $serialNo")

                        if (!serialNo.isNullOrEmpty()) {
                            RemoteManager.getInstance().service.getKioskUser(
                                serialNo,
                                BuildConfig.APPLICATION_ID
                            ).enqueue(object :
                                Callback<UserModel> {
                                // Any transport failure, such as no network, leaves the kiosk on
                                // the idle screen.
                                override fun onFailure(call: Call<UserModel>, t: Throwable) {
                                    navigateToKioskIdle()
                                }

                                override fun onResponse(
                                    call: Call<UserModel>,
                                    response: Response<UserModel>
                                ) {
                                    // body() is null for non-2xx responses, which falls to the
                                    // else branch below and shows the idle screen.
                                    val user = response.body()

                                    if (user != null) {
                                        if (user.error.isNullOrBlank()) {
                                            Timber.i("[MainActivity] user: ${Gson().toJson(user)}")

                                            // Save user data
                                            KaitommTokenRepository.saveUser(
                                                this@MainActivity,
                                                user,
                                                Role.HOME_PATIENT
                                            )

                                            // An unverified kiosk user goes to the idle screen
                                            // rather than to login, unlike the care path.
                                            if (user.verify!!) {
                                                if (user.firstName.isNullOrEmpty() || user.lastName.isNullOrEmpty()) {
                                                    navigateToInfo(user.username)
                                                } else {
                                                    loginChat(user)
                                                    navigateToHome()
                                                }
                                            } else {
                                                navigateToKioskIdle()
                                            }
                                        }
                                    } else {
                                        navigateToKioskIdle()
                                    }
                                }
                            })
                        }
                    } else {
                        // Without the permission no serial can be read: the kiosk waits idle.
                        navigateToKioskIdle()
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: MutableList<PermissionRequest>?,
                    token: PermissionToken?
                ) {
                    // Continuing the request lets the system permission prompt appear. Without it
                    // the request would stay pending and onPermissionsChecked would not run.
                    token?.continuePermissionRequest()
                }
            })
            .check()
    }

    internal fun loginChat(user: UserModel) {
        // Blocking chatLogin() runs on the io scheduler. Success finishes this activity whether or
        // not chat credentials came back.
        Single.create<Boolean> { emitter ->
            val chatResult = RemoteManager.getInstance().service.chatLogin().execute().body()

            Timber.i("[MainActivity] chat result: ${Gson().toJson(chatResult)}")
            chatResult?.let {
                val intent = Intent(this, LiveChatService::class.java)
                intent.action = "action.CHAT_START"
                intent.putExtra("userId", chatResult.userId)
                intent.putExtra("authToken", chatResult.authToken)
                // Passes the chat userId and authToken to LiveChatService with action
                // "action.CHAT_START".
                startService(intent)
                emitter.onSuccess(true)
            } ?: run {
                // A null body emits false; onSuccess still finishes the activity, and the service
                // is not started.
                emitter.onSuccess(false)
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    Timber.e(it)
                },
                onSuccess = {
                    finish()
                }
            )
    }

    /**
     * Blocking check that returns true only when the server's Android versionCode is above the
     * app's and updatePriority is "high". Example: app 40, live 42, "high" gives true; app 42,
     * live 42 gives false.
     */
    private fun requireUpdate(): Boolean {
        val versionInfo =
            RemoteManager.getInstance().service.getVersionInfo("ktcare").execute().body()

        Timber.i("[MainActivity] versionInfo: ${Gson().toJson(versionInfo)}")
        return if (versionInfo != null) {
            val appVersionCode = BuildConfig.VERSION_CODE
            // A missing android block or versionCode becomes -1, which no real version code is
            // below, so no update is forced.
            val liveVersionCode = versionInfo.android?.versionCode ?: -1
            val updatePriority = versionInfo.android?.updatePriority

            (appVersionCode < liveVersionCode && updatePriority == "high")
        } else {
            false
        }
    }

    /**
     * Fetches version info on the io scheduler. A forced update shows the blocking dialog;
     * anything else, including a null body or a failed request, continues to retrieveUser.
     */
    private fun checkUpdate() {
        // Emits false when a high-priority update is available, true otherwise
        Single.create<Boolean> { emitter ->
            val versionInfo =
                RemoteManager.getInstance().service.getVersionInfo("ktcare").execute().body()

            Timber.i("[MainActivity] versionInfo: ${Gson().toJson(versionInfo)}")
            if (versionInfo != null) {
                val appVersionCode = BuildConfig.VERSION_CODE
                val liveVersionCode = versionInfo.android?.versionCode ?: -1
                val updatePriority = versionInfo.android?.updatePriority

                // Both conditions are needed: a newer build with any priority other than "high"
                // still lets the app continue.
                if (appVersionCode < liveVersionCode && updatePriority == "high") {
                    emitter.onSuccess(false)
                }
            }
            // With RxJava's Single emitter only the first onSuccess takes effect, so after the
            // false above this true is ignored.
            emitter.onSuccess(true)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    Timber.e(it)
                    retrieveUser()
                },
                onSuccess = {
                    if (!it) {
                        // The forced-update dialog is shown instead of retrieveUser, so no user
                        // lookup or navigation happens on this path.
                        showRequireUpdate()
                    } else {
                        retrieveUser()
                    }
                }
            )
    }

    private fun showRequireUpdate() {
        val dialog = MaterialDialog(this)
        // The dialog cannot be dismissed by back press or an outside tap, so the update button is
        // the only way out of this screen.
        dialog.cancelable(false)
        dialog.icon(R.drawable.ic_error_24)
        dialog.title(R.string.update_app_title)
        dialog.message(R.string.update_app_message)
        dialog.positiveButton(R.string.button_update, click = {
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse(
                            "market://details?id=" + packageName
                        )
                    )
                )
            } catch (e: ActivityNotFoundException) {
                // If no app handles the market: scheme, the same details page is opened by its
                // https URL in whatever handles web links.
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
                    )
                )
            }
        })
        dialog.show()
    }

    private fun hideSystemUI() {
        // SYSTEM_UI_FLAG_IMMERSIVE keeps the bars hidden until the user swipes from an edge. The
        // LAYOUT flags keep the content laid out as if the bars were absent.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }

    companion object {
        /**
         * Intent extra key that onCreate reads; any non-null string under it triggers the crash
         * dialog.
         */
        const val EXTRA_CRASH = "crash"
    }
}
