/*
 * Builds and shows the app's modal dialogs: a loading spinner, a full-screen call prompt, confirm
 * and alert prompts, a broadcast card with optional image and video, and success or error message
 * cards. One shared instance comes from getInstance. It keeps only the latest loading dialog and
 * the latest call dialog, so hideLoading and hideCallDialog can close them later. The other show
 * methods report the user's choice through an optional callback, and some also return the dialog.
 * Every dialog is made non-cancelable, and the call dialog's lifetime is tied to AudioManager:
 * play starts after show, and stop runs on any dismissal.
 */
package com.lanrovik.kaitomm.care

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.material.button.MaterialButton
import com.mikhaellopez.circularimageview.CircularImageView

class DialogManager {

    /**
     * Holds only the most recent loading dialog. A second showLoading call overwrites this
     * reference, so hideLoading then reaches only the newer dialog.
     */
    private var loadingDialog: MaterialDialog? = null

    /**
     * Shows a non-cancelable spinner titled "Loading" and stores it. It has no buttons, so it
     * closes only through hideLoading or another direct dismiss.
     */
    fun showLoading(context: Context) {
        val dialog = MaterialDialog(context)
        dialog.cancelable(false)
        dialog.cancelOnTouchOutside(false)
        dialog.title(text = "Loading")
        dialog.setContentView(R.layout.loading_spinner)
        dialog.show()
        loadingDialog = dialog
    }

    /**
     * Dismisses only when a stored dialog exists and is showing. A null or already-closed dialog
     * makes this a no-op, and the reference stays set.
     */
    fun hideLoading() {
        if (loadingDialog?.isShowing == true) {
            loadingDialog?.dismiss()
        }

    }

    companion object {

        private var ourInstance: DialogManager? = null

        /**
         * Creates the shared instance lazily on the first call and returns the same one
         * afterwards. The !! holds because the field was just assigned whenever it was null.
         */
        fun getInstance(): DialogManager {
            if (ourInstance == null) {
                ourInstance = DialogManager()
            }
            return ourInstance!!
        }
    }

    /**
     * onCancel has an empty default body, so implementers only need onSuccess. The one-button
     * dialogs below only ever call onSuccess.
     */
    interface DialogCallback {
        fun onCancel() {}
        fun onSuccess()
    }

    /**
     * Receives the call dialog's button choice. Each method runs after the dialog has been
     * dismissed.
     */
    interface DialogCallingCallback {
        fun onReject()
        fun onAccept()
    }

    /**
     * Latest dialog from showCallingDialog. Each call overwrites it, so hideCallDialog closes only
     * the newest one.
     */
    private var callDialog: Dialog? = null

    /**
     * Outgoing-call variant. Passing "request" hides the accept button, leaving only reject, and a
     * null name is shown as "Unknown".
     */
    fun showRequestCallDialog(
        context: Context,
        name: String? = null,
        callback: DialogCallingCallback? = null
    ): Dialog? {
        return showCallingDialog(
            context,
            "request",
            context.getString(R.string.call_requesting),
            name ?: "Unknown",
            callback
        )
    }

    /**
     * Incoming variant. "incoming" matches no special case, so both the accept and reject buttons
     * stay visible.
     */
    fun showIncomingCallDialog(
        context: Context,
        name: String? = null,
        callback: DialogCallingCallback? = null
    ): Dialog? {
        return showCallingDialog(
            context,
            "incoming",
            context.getString(R.string.call_incoming),
            name ?: "Unknown",
            callback
        )
    }

    /**
     * Builds a full-screen, title-less dialog from fragment_request_calling and fills in the
     * header and sub-header. It wires both buttons, shows the dialog, starts AudioManager playback
     * and stores it in callDialog. The action argument matters only when it equals "request"; any
     * other value, including the empty default, keeps both buttons.
     */
    private fun showCallingDialog(
        context: Context,
        action: String = "",
        title: String? = null,
        subTitle: String? = null,
        callback: DialogCallingCallback? = null
    ): Dialog? {


        val mAlertDialog = Dialog(context)
        mAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A transparent window background plus a MATCH_PARENT window size let the inflated layout
        // fill the screen without the default dialog frame.
        mAlertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mAlertDialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        mAlertDialog.setCancelable(false)

        val inflater = LayoutInflater.from(context)
        val dialogView: View = inflater.inflate(R.layout.fragment_request_calling, null)
        val imgCall = dialogView.findViewById<ImageView>(R.id.img_call)
        Glide.with(context).load(R.drawable.calling).into(imgCall)

        val rejectButton: FrameLayout = dialogView.findViewById(R.id.button_reject_call)
        val acceptButton: FrameLayout = dialogView.findViewById(R.id.button_accept_call)
        val headerText: TextView = dialogView.findViewById(R.id.text_header)
        val subHeaderText: TextView = dialogView.findViewById(R.id.text_sub_header)
        headerText.text = title
        subHeaderText.text = subTitle

        // Both buttons dismiss before calling back, so the dismiss listener's audio stop applies
        // to reject and accept alike.
        rejectButton.setOnClickListener {
            mAlertDialog?.dismiss()
            callback?.onReject()
        }

        acceptButton.setOnClickListener {
            mAlertDialog?.dismiss()
            callback?.onAccept()
        }

        if (action == "request") {
            acceptButton.visibility = View.GONE
        }
        // Runs on every dismissal, whether from a button or from hideCallDialog, so the call sound
        // stops however the dialog closes.
        mAlertDialog?.setOnDismissListener {
            AudioManager.getInstance().stop()
        }


        mAlertDialog.setContentView(dialogView)
        // The second call sets the same view with explicit MATCH_PARENT params, so the content
        // fills the full-screen window set above.
        mAlertDialog.setContentView(
            dialogView, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        mAlertDialog.show()

        // Playback starts only after the dialog is shown. The dismiss listener above is what stops
        // it.
        AudioManager.getInstance().play(context)

        // Stored so hideCallDialog can close this dialog from outside its own buttons.
        callDialog = mAlertDialog

        return mAlertDialog
    }

    /**
     * Dismisses the latest call dialog if one was ever shown. The reference is kept, so a repeated
     * call dismisses that same dialog again.
     */
    fun hideCallDialog() {
        if (callDialog != null) {
            callDialog?.dismiss()
        }
    }

    /**
     * One-button confirmation. A null title falls back to a fixed Thai title, and a null message
     * becomes empty. OK dismisses and then calls onSuccess.
     */
    fun showSuccessDialog(
        context: Context,
        title: String? = null,
        message: String? = null,
        callback: DialogCallback? = null
    ) {

        val dialog = MaterialDialog(context)
        dialog.cancelable(false)
        dialog.cancelOnTouchOutside(false)
        dialog.title(text = title ?: "สำเร็จแล้ว")
        dialog.message(text = message ?: "")
        dialog.positiveButton(R.string.button_okay) {
            it.dismiss()
            callback?.onSuccess()
        }
        dialog.show()
    }

    /**
     * Same shape as showSuccessDialog, with fixed Thai defaults for both title and message. Its
     * only button also reports through onSuccess.
     */
    fun showWarningDialog(
        context: Context,
        title: String? = null,
        message: String? = null,
        callback: DialogCallback? = null
    ) {

        val dialog = MaterialDialog(context)
        dialog.cancelable(false)
        dialog.cancelOnTouchOutside(false)
        dialog.title(text = title ?: "ค่าออกซิเจนของคุณต่ำเกินไป")
        dialog.message(text = message ?: "ค่าออกซิเจนของคุณต่ำเกินไป กรุณาติดต่อพยาบาลโดยเร็วที่สุด")
        dialog.positiveButton(R.string.button_okay) {
            it.dismiss()
            callback?.onSuccess()
        }
        dialog.show()
    }

    /**
     * Like the success dialog, but with an error icon and an English fallback title. It also
     * returns the dialog so the caller can dismiss it directly.
     */
    fun showErrorDialog(
        context: Context,
        title: String? = null,
        message: String? = null,
        callback: DialogCallback? = null
    ): MaterialDialog {

        val dialog = MaterialDialog(context)
        dialog.cancelable(false)
        dialog.cancelOnTouchOutside(false)
        dialog.title(text = title ?: "Oop! Something went wrong")
        dialog.message(text = message ?: "")
        dialog.icon(R.drawable.ic_error_24)
        dialog.positiveButton(R.string.button_okay) {
            it.dismiss()
            callback?.onSuccess()
        }
        dialog.show()
        return dialog
    }

    /**
     * Two-button confirmation with the group name as its title. Cancel dismisses and calls
     * onCancel, while confirm dismisses and calls onSuccess.
     */
    fun showAddGroupDialog(
        context: Context,
        groupName: String? = null,
        message: String? = null,
        callback: DialogCallback? = null
    ) {

        val dialog = MaterialDialog(context)
        dialog.cancelable(false)
        dialog.cancelOnTouchOutside(false)
        dialog.icon(R.drawable.ic_group_add_24)
        dialog.title(text = groupName ?: "Group Name")
        dialog.message(text = message ?: "Confirm to add this group")
        dialog.negativeButton(R.string.button_cancel) {
            it.dismiss()
            callback?.onCancel()
        }
        dialog.positiveButton(R.string.button_confirm) {
            it.dismiss()
            callback?.onSuccess()
        }
        dialog.show()
    }

    /**
     * Same two-button flow as showAddGroupDialog, using a delete icon and a remove-labelled
     * positive button.
     */
    fun showRemoveDialog(
        context: Context,
        title: String? = null,
        message: String? = null,
        callback: DialogCallback? = null
    ) {

        val dialog = MaterialDialog(context)
        dialog.cancelable(false)
        dialog.cancelOnTouchOutside(false)
        dialog.icon(R.drawable.ic_baseline_delete_24)
        dialog.title(text = title ?: "Remove item")
        dialog.message(text = message ?: "Confirm to remove this group")
        dialog.negativeButton(R.string.button_cancel) {
            it.dismiss()
            callback?.onCancel()
        }
        dialog.positiveButton(R.string.button_remove) {
            it.dismiss()
            callback?.onSuccess()
        }
        dialog.show()
    }

    /**
     * Two-button logout confirmation with Thai defaults. Only the positive button reports
     * onSuccess; cancel calls onCancel.
     */
    fun showLogoutDialog(
        context: Context,
        title: String? = null,
        message: String? = null,
        callback: DialogCallback? = null
    ) {
        val dialog = MaterialDialog(context)
        dialog.cancelable(false)
        dialog.cancelOnTouchOutside(false)
        dialog.icon(R.drawable.ic_outline_logout_24)
        dialog.title(text = title ?: "ออกจากระบบ")
        dialog.message(text = message ?: "ท่านต้องการออกจากระบบนี้หรือไม่?")
        dialog.negativeButton(R.string.button_cancel) {
            it.dismiss()
            callback?.onCancel()
        }
        dialog.positiveButton(R.string.button_confirm) {
            it.dismiss()
            callback?.onSuccess()
        }
        dialog.show()
    }

    /**
     * Full-screen broadcast card. Title and description are always set. The image section shows
     * only for a non-empty imageUrl, and the video section only for a non-empty videoUrl. The
     * close button is the only exit, and the dialog is returned.
     */
    fun showBroadcastDialog(
        context: Context,
        title: String?,
        description: String?,
        imageUrl: String? = null,
        videoUrl: String? = null,
        callback: DialogCallback? = null
    ): Dialog {
        val mAlertDialog = Dialog(context)
        mAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mAlertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mAlertDialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        mAlertDialog.setCancelable(false)
        mAlertDialog.setOnDismissListener(null)

        val inflater = LayoutInflater.from(context)
        val dialogView: View = inflater.inflate(R.layout.dialog_broadcast, null)

        // Nullable lookups: if the layout lacks either text view, that text is skipped instead of
        // throwing.
        val tvTitle: TextView? = dialogView.findViewById(R.id.text_title)
        tvTitle?.text = title

        val tvDescription: TextView? = dialogView.findViewById(R.id.text_description)
        tvDescription?.text = description

        val imgContainer = dialogView.findViewById<View>(R.id.img_container)
        val videoContainer = dialogView.findViewById<View>(R.id.video_container)

        // Built before the URL checks so the close button can stop and release it whether or not a
        // video section exists.
        val player = SimpleExoPlayer.Builder(context).build()
        // isNullOrEmpty treats null and "" alike, so either one hides the image container.
        if (!imageUrl.isNullOrEmpty()) {
            val imgBanner = dialogView.findViewById<ImageView>(R.id.img_banner)
            Glide.with(context).load(imageUrl).into(imgBanner)

            imgContainer.visibility = View.VISIBLE
        } else {
            imgContainer.visibility = View.GONE
        }

        if (!videoUrl.isNullOrEmpty()) {
            videoContainer.visibility = View.VISIBLE

            val layoutVideo = dialogView.findViewById<View>(R.id.layout_video)
            val playerView = dialogView.findViewById<StyledPlayerView>(R.id.player_view)
            val playButton = dialogView.findViewById<View>(R.id.img_play_button)
            val closeVideoButton = dialogView.findViewById<Button>(R.id.close_video_button)
            val imgVideo = dialogView.findViewById<ImageView>(R.id.img_video)

            // The preview is loaded from videoUrl itself as a bitmap, resized to 1920x1080. The
            // placeholder shows while loading and again if the load fails.
            val options = RequestOptions()
                .error(R.drawable.img_placeholder)
                .placeholder(R.drawable.img_placeholder)
                .override(1920, 1080) // resizes the image to these dimensions (in pixel)

            Glide.with(context).asBitmap().load(videoUrl).apply(options).into(imgVideo)

            // The player is attached to the view only when tapped. Each tap sets a fresh MP4 media
            // item from videoUrl and prepares again, so playback restarts from the beginning.
            playButton.setOnClickListener {
                playerView.player = player
                playerView.visibility = View.VISIBLE
                layoutVideo.visibility = View.VISIBLE

                val item: MediaItem =
                    MediaItem.Builder().setUri(videoUrl).setMimeType(MimeTypes.APPLICATION_MP4)
                        .build()

                player.setMediaItem(item)
                player.prepare()
                player.play()
            }

            // Stops but does not release the player, so play can be tapped again on the same
            // instance. The player is released only by the close button.
            closeVideoButton.setOnClickListener {
                player.stop()
                playerView.visibility = View.GONE
                layoutVideo.visibility = View.GONE
            }

            // Playback failures surface as a long toast. The dialog and its controls stay as they
            // are.
            player.addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    Toast.makeText(context, "Video Error", Toast.LENGTH_LONG).show()
                }
            })
        } else {
            videoContainer.visibility = View.GONE
        }

        // Close stops and releases the player even when no video section was shown, because the
        // player is always built above.
        val closeButton: Button = dialogView.findViewById(R.id.button_close)
        // Playback is stopped and the player released before dismissing, then onCancel runs;
        // this is the broadcast dialog's only exit because it is not cancelable.
        closeButton.setOnClickListener {
            player.stop()
            player.release()
            mAlertDialog.dismiss()
            callback?.onCancel()
        }

        mAlertDialog.setContentView(dialogView)
        mAlertDialog.setContentView(
            dialogView, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        mAlertDialog.show()

        return mAlertDialog
    }

    /**
     * Success card from dialog_message. The check icon's tint, its border and the title text all
     * use R.color.success. A null positiveText leaves the button label empty. The button dismisses
     * and then calls onSuccess.
     */
    fun showSuccessMessageDialog(
        context: Context,
        title: String? = null,
        positiveText: String? = null,
        positiveIcon: Int? = null,
        callback: DialogCallback? = null
    ): Dialog {
        val mAlertDialog = Dialog(context)
        mAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mAlertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mAlertDialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        mAlertDialog.setCancelable(false)
        mAlertDialog.setOnDismissListener(null)

        val inflater = LayoutInflater.from(context)
        val dialogView: View = inflater.inflate(R.layout.dialog_message, null)

        val icon = dialogView.findViewById<CircularImageView>(R.id.icon)
        icon.setImageDrawable(context.getDrawable(R.drawable.ic_round_check_circle_24));
        icon.setColorFilter(context.getColor(R.color.success))
        icon.borderColor = context.getColor(R.color.success)

        val tvTitle: TextView? = dialogView.findViewById(R.id.titleText)
        tvTitle?.text = title
        tvTitle?.setTextColor(context.getColor(R.color.success))

        val button: MaterialButton = dialogView.findViewById(R.id.positiveBtn)
        button.text = positiveText
        button.setOnClickListener {
            mAlertDialog.dismiss()
            callback?.onSuccess()
        }
        // With a null positiveIcon, the button keeps whatever icon the layout defines.
        if (positiveIcon != null) {
            button.setIconResource(positiveIcon)
        }

        mAlertDialog.setContentView(dialogView)
        mAlertDialog.setContentView(
            dialogView, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        mAlertDialog.show()

        return mAlertDialog
    }

    /**
     * Same construction as showSuccessMessageDialog, but with the error icon and R.color.error for
     * the tint, border and title. The button still reports through onSuccess.
     */
    fun showErrorMessageDialog(
        context: Context,
        title: String? = null,
        positiveText: String? = null,
        positiveIcon: Int? = null,
        callback: DialogCallback? = null
    ): Dialog {
        val mAlertDialog = Dialog(context)
        mAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mAlertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mAlertDialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        mAlertDialog.setCancelable(false)
        mAlertDialog.setOnDismissListener(null)

        val inflater = LayoutInflater.from(context)
        val dialogView: View = inflater.inflate(R.layout.dialog_message, null)

        val icon = dialogView.findViewById<CircularImageView>(R.id.icon)
        icon.setImageDrawable(context.getDrawable(R.drawable.ic_error_24));
        icon.setColorFilter(context.getColor(R.color.error))
        icon.borderColor = context.getColor(R.color.error)

        val tvTitle: TextView? = dialogView.findViewById(R.id.titleText)
        tvTitle?.text = title
        tvTitle?.setTextColor(context.getColor(R.color.error))

        val button: MaterialButton = dialogView.findViewById(R.id.positiveBtn)
        button.text = positiveText
        button.setOnClickListener {
            mAlertDialog.dismiss()
            callback?.onSuccess()
        }
        if (positiveIcon != null) {
            button.setIconResource(positiveIcon)
        }

        mAlertDialog.setContentView(dialogView)
        mAlertDialog.setContentView(
            dialogView, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        mAlertDialog.show()

        return mAlertDialog
    }

}
