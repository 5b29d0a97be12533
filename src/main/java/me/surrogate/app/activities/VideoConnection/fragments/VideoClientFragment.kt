/*
 * Runs a video call from the calling side. onCreateView reads the stored token and user id and
 * wires the views. It then starts the REST loads, the socket listeners, and the WebRTC, signaling
 * and messenger services. The offer goes out through callIfReady only once isSurroOnline is set
 * from the socket, isMediaReady is set after the permissions are settled, and isLoggedIn is set
 * (this file only ever clears it). VideoClientChatTimer ticks each second on the main looper; it
 * pings and counts down the chat. The end button, the back dialog and the surrogate's end event
 * all reach closeVideoConnection, which runs only once, and onDestroyView tears the services down.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.Manifest
import android.app.AlertDialog
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.media.AudioManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import io.socket.client.Socket

import me.surrogate.app.R
import me.surrogate.app.activities.AddCash.AddCashActivity
import me.surrogate.app.activities.VideoConnection.helpers.IChatMessageClickable
import me.surrogate.app.activities.VideoConnection.helpers.RTCClient
import me.surrogate.app.activities.VideoConnection.helpers.SignalingService
import me.surrogate.app.api.ApiClient
import me.surrogate.app.api.models.User
import me.surrogate.app.helpers.CircleTransform
import me.surrogate.app.helpers.Configuration
import me.surrogate.app.helpers.Helpers
import me.surrogate.app.helpers.MessengerService
import me.surrogate.app.helpers.SocketInstance
import me.surrogate.app.interfaces.INetworkConnectivityStatus
import me.surrogate.app.interfaces.ISendCashListener
import me.surrogate.app.interfaces.IStatusBar
import me.surrogate.app.interfaces.IUserStatusChanger
import me.surrogate.app.models.ChatMessage

import org.json.JSONObject
import org.webrtc.SurfaceViewRenderer

/**
 * File-private keys, so other files cannot reference them.
 */
private val ARG_USER_ID = "user_id"
private val ARG_PRICE = "price"
private val ARG_SOURCE = "source"

/**
 * The caller's call screen: offers the call to the surrogate over signaling, shows the remote video
 * and the time and price the surrogate sends on "connection-timer", chats, sends cash, tops up the
 * wallet, and closes itself by broadcasting "waiting_connection" with action_type "close_video".
 */
class VideoClientFragment : Fragment(), IStatusBar, IUserStatusChanger, ISendCashListener,
    INetworkConnectivityStatus, IChatMessageClickable {

    // CONTEXT
    lateinit var ctx: Context

    // VIEWS
    lateinit var remote_view: SurfaceViewRenderer
    /**
     * layoutTopBar and layoutBottomMessenger are the two bars hidden in picture-in-picture.
     * layoutTopBar also takes the status bar height as its top padding.
     */
    lateinit var layoutTopBar: LinearLayout
    lateinit var layoutBottomMessenger: LinearLayout
    lateinit var layoutOverlayVideoWaiting: LinearLayout
    /**
     * Shown by showVideoError. hideVideoError hides it only while the network is present.
     */
    lateinit var layoutOverlayVideoError: FrameLayout
    lateinit var frameLayoutSendCash: FrameLayout
    lateinit var txtViewVideoConnectionErrorInfo: TextView
    lateinit var txtWaitingUsername: TextView
    lateinit var imageWaitingAvatar: ImageView
    lateinit var textViewTopUsername: TextView
    lateinit var txtViewTimerValue: TextView
    lateinit var txtViewConnectionCost: TextView
    lateinit var listViewChatContainer: ListView
    lateinit var editTextChatMessage: EditText

    // SOCKET.IO
    lateinit var socket: Socket

    // WEBRTC AND MESSENGER
    var rtcClient: RTCClient? = null
    /**
     * All three services are created in setupConnection, which onCreateView runs after
     * setupSocket. The nullable ones are reached with ?., so a call before then does nothing.
     * sdpObserver is lateinit and must not be read before setupConnection.
     */
    var signalingService: SignalingService? = null
    var messengerService: MessengerService? = null
    lateinit var sdpObserver: VideoClientSdpObserver

    // CHAT
    val chatMessagesList = ArrayList<ChatMessage>()
    lateinit var chatAdapter: VideoClientChatAdapter
    /**
     * Toggled by a tap on the chat. While it is true, new and existing messages are pinned at
     * timerOfVisibility 10.
     */
    var showChatHistory = false
    /**
     * The handler and runnable are kept so that onDestroyView can remove the pending post.
     */
    var handlerChatTimer: Handler? = null
    var runnableChatTimer: Runnable? = null

    // SEND CASH
    lateinit var sendCashFragment: SendCashFragment
    /**
     * The last balance loadWallet received. It stays 0 until the first answer arrives.
     */
    var walletValue = 0.0
    /**
     * Price of the call one second ahead, as the last "connection-timer" told; the wallet must
     * still cover it after a send.
     */
    var nextPrice = 0.0

    // FLAGS
    var isLoggedIn = false
    /**
     * isSurroOnline comes from the socket. isMediaReady comes from startLocalMedia or the
     * permission result. isOfferSent keeps a second offer from going out until doRecall or a
     * reconnect clears it.
     */
    var isSurroOnline = false
    var isMediaReady = false
    var isOfferSent = false
    var isConnected = false
    var canOpenPiPMode = false
    /**
     * missingNetworkConnection pauses the pings and keeps the error overlay up. connectionFinished
     * stops further offers, pings, permission handling, dialogs, picture-in-picture and any repeat
     * of the closing work.
     */
    var missingNetworkConnection = false
    var connectionFinished = false

    // BUNDLE PARAMS AND PREFERENCES
    var OTHER_USER_ID = 0
    /**
     * USER_ID and TOKEN come from the shared preferences in onCreateView. OTHER_USER_ID comes from
     * the fragment arguments in onCreate.
     */
    var USER_ID = 0
    var TOKEN = ""
    var source: String = "standard"
    var priceMakeDeal: Double = 0.0

    // USERS
    var myAccountData: User? = null
    /**
     * Both users are filled in asynchronously by loadUsers. changeUserStatuses does nothing until
     * both are set.
     */
    var otherUser: User? = null

    lateinit var audioManager: AudioManager

    /**
     * Kept so that a second back press does not stack dialogs, and so that onDestroyView can
     * dismiss the dialog.
     */
    private var endConfirmationDialog: AlertDialog? = null

    // LISTENER
    private var listener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the defaults stay: user id 0, source "standard" and price 0.0.
        arguments?.let {
            OTHER_USER_ID = it.getInt(ARG_USER_ID)
            source = it.getString(ARG_SOURCE) ?: "standard"
            priceMakeDeal = it.getDouble(ARG_PRICE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val mainView = inflater.inflate(R.layout.fragment_video_client, container, false)

        // ctx is taken from the inflater, so every later use of ctx depends on onCreateView having
        // run.
        ctx = inflater.context
        remote_view = mainView.findViewById(R.id.remote_view)
        layoutTopBar = mainView.findViewById(R.id.layoutTopBar)
        layoutBottomMessenger = mainView.findViewById(R.id.layoutBottomMessenger)
        layoutOverlayVideoWaiting = mainView.findViewById(R.id.layoutOverlayVideoWaiting)
        layoutOverlayVideoError = mainView.findViewById(R.id.layoutOverlayVideoError)
        frameLayoutSendCash = mainView.findViewById(R.id.frameLayoutSendCash)
        txtViewVideoConnectionErrorInfo = mainView.findViewById(R.id.txtViewVideoConnectionErrorInfo)
        txtWaitingUsername = mainView.findViewById(R.id.txtWaitingUsername)
        imageWaitingAvatar = mainView.findViewById(R.id.imageWaitingAvatar)
        textViewTopUsername = mainView.findViewById(R.id.textViewTopUsername)
        txtViewTimerValue = mainView.findViewById(R.id.txtViewTimerValue)
        txtViewConnectionCost = mainView.findViewById(R.id.txtViewConnectionCost)
        listViewChatContainer = mainView.findViewById(R.id.listViewChatContainer)
        editTextChatMessage = mainView.findViewById(R.id.editTextChatMessage)

        // STATUS BAR: dark icons over the waiting overlay, light ones once the video runs
        initStatusBar(requireActivity().window)
        setStatusBarStyle(requireActivity().window, "default")
        // getIdentifier gives 0 when the platform defines no such dimension, and then no padding
        // is added.
        val statusBarHeightId = ctx.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (statusBarHeightId > 0) {
            layoutTopBar.setPadding(0, ctx.resources.getDimensionPixelSize(statusBarHeightId), 0, 0)
        }

        // GET PREFERENCES (values may be wrapped in double quotes)
        val preferences = ctx.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE)
        // A missing token becomes the empty string. The cleaned value is also stored in
        // Configuration.TOKEN.
        TOKEN = preferences.getString("token", "")!!.replace("\"", "")
        Configuration.TOKEN = TOKEN
        // A missing id becomes 0. For example, a stored value of 42 wrapped in quotes becomes 42.
        // toInt throws if what remains after removing the quotes is not a number.
        USER_ID = preferences.getString("user_id", "0")!!.replace("\"", "").toInt()

        audioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // The adapter holds chatMessagesList itself, so adding to the list and calling
        // notifyDataSetChanged is all it takes to update the chat.
        chatAdapter = VideoClientChatAdapter(ctx, chatMessagesList)
        listViewChatContainer.adapter = chatAdapter

        // The order matters. setupSendCash creates the lateinit sendCashFragment before any wallet
        // answer reaches updateSendCashWallet. chatAdapter exists before setupConnection starts
        // the chat timer that notifies it.
        setupView(mainView)
        setupSendCash()
        loadUsers()
        loadWallet()
        setupSocket()
        setupConnection()

        return mainView
    }

    private fun setupView(mainView: View) {
        // Blank or whitespace-only text is neither sent nor added. Otherwise the message goes to
        // the messenger and into the local list, and the field is cleared.
        mainView.findViewById<Button>(R.id.btnSendChatMessage).setOnClickListener {
            val text = editTextChatMessage.text.toString()
            if (text.isNotBlank()) {
                messengerService?.sendMessage(OTHER_USER_ID, text)
                addChatMessage(ChatMessage(ChatMessage.TYPE_SEND, text))
                editTextChatMessage.text.clear()
            }
        }

        mainView.findViewById<Button>(R.id.btnShowSendCash).setOnClickListener {
            // The panel toggles. Opening it reloads the wallet so that its limits are current.
            if (frameLayoutSendCash.visibility == View.VISIBLE) {
                frameLayoutSendCash.visibility = View.GONE
            } else {
                loadWallet()
                frameLayoutSendCash.visibility = View.VISIBLE
            }
        }

        // AddCashActivity answers with "AddCash" = "finish", see onActivityResult
        mainView.findViewById<Button>(R.id.btnAddCash).setOnClickListener {
            startActivityForResult(Intent(ctx, AddCashActivity::class.java), REQUEST_CODE_ADD_CASH)
        }

        mainView.findViewById<Button>(R.id.btnEndConnection).setOnClickListener {
            endVideoConnection()
        }
    }

    private fun setupSendCash() {
        // The fragment gets both ids before it is added. USER_ID is already read from the
        // preferences at this point.
        sendCashFragment = SendCashFragment()
        sendCashFragment.setOtherUserId(OTHER_USER_ID)
        sendCashFragment.setMyUserId(USER_ID)
        childFragmentManager.beginTransaction()
            .replace(R.id.frameLayoutSendCash, sendCashFragment)
            .commit()
    }

    private fun loadUsers() {
        // Both requests answer asynchronously and independently. A failed request leaves its field
        // null. UI work is posted through activity?.runOnUiThread, so it is skipped once the
        // fragment is detached.
        ApiClient(ctx).getMyAccount { user, _ ->
            if (user != null) {
                myAccountData = user
            }
        }

        ApiClient(ctx).getUserProfile(OTHER_USER_ID) { user, _ ->
            if (user != null) {
                otherUser = user
                activity?.runOnUiThread {
                    textViewTopUsername.text = user.nick
                    txtWaitingUsername.text = user.nick

                    Picasso.get()
                        .load(Uri.parse(user.path))
                        .placeholder(R.drawable.ic_logo_eye)
                        .transform(CircleTransform())
                        .into(imageWaitingAvatar, object : Callback {
                            override fun onSuccess() {
                                // The avatar fades to full alpha only after a successful load. On
                                // error nothing more is done.
                                imageWaitingAvatar.animate().setDuration(300).alpha(1f).start()
                            }

                            override fun onError(e: Exception?) {
                            }
                        })
                }
            }
        }
    }

    /**
     * The wallet bounds what SendCashFragment lets the caller send; a top-up or a send reloads it.
     */
    fun loadWallet() {
        // A failed request keeps the previous walletValue.
        ApiClient(ctx).getWallet { response, _ ->
            if (response != null) {
                walletValue = response.wallet.value
                activity?.runOnUiThread { updateSendCashWallet() }
            }
        }
    }

    fun updateSendCashWallet() {
        // The second value is what would remain after paying the next second of the call. For
        // example, a wallet of 20.0 and a nextPrice of 1.5 give 20.0 and 18.5.
        sendCashFragment.changeValueOfWallet(walletValue, walletValue - nextPrice)
    }

    private fun setupSocket() {
        // Listeners are registered before connect() so that events arriving right after the
        // connection are not missed.
        socket = SocketInstance().socketInstance
        // The payload is parsed from the first argument's string. price and nextPrice arrive as
        // strings, so a missing key or a value that is not a number throws inside this listener.
        socket.on("connection-timer", { args ->
            // the surrogate counts the billed time and sends it every second
            val timer = JSONObject(args[0].toString()).getJSONObject("timer")
            val human = timer.getString("human")
            val price = timer.getString("price").toDouble()
            nextPrice = timer.getString("nextPrice").toDouble()

            activity?.runOnUiThread {
                txtViewTimerValue.text = human
                txtViewConnectionCost.text = Helpers.priceFormatter(price)
                updateSendCashWallet()
            }
        }).on("connection-surrogate-online", { _ ->
            // the surrogate is logged in to signaling and can take the offer
            if (!isSurroOnline) {
                // Only the first online event tries to call, so repeated events are harmless.
                isSurroOnline = true
                callIfReady()
            }
        }).on(END_CALL_EVENT, { _ ->
            // the surrogate has ended the call
            closeVideoConnection()
        })

        socket.connect()

        // Each user listens on a room named after their own id
        val subscribePayload = JSONObject()
        subscribePayload.put("room", "global_$USER_ID")
        subscribePayload.put("user", USER_ID)
        // Subscribes to this user's own room, global_ followed by USER_ID.
        socket.emit("subscribe", subscribePayload)
    }

    private fun setupConnection() {
        // sdpObserver is created first, because callIfReady passes it to rtcClient.call and the
        // chat timer passes it to getStats.
        sdpObserver = VideoClientSdpObserver(this)
        rtcClient = RTCClient(requireActivity().application, VideoClientPeerObserver(this), "client")
        rtcClient?.initSurfaceViewClient(remote_view)

        signalingService = SignalingService(VideoClientSignalingListener(this))
        messengerService = MessengerService(VideoClientMessengerListener(this), ctx, USER_ID, TOKEN)

        // the caller sends its voice, so the microphone (and the capturer's camera) are needed
        val missingPermissions = missingPermissions()
        // When both permissions are already granted, the media starts at once. Otherwise
        // onRequestPermissionsResult continues the setup.
        if (missingPermissions.isEmpty()) {
            startLocalMedia()
        } else {
            requestPermissions(missingPermissions.toTypedArray(), REQUEST_CODE_PERMISSIONS)
        }

        // The first tick runs a second later, and each tick posts itself again through
        // handlerChatTimer.
        handlerChatTimer = Handler(Looper.getMainLooper())
        runnableChatTimer = VideoClientChatTimer(this)
        handlerChatTimer?.postDelayed(runnableChatTimer!!, 1000)
    }

    /**
     * Returns the camera and microphone permissions that are not yet granted. An empty list means
     * both are granted.
     */
    private fun missingPermissions(): List<String> =
        listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).filter {
            ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED
        }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A result that arrives after the call ended is ignored. Either branch ends with
        // isMediaReady true, so a refusal never blocks the offer.
        if (requestCode == REQUEST_CODE_PERMISSIONS && !connectionFinished) {
            if (missingPermissions().isEmpty()) {
                startLocalMedia()
            } else {
                // without them the call still shows the surrogate, it only sends nothing
                isMediaReady = true
                callIfReady()
            }
        }
    }

    /**
     * Capture starts with the client role, and then the media flag lets callIfReady go on.
     */
    fun startLocalMedia() {
        rtcClient?.startLocalVideoCapture(remote_view, "client")
        isMediaReady = true
        callIfReady()
    }

    fun doLogin() {
        signalingService?.login(USER_ID, OTHER_USER_ID.toString())
    }

    /**
     * The offer goes out once this side is logged in to signaling, the surrogate is online and the
     * local media is set up.
     */
    @Synchronized
    fun callIfReady() {
        // The checks and the isOfferSent write happen under one lock, so two concurrent callers
        // cannot both send an offer.
        if (isLoggedIn && isSurroOnline && isMediaReady && !isOfferSent && !connectionFinished) {
            isOfferSent = true
            rtcClient?.call(sdpObserver)
        }
    }

    /**
     * Offers again (with fresh ICE credentials) when no frames come in.
     */
    fun doRecall() {
        // Clearing isOfferSent is what lets callIfReady send again. The other flags must still
        // hold, so after a network drop the new offer waits for the next login.
        isOfferSent = false
        callIfReady()
    }

    fun addChatMessage(chatMessage: ChatMessage) {
        // While the history is pinned, a new message is pinned too. Otherwise it keeps the timer
        // its ChatMessage was created with.
        if (showChatHistory) {
            chatMessage.timerOfVisibility = 10
        }
        chatMessagesList.add(chatMessage)
        chatAdapter.notifyDataSetChanged()
        // Scrolls to the row just added, so the list is never empty at this point.
        listViewChatContainer.smoothScrollToPosition(chatMessagesList.size - 1)
    }

    fun showVideoError(text: String) {
        activity?.runOnUiThread {
            txtViewVideoConnectionErrorInfo.text = text
            layoutOverlayVideoError.visibility = View.VISIBLE
        }
    }

    fun hideVideoError() {
        activity?.runOnUiThread {
            // The error overlay stays while the network is missing, even if another path asks to
            // hide it.
            if (!missingNetworkConnection) {
                layoutOverlayVideoError.visibility = View.GONE
            }
        }
    }

    /**
     * The caller ends the call: the surrogate's side is told, the statuses are freed and the
     * screen closes.
     */
    fun endVideoConnection() {
        // Only the first call does anything, because closeVideoConnection sets connectionFinished.
        if (connectionFinished) return

        val data = JSONObject()
        // The end event goes to the surrogate's global_ room, just as setupSocket subscribed this
        // side to its own room.
        data.put("room", "global_$OTHER_USER_ID")
        data.put("caller", USER_ID)
        data.put("receiver", OTHER_USER_ID)
        data.put("sender", USER_ID)
        data.put("token", TOKEN)
        socket.emit(END_CALL_EVENT, data)

        // Statuses change while the socket is still connected. closeVideoConnection only
        // broadcasts; the socket is closed in onDestroyView.
        changeUserStatuses()
        closeVideoConnection()
    }

    fun changeUserStatuses() {
        // Does nothing unless both users have loaded.
        val other = otherUser ?: return
        val me = myAccountData ?: return
        // Each slot names a user whose status qualifies and otherwise falls back to the other id.
        // For example, if only the other user's status qualifies, user1 and user2 are both
        // OTHER_USER_ID.
        if (checkIfCanChangeStatusOfTheOtherUser(other.statusTitle) || checkIfCanChangeStatusOfTheOtherUser(me.statusTitle)) {
            val payload = JSONObject()
            payload.put("user1", if (checkIfCanChangeStatusOfTheOtherUser(other.statusTitle)) OTHER_USER_ID else USER_ID)
            payload.put("user2", if (checkIfCanChangeStatusOfTheOtherUser(me.statusTitle)) USER_ID else OTHER_USER_ID)
            payload.put("status", "free")
            socket.emit("user-status-change", payload)
        }
    }

    fun closeVideoConnection() {
        if (connectionFinished) return
        // Set before the broadcast, so the chat timer, callIfReady and any second close stop at
        // once.
        connectionFinished = true

        activity?.runOnUiThread {
            val intent = Intent("waiting_connection")
            intent.putExtra("action_type", "close_video")
            activity?.sendBroadcast(intent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an answer carrying AddCash=finish reloads the wallet. resultCode is not checked.
        if (requestCode == REQUEST_CODE_ADD_CASH && data?.getStringExtra("AddCash") == "finish") {
            loadWallet()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement the listener; attaching to any other context throws.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onDestroyView() {
        // Set first, so a chat tick, permission result or end call that runs during teardown stops
        // early.
        connectionFinished = true
        handlerChatTimer?.removeCallbacks(runnableChatTimer!!)
        endConfirmationDialog?.dismiss()

        // DISCONNECT SOCKET
        socket.off()
        // off() just above removed every listener, so no socket event reaches the fragment once
        // its views are gone. Then the socket disconnects and closes.
        socket.disconnect()
        socket.close()

        signalingService?.closeEvents()
        messengerService?.closeEvents()
        // closeConnection stops the capturer, which only runs once the local media started
        if (isMediaReady && missingPermissions().isEmpty()) {
            rtcClient?.closeConnection()
        } else {
            rtcClient?.peerConnection?.close()
        }
        // The renderer is released after the connection is closed, so no frame arrives at a
        // released view.
        remote_view.release()

        // Audio is set back to normal mode with the speakerphone off.
        audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.isSpeakerphoneOn = false

        super.onDestroyView()
    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    fun onFragmentInteraction(uri: Uri) {
        // Routes commands from the host activity onto the UI thread. Any other string is ignored.
        when (uri.toString()) {
            "back_button" -> activity?.runOnUiThread { onBackButton() }
            "pipEnable" -> activity?.runOnUiThread { enterPiPMode() }
        }
    }

    /**
     * Back closes the send-cash panel, otherwise asks whether to end the call.
     */
    private fun onBackButton() {
        // Ignored once the view is gone or the call has ended.
        if (view == null || connectionFinished) return
        if (frameLayoutSendCash.visibility == View.VISIBLE) {
            frameLayoutSendCash.visibility = View.GONE
            return
        }
        // A dialog that is already open is not shown a second time.
        if (endConfirmationDialog?.isShowing == true) return

        endConfirmationDialog = AlertDialog.Builder(ctx)
            .setMessage(getString(R.string.videoClientZakonczycPolaczenie))
            .setCancelable(true)
            .setPositiveButton(getString(R.string.tak)) { dialog, _ ->
                dialog.dismiss()
                // endVideoConnection returns early if the call ended while the dialog was open.
                endVideoConnection()
            }
            .setNegativeButton(getString(R.string.anuluj)) { dialog, _ ->
                dialog.cancel()
            }
            .create()
        endConfirmationDialog?.show()
    }

    private fun enterPiPMode() {
        val activity = activity ?: return
        // Picture-in-picture needs Android O or later, canOpenPiPMode, a running call and device
        // support. Otherwise the request is dropped without notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && canOpenPiPMode && !connectionFinished &&
            activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            activity.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        if (view == null) return
        // only the video stays in the small window
        val visibility = if (isInPictureInPictureMode) View.GONE else View.VISIBLE
        layoutTopBar.visibility = visibility
        layoutBottomMessenger.visibility = visibility
    }

    /**
     * Cash was sent through SendCashFragment: the surrogate is told in the chat and the wallet is
     * reloaded.
     */
    override fun onSendCashListener(amount: Double) {
        activity?.runOnUiThread {
            // The view may already be gone when the posted block runs.
            if (view == null) return@runOnUiThread
            // The chat text is the send string followed by the formatted amount. The amount also
            // travels on its own with the type send-cash.
            val content = getString(R.string.Przeslano) + Helpers.priceFormatter(amount)
            messengerService?.sendMessage(OTHER_USER_ID, content, "send-cash", amount)
            addChatMessage(ChatMessage(ChatMessage.TYPE_SEND, content))
            frameLayoutSendCash.visibility = View.GONE
            loadWallet()
        }
    }

    override fun networkConnected(activeNetwork: NetworkInfo) {
        // Only a reconnect after a recorded drop does anything, so repeated connected events are
        // harmless.
        if (view == null || !missingNetworkConnection) return
        missingNetworkConnection = false

        // both services log in again, then the call is offered anew
        isLoggedIn = false
        // Both flags are cleared, so callIfReady waits for the new login before it offers again.
        isOfferSent = false
        signalingService?.reconnect()
        messengerService?.reconnect()
        hideVideoError()
    }

    override fun networkDisconnected() {
        if (view == null) return
        // Also pauses the chat timer's pings and stats until networkConnected.
        missingNetworkConnection = true
        showVideoError(getString(R.string.videoClientBrakInternetu))
    }

    /**
     * A tap on the chat keeps the messages on screen; the next tap lets them fade again.
     */
    override fun onChatMessageClickable() {
        if (view == null) return
        // Turning the history off moves pinned messages from 10 to 5, so they fade after five
        // ticks. Messages already counting down keep their values.
        showChatHistory = !showChatHistory
        for (chatMessage in chatMessagesList) {
            if (showChatHistory) {
                chatMessage.timerOfVisibility = 10
            } else if (chatMessage.timerOfVisibility == 10) {
                chatMessage.timerOfVisibility = 5
            }
        }
        chatAdapter.notifyDataSetChanged()
    }

    /**
     * A touch outside the focused text field hides the keyboard and clears the focus.
     */
    fun onDispatchTouchEvent(ev: MotionEvent, currentFocus: View?) {
        // Only a press that starts outside the focused field's visible rectangle hides the
        // keyboard. The raw coordinates are on the same screen scale as the global rect.
        if (ev.action == MotionEvent.ACTION_DOWN && currentFocus is EditText) {
            val rect = Rect()
            currentFocus.getGlobalVisibleRect(rect)
            if (!rect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                val imm = currentFocus.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(currentFocus.windowToken, 0)
                currentFocus.clearFocus()
            }
        }
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * The socket event that ends the call on the other side.
         */
        const val END_CALL_EVENT = "connection-end"

        /**
         * Request codes that tell the add-cash result and the permission result apart.
         */
        private const val REQUEST_CODE_ADD_CASH = 6223
        private const val REQUEST_CODE_PERMISSIONS = 6224

        /**
         * Packs the arguments that onCreate reads. The price ends up in priceMakeDeal.
         */
        @JvmStatic
        fun newInstance(userId: Int, source: String, price: Double) =
            VideoClientFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_USER_ID, userId)
                    putString(ARG_SOURCE, source)
                    putDouble(ARG_PRICE, price)
                }
            }
    }
}
