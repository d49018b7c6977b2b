/*
 * Shows one chat room and keeps it in step with the server. onCreate reads the room from the
 * intent, builds the message list and binds to LiveChatService. When the binding arrives, the
 * manager connects if needed and the room's group info is fetched. Only a successful response sets
 * the initialized flag, subscribes the room to live messages and loads the first history page.
 * History pages add older messages at the end and live messages go at the start, and both move
 * pageOffset so later pages neither repeat nor skip. Video messages play in an ExoPlayer overlay,
 * and the shown video can be downloaded with Fetch into the app's DCIM folder; both send the user
 * id and auth token as headers.
 */
package com.lanrovik.kaitomm.chat

import android.Manifest
import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.text.ClipboardManager
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.lifecycle.ViewModelProvider

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.lanrovik.kaitomm.chat.holders.IncomingImageViewHolder
import com.lanrovik.kaitomm.chat.holders.IncomingVideoViewHolder
import com.lanrovik.kaitomm.chat.holders.IncomingViewHolder
import com.lanrovik.kaitomm.chat.holders.OutgoingImageViewHolder
import com.lanrovik.kaitomm.chat.holders.OutgoingVideoViewHolder
import com.lanrovik.kaitomm.chat.holders.OutgoingViewHolder
import com.lanrovik.kaitomm.chat.image.SaveImageActivity
import com.lanrovik.kaitomm.chat.rocketchat.LiveChatInterface
import com.lanrovik.kaitomm.chat.rocketchat.LiveChatManager
import com.lanrovik.kaitomm.chat.rocketchat.LiveChatService
import com.lanrovik.kaitomm.chat.rocketchat.datasource.ChatRemoteManager
import com.lanrovik.kaitomm.chat.rocketchat.models.CleanHistoryRequest
import com.lanrovik.kaitomm.chat.rocketchat.models.DefaultResponse
import com.lanrovik.kaitomm.chat.rocketchat.models.GroupResponse
import com.lanrovik.kaitomm.chat.rocketchat.models.Message
import com.lanrovik.kaitomm.chat.rocketchat.models.MessageListResponse
import com.lanrovik.kaitomm.chat.rocketchat.repository.ChatRepository
import com.lanrovik.kaitomm.chat.util.Action
import com.stfalcon.chatkit.messages.MessageHolders
import com.stfalcon.chatkit.messages.MessagesList
import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2core.DownloadBlock

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class ChatActivity : BaseChatActivity(), LiveChatInterface.RoomListener {

    /**
     * Holds the room id, names, clean-history switch and the URL of the video on screen. The
     * download button reads that URL, and closing the video resets it to an empty string.
     */
    private lateinit var viewModel: ChatViewModel
    private lateinit var playerView: StyledPlayerView
    private lateinit var videoLayout: View
    private lateinit var closeVideoButton: Button
    private lateinit var downloadVideoButton: Button
    /**
     * Built in onCreate and released in onDestroy. One instance plays every video the user opens,
     * and each new source replaces the previous one.
     */
    private var player: SimpleExoPlayer? = null
    /**
     * Download client limited to three concurrent downloads. Its listener is removed and the
     * client closed in onDestroy.
     */
    private var fetch: Fetch? = null

    /**
     * Set when the service binding connects and cleared when it drops, so calls through it are
     * skipped while it is null.
     */
    private var liveChatManager: LiveChatManager? = null
    /**
     * Page size for history requests; pageOffset counts the messages already fetched.
     */
    private var pageLimit = 100
    private var pageOffset = 0
    /**
     * Becomes true only after a successful group info response with a body. Until then
     * loadMessages sends nothing, including calls from the load-more listener.
     */
    private var initialized = false

    /**
     * First read when initAdapter builds the adapter, which compares it with each message's author
     * to choose incoming or outgoing layouts. The lazy getter throws if the repository has no user
     * id at that moment.
     */
    override val senderId: String by lazy { ChatRepository.getUserId()!! }
    /**
     * Taken from EXTRA_ROOM_ID in onCreate; the history request later asserts it is not null.
     */
    var roomId: String? = null

    /**
     * Intent extra keys. onCreate reads the room id, name, title, subtitle and the clean-history
     * flag, and only the room id is required.
     */
    companion object {
        // bundle
        const val EXTRA_ROOM_ID = "EXTRA_ROOM_ID"
        const val EXTRA_ROOM_NAME = "EXTRA_ROOM_NAME"
        const val EXTRA_ROOM_TITLE = "EXTRA_ROOM_TITLE"
        const val EXTRA_ROOM_SUBTITLE = "EXTRA_ROOM_SUBTITLE"
        const val EXTRA_ENABLE_CLEAN_HISTORY = "EXTRA_ENABLE_CLEAN_HISTORY"
        const val EXTRA_UNSEND_MESSAGE = "EXTRA_UNSEND_MESSAGE"
    }

    /**
     * Starts this screen with only the room id. Name, title and subtitle stay unset in the view
     * model, and clean history keeps its false default.
     */
    fun open(context: Context, roomId: String) {
        context.startActivity(Intent(context, ChatActivity::class.java).putExtra(EXTRA_ROOM_ID, roomId))
    }

    // region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The views looked up below and both fragment containers must exist in this layout before
        // any of them are used.
        setContentView(R.layout.activity_chat)

        videoLayout = findViewById(R.id.video_layout)
        playerView = findViewById(R.id.player_view)
        closeVideoButton = findViewById(R.id.close_video_button)
        downloadVideoButton = findViewById(R.id.download_video_button)

        closeVideoButton.setOnClickListener {
            closeVideo()
        }

        downloadVideoButton.setOnClickListener {
            // Nothing happens while no URL is held. closeVideo leaves an empty string, which
            // downloadVideo then rejects.
            viewModel.videoUrl.value?.let { url ->
                checkPermissionAndDownload(url)
            }
        }

        // The default media source factory wraps dataSourceFactory, so every HTTP request the
        // player makes carries the user's headers. That property is initialized at construction,
        // before onCreate runs, so it is ready here.
        player = SimpleExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build()
        player?.addListener(playerListener)

        val fetchConfiguration = FetchConfiguration.Builder(this)
            .setDownloadConcurrentLimit(3)
            .build()
        fetch = Fetch.Impl.getInstance(fetchConfiguration)
        fetch?.addListener(fetchListener)

        // Intents without an action take the else branch.
        if (intent.action == Action.ACTION_SEND_CAPTURE_TO_CHAT) {
            // Sends the whole task to the background while the input fragment is still attached.
            // The action is passed to the fragment as an argument for it to handle.
            moveTaskToBack(true)

            val bundle = Bundle()
            bundle.putString(Action.ACTION, Action.ACTION_SEND_CAPTURE_TO_CHAT)

            val fragment = ChatInputFragment.newInstance()
            fragment.arguments = bundle

            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_input_container, fragment)
                .commit()
        } else {
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_input_container,
                    ChatInputFragment.newInstance()
                )
                .commit()

        }

        // The header fragment is added for both kinds of intent.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_chat_header, ChatHeaderFragment.newInstance()).commit()

        // viewmodel
        viewModel = ViewModelProvider(this).get(ChatViewModel::class.java)

        // handle bundle
        roomId = intent?.getStringExtra(EXTRA_ROOM_ID)
        val roomName = intent?.getStringExtra(EXTRA_ROOM_NAME)
        val roomTitle = intent?.getStringExtra(EXTRA_ROOM_TITLE)
        val roomSubtitle = intent?.getStringExtra(EXTRA_ROOM_SUBTITLE)
        // The safe call makes this a nullable Boolean; a missing extra still gives false, not
        // null.
        val enableCleanHistory = intent?.getBooleanExtra(EXTRA_ENABLE_CLEAN_HISTORY, false)

        // onCreate requires EXTRA_ROOM_ID and throws without it.
        viewModel.setRoomId(roomId!!)
        // Each optional value is pushed only when present; otherwise the view model's current
        // value is left alone.
        roomName?.let { viewModel.setRoomName(it) }
        roomTitle?.let { viewModel.setRoomTitle(it) }
        roomSubtitle?.let { viewModel.setRoomSubTitle(it) }
        enableCleanHistory?.let { viewModel.setEnableCleanHistory(it) }

        // init Adapter
        initAdapter()

        // init liveChat service
        val serviceIntent = Intent(this, LiveChatService::class.java)
        // BIND_AUTO_CREATE creates LiveChatService if it isn't running yet; group info and history
        // load once onServiceConnected arrives.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Marks the room as read and stops its live subscription before the screen goes away. Both
        // calls are skipped if the room id was never set.
        roomId?.let {
            viewModel.readSubscription(it)
            liveChatManager?.unsubscribe(it)
        }
        // The player and the download client are released with the screen.
        player?.release()
        fetch?.removeListener(fetchListener)
        fetch?.close()
    }

    override fun onBackPressed() {
        // When the user leaves with back, this marks the room read, drops the live subscription
        // and stops playback at once, without waiting for onDestroy.
        super.onBackPressed()
        roomId?.let {
            viewModel.readSubscription(it)
            liveChatManager?.unsubscribe(it)
        }
        player?.stop()
    }
    // endregion

    private fun playVideo(videoUrl: String) {
        // Attaches the player to the view on each call and shows the overlay before the source is
        // set.
        playerView.player = player
        playerView.visibility = View.VISIBLE
        videoLayout.visibility = View.VISIBLE
        // Builds a progressive source from the same header-adding factory. setMediaSource replaces
        // any earlier video, and prepare must run before play so loading starts.
        val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri(videoUrl))

        player?.apply {
            setMediaSource(videoSource)
            prepare()
            play()
        }
    }

    private fun closeVideo() {
        player?.stop()
        playerView.visibility = View.GONE
        videoLayout.visibility = View.GONE
        // Clearing the URL makes the download button do nothing until another video is opened.
        viewModel.setVideoUrl("")
    }

    private fun checkPermissionAndDownload(videoUrl: String) {
        // Asks for the storage write permission through Dexter. When a rationale should be shown,
        // the request simply continues without explaining.
        Dexter.withActivity(this)
            .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                    downloadVideo(videoUrl)
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: MutableList<PermissionRequest>?,
                    token: PermissionToken
                ) {
                    token.continuePermissionRequest()
                }
            }).check()
    }

    private fun downloadVideo(videoUrl: String) {
        // An empty URL, as left by closeVideo, ends here before any folder or request is made.
        if (videoUrl.isEmpty()) return

        // The folder sits under the app's own external files area and is named after the app. The
        // call returns null when shared storage is not available.
        val externalFilesDir =
            getExternalFilesDir(Environment.DIRECTORY_DCIM + "/" + resources.getString(R.string.app_name))

        if (externalFilesDir == null || !externalFilesDir.exists()) {
            externalFilesDir?.mkdirs()
        }

        val fileName = videoUrl.split("/").last()
        val filePath = File(externalFilesDir, fileName).absolutePath

        // Fetch writes to the given file path. The same headers as the player are added, each only
        // when the repository has it.
        val request = Request(videoUrl, filePath)
        request.priority = Priority.HIGH
        request.networkType = NetworkType.ALL

        ChatRepository.getUserId()?.let {
            request.addHeader("X-User-Id", it)
        }

        ChatRepository.getAuthToken()?.let {
            request.addHeader("X-Auth-Token", it)
        }

        // These callbacks only report whether the request was enqueued. Progress and completion
        // arrive through fetchListener.
        fetch?.enqueue(request, {
            Timber.i("download enqueued")
        }, {
            it.throwable?.printStackTrace()
        })
    }

    private fun galleryAddPic(f: File) {
        // Registers the finished file with the MediaStore so galleries list it (writing its path
        // into the store directly is refused from Android 11 on).
        MediaScannerConnection.scanFile(this, arrayOf(f.absolutePath), null, null)
    }

    private fun setClipboard(context: Context, text: String) {
        // Below Honeycomb the old text-only clipboard is used. On newer versions a plain-text clip
        // is set and a toast confirms the copy.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            val clipboardManager =
                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboardManager.text = text        // setText
        } else {
            val clipboardManager =
                context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            val clip = ClipData.newPlainText("Copied Text", text)
            clipboardManager.setPrimaryClip(clip)
            Toast.makeText(this, "คัดลอกสำเร็จ", Toast.LENGTH_LONG).show()
        }
    }

    private fun initAdapter() {
        // One MessageHolders config picks the holder and layout for each message: text, image or a
        // custom video type, each for incoming and outgoing messages.
        val holders = MessageHolders()

        val incomingTextPayload = IncomingViewHolder.Payload()
        // A long press on an incoming text copies it to the clipboard; the avatar click does
        // nothing.
        incomingTextPayload.avatarClickListener = (object :
            IncomingViewHolder.OnAvatarClickListener {
            override fun onAvatarClick() {
            }

            override fun onLongClick(text: String) {
                setClipboard(this@ChatActivity, text)
            }
        })

        val incomingImagePayload = IncomingImageViewHolder.Payload()
        incomingImagePayload.avatarClickListener = (object :
            IncomingImageViewHolder.OnAvatarClickListener {
            // Opens SaveImageActivity with the tapped image's URL; a null URL does nothing.
            override fun onAvatarClick(url: String?) {
                url?.let {
                    val intent = Intent(this@ChatActivity, SaveImageActivity::class.java)
                    intent.putExtra(SaveImageActivity.EXTRA_URL_IMAGE, it)
                    startActivity(intent)
                }
            }

        })

        holders.setIncomingTextConfig(
            IncomingViewHolder::class.java,
            R.layout.layout_incoming_message,
            incomingTextPayload
        )

        holders.setIncomingImageConfig(
            IncomingImageViewHolder::class.java,
            R.layout.layout_incoming_image_message,
            incomingImagePayload
        )

        // Outgoing text messages get the same payload object as incoming ones.
        holders.setOutcomingTextConfig(
            OutgoingViewHolder::class.java,
            R.layout.layout_outgoing_message,
            incomingTextPayload
        )

        // Outgoing images get no payload, so no listener reaches their holders.
        holders.setOutcomingImageConfig(
            OutgoingImageViewHolder::class.java,
            R.layout.layout_outgoing_image_message,
        )

        val incomingVideoPayload = IncomingVideoViewHolder.Payload()
        incomingVideoPayload.avatarClickListener = (object :
            IncomingVideoViewHolder.OnAvatarClickListener {
            // Both video directions store the URL before opening the player, so the download
            // button targets the video being played.
            override fun onAvatarClick(url: String?) {
                url?.let {
                    viewModel.setVideoUrl(it)
                    playVideo(it)
                }
            }
        })

        val outgoingVideoPayload = OutgoingVideoViewHolder.Payload()
        outgoingVideoPayload.avatarClickListener = (object :
            OutgoingVideoViewHolder.OnAvatarClickListener {
            override fun onAvatarClick(url: String?) {
                url?.let {
                    viewModel.setVideoUrl(it)
                    playVideo(it)
                }
            }
        })

        // This activity is passed as the content checker. It decides which messages take
        // CONTENT_TYPE_VIDEO and so use the video holders and layouts.
        holders.registerContentType(
            CONTENT_TYPE_VIDEO,
            IncomingVideoViewHolder::class.java,
            incomingVideoPayload,
            R.layout.layout_incoming_video_message,
            OutgoingVideoViewHolder::class.java,
            outgoingVideoPayload,
            R.layout.layout_outgoing_video_message,
            this
        )

        // Selection mode and load-more callbacks are sent to this activity. The adapter must exist
        // before the list receives it below.
        messagesAdapter = MessagesListAdapter(senderId, holders, imageLoader)
        messagesAdapter?.enableSelectionMode(this)
        messagesAdapter?.setLoadMoreListener(this)

        messagesAdapter?.registerViewClickListener(R.id.messageUserAvatar) { view, message ->
            // Click on the user's avatar
        }

        messagesList = findViewById(R.id.messagesList)
        messagesList?.setAdapter(messagesAdapter)
    }

    // region Service
    private var serviceConnection: ServiceConnection = object : ServiceConnection {
        // The binder is the service's local binder, so the manager is used directly in this
        // process. The activity's own onServiceConnected then starts loading.
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            val binder = service as LiveChatService.LocalBinder
            liveChatManager = binder.getManager()
            this@ChatActivity.onServiceConnected()
        }

        override fun onServiceDisconnected(componentName: ComponentName?) {
            // Runs only when the service is lost unexpectedly; subscribe and unsubscribe calls are
            // then skipped.
            liveChatManager = null
        }
    }

    private fun onServiceConnected() {
        // The loader is hidden by a history page, a finished clean-history request or a failed
        // group info or history request.
        showLoading()
        // If the manager is not yet connected, group info waits for the connection callback;
        // otherwise it is fetched at once.
        liveChatManager?.let {
            if (!it.isConnect()) {
                it.initConnection(object : LiveChatManager.Callback {
                    override fun onConnected() {
                        fetchGroupInfo()
                    }
                })
            } else {
                fetchGroupInfo()
            }
        }
    }
    // endregion

    // region Remote Request
    private fun fetchGroupInfo() {
        // No request is made without a room id.
        roomId?.let {
            ChatRemoteManager.getInstance().getService().getGroupInfo(it)

                .enqueue(object : Callback<GroupResponse> {
                    override fun onResponse(
                        call: Call<GroupResponse>,
                        response: Response<GroupResponse>
                    ) {
                        if (response.isSuccessful) {
                            val responseDetails = response.body() ?: return
                            // initialized must be set before loadMessages, which ignores calls
                            // until then. The room is subscribed before the history request, so
                            // live messages arriving during the load are added too.
                            initialized = true
                            viewModel.setRoomId(it)
                            viewModel.setInitialized(true)

                            // subscribe live chat
                            liveChatManager?.subscribe(it, this@ChatActivity)

                            // load messages history
                            loadMessages()
                        } else {
                            Timber.e("n/a")
                            hideLoading()
                        }
                    }

                    override fun onFailure(call: Call<GroupResponse>, t: Throwable) {
                        Timber.e(t)
                        hideLoading()
                    }
                })
        }
    }

    fun showLoading() {
        findViewById<View>(R.id.layout_loading).visibility = View.VISIBLE
    }

    fun hideLoading() {
        // INVISIBLE hides the loader but keeps its space in the layout.
        findViewById<View>(R.id.layout_loading).visibility = View.INVISIBLE
    }

    /**
     * Clears the shown messages and pageOffset, so the reload asks the server from the newest.
     */
    fun reloadMessages() {
        messagesAdapter!!.clear()
        pageOffset = 0
        loadMessages()
    }

    fun cleanHistory() {
        // Both bounds use this pattern, with a numeric zone offset such as +0700. Locale.ROOT
        // keeps the digits ASCII.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT)
        val currentDate = sdf.format(Date())
        // Built with the deprecated Date(year, month, day, hour, minute) constructor, which counts
        // years from 1900 and months from 0.
        val zeroDate = sdf.format(Date(0, 1, 1, 0, 0))
        val roomId = viewModel.roomId.value.toString()
        val cleanHistoryRequest = CleanHistoryRequest(roomId, currentDate, zeroDate)

        showLoading()

        // On success the loader is hidden and the list is reloaded from the newest message,
        // because the old offset no longer matches the server's history.
        ChatRemoteManager.getInstance().getService().cleanHistory(cleanHistoryRequest)
            .enqueue(object : Callback<DefaultResponse> {
                override fun onResponse(
                    call: Call<DefaultResponse>,
                    response: Response<DefaultResponse>
                ) {
                    if (response.isSuccessful) {
                        val response = response.body() ?: return
                        Timber.i("[ChatActivity] room clean history: $response")
                        hideLoading()
                        reloadMessages()
                    } else {
                        Timber.e("n/a")
                        hideLoading()
                    }
                }

                override fun onFailure(call: Call<DefaultResponse>, t: Throwable) {
                    Timber.e(t)
                    hideLoading()
                }
            })
    }

    override fun loadMessages() {
        if (initialized) {
            // roomId is not null here, because initialized is only set inside fetchGroupInfo's
            // roomId block. Offset and limit ask for the next 100 messages after those already
            // counted.
            ChatRemoteManager.getInstance().getService().getGroupMessages(roomId!!, pageOffset, pageLimit)
                .enqueue(object : Callback<MessageListResponse> {
                    override fun onResponse(
                        call: Call<MessageListResponse>,
                        response: Response<MessageListResponse>
                    ) {
                        if (response.isSuccessful) {
                            val response = response.body() ?: return
                            val messages = response.messages
                            if (messages.isNotEmpty()) {
                                // Only messages with a null type are shown. For example, a page of
                                // 100 with 3 typed messages shows 97, yet the offset still grows
                                // by 100.
                                val validMessages = messages.filter { it.type == null }
                                // The offset advances by every message of the page, shown or not,
                                // as the server counts them.
                                pageOffset += messages.size
                                // addToEnd puts the page after the messages already shown, which
                                // is the older end of ChatKit's list. false keeps the page in the
                                // order the server gave it.
                                this@ChatActivity.messagesAdapter!!.addToEnd(
                                    validMessages.map { it.toChatMessage() },
                                    false
                                )
                            }
                            // An empty page still hides the loader, which ends the first load or a
                            // load-more that finds no older messages.
                            hideLoading()
                        } else {
                            Timber.e("n/a")
                            hideLoading()
                        }
                    }

                    override fun onFailure(call: Call<MessageListResponse>, t: Throwable) {
                        Timber.e(t)
                        hideLoading()
                    }
                })
        }
    }
    // endregion

    override fun onMessage(message: Message) {
        runOnUiThread {
            // The adapter is changed on the UI thread. addToStart places the message at the newest
            // end and scrolls to it.
            messagesAdapter!!.addToStart(message.toChatMessage(), true)
            // A live message shifts the server's history by one, so the offset grows too. For
            // example, after one page of 100 and one live message, the next page starts at 101.
            pageOffset++
        }
    }

    /**
     * Each created data source sends the user id and auth token as request headers. Both are read
     * at every creation and throw if missing.
     */
    private val dataSourceFactory = DataSource.Factory {
        val dataSource = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true) // Allow redirects from HTTP to HTTPS
            .createDataSource()
        dataSource.setRequestProperty("X-User-Id", ChatRepository.getUserId()!!)
        dataSource.setRequestProperty("X-Auth-Token", ChatRepository.getAuthToken()!!)
        dataSource
    }

    private var playerListener: Player.Listener = object : Player.Listener {
        // Every playback error shows the same toast; the overlay stays open.
        override fun onPlayerError(error: PlaybackException) {
            super.onPlayerError(error)
            Toast.makeText(this@ChatActivity, "Video Error", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Only completion reaches the user; the other events log or do nothing.
     */
    private var fetchListener: FetchListener = object : FetchListener {
        override fun onAdded(download: Download) {
        }

        override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
        }

        override fun onWaitingNetwork(download: Download) {
            Timber.i("DownloadManager | onWaitingNetwork")
        }

        override fun onCompleted(download: Download) {
            Timber.i("DownloadManager | onCompleted")
            Toast.makeText(applicationContext, "Download Completed", Toast.LENGTH_SHORT).show()
            // download.file is the path set in the request, so the saved video is the file that
            // gets scanned.
            galleryAddPic(File(download.file))
        }

        override fun onError(download: Download, error: Error, throwable: Throwable?) {
            Timber.i("DownloadManager | onError")
            throwable?.printStackTrace()
        }

        override fun onProgress(
            download: Download,
            etaInMilliSeconds: Long,
            downloadedBytesPerSecond: Long
        ) {
            Timber.i("DownloadManager | onProgress: ${download.progress}")
        }

        override fun onPaused(download: Download) {
        }

        override fun onResumed(download: Download) {
        }

        override fun onCancelled(download: Download) {
            Timber.i("DownloadManager | onCancelled")
        }

        override fun onRemoved(download: Download) {
        }

        override fun onDeleted(download: Download) {
            Timber.i("DownloadManager | onDeleted")
        }

        override fun onDownloadBlockUpdated(
            download: Download,
            downloadBlock: DownloadBlock,
            totalBlocks: Int
        ) {
        }

        override fun onStarted(
            download: Download,
            downloadBlocks: List<DownloadBlock>,
            totalBlocks: Int
        ) {
            Timber.i("DownloadManager | onStarted")
        }
    }
}
