/*
 * Reads the room and its readiness from the shared ChatViewModel and sends through the chat
 * service's REST calls: a text goes as a message, and a camera picture goes as a JPEG room upload.
 * Both requests end in one callback, which hides the loading view and shows a toast on an error
 * status. Nothing is added to the list here.
 */
package com.lanrovik.kaitomm.chat

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.lanrovik.kaitomm.chat.rocketchat.datasource.ChatRemoteManager
import com.lanrovik.kaitomm.chat.rocketchat.models.MessageResponse
import com.lanrovik.kaitomm.chat.rocketchat.models.SendMessageRequest
import com.lanrovik.kaitomm.chat.util.Action
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber
import java.io.ByteArrayOutputStream

/**
 * The chat screen's input: a text to send, or a picture taken with the camera. Opened with the
 * action "action.SEND_CAPTURE_TO_CHAT", it takes the picture as soon as the room is ready.
 */
class ChatInputFragment : Fragment() {
    private val viewModel: ChatViewModel by lazy { ViewModelProvider(requireActivity()).get(ChatViewModel::class.java) }
    /**
     * Set by the first automatic capture, so that initialized delivering true again, for example
     * to a recreated view, does not open the camera a second time.
     */
    private var captureAsked = false

    /**
     * Registered as a field, before the fragment is created, as the result API requires. A
     * cancelled capture gives null, and nothing is uploaded.
     */
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        bitmap?.let { upload(it) }
    }

    companion object {
        fun newInstance() = ChatInputFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_chat_input, container, false)
        val message = view.findViewById<EditText>(R.id.edit_message)
        view.findViewById<View>(R.id.button_send).setOnClickListener {
            val text = message.text.toString().trim()
            val roomId = viewModel.roomId.value
            // A blank text, an unknown room or a room that is not yet initialized sends nothing
            // and leaves the text in the box.
            if (text.isNotEmpty() && roomId != null && viewModel.initialized.value == true) {
                send(roomId, text)
                message.setText("")
            }
        }
        view.findViewById<View>(R.id.button_camera).setOnClickListener { takePicture.launch(null) }
        viewModel.initialized.observe(viewLifecycleOwner) { ready ->
            if (ready && !captureAsked && arguments?.getString(Action.ACTION) == Action.ACTION_SEND_CAPTURE_TO_CHAT) {
                captureAsked = true
                takePicture.launch(null)
            }
        }
        return view
    }

    private fun send(roomId: String, text: String) {
        ChatRemoteManager.getInstance().getService()
            .sendMessage(SendMessageRequest(SendMessageRequest.Content(roomId, text)))
            .enqueue(callback)
    }

    private fun upload(bitmap: Bitmap) {
        val roomId = viewModel.roomId.value ?: return
        // Compressed to JPEG at quality 90 and held in memory as one byte array.
        val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        // The name comes from the current millisecond, so two captures only share a name if they
        // are taken in the same millisecond.
        val file = MultipartBody.Part.createFormData("file", "capture-${System.currentTimeMillis()}.jpg",
            RequestBody.create(MediaType.parse("image/jpeg"), bytes))
        // The same empty text body fills both extra fields of the upload.
        val text = RequestBody.create(MediaType.parse("text/plain"), "")
        (activity as ChatActivity).showLoading()
        ChatRemoteManager.getInstance().getService().roomUpload(roomId, file, text, text).enqueue(callback)
    }

    /**
     * The message sent comes back over the room's live subscription, which shows it.
     */
    private val callback = object : Callback<MessageResponse> {
        // Reached through as?, so a reply that arrives after the fragment has left its activity
        // changes nothing.
        override fun onResponse(call: Call<MessageResponse>, response: Response<MessageResponse>) {
            (activity as? ChatActivity)?.hideLoading()
            if (!response.isSuccessful) {
                Toast.makeText(context, "Not sent", Toast.LENGTH_SHORT).show()
            }
        }

        override fun onFailure(call: Call<MessageResponse>, t: Throwable) {
            Timber.e(t)
            (activity as? ChatActivity)?.hideLoading()
        }
    }
}
