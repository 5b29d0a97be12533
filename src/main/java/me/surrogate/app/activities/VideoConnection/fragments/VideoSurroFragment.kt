/*
 * Runs the surrogate side of a video call from setup to close. onCreateView reads arguments and
 * preferences, joins this user's socket room, requests both accounts and schedules CallSetupTask
 * after 500 ms; setupConnection builds WebRTC, signaling and messenger, and setupEvents wires
 * socket events, audio routing, buttons and the chat timer. FreeTimerTask counts the free minute
 * and then bills per second. Ending goes through endVideoConnectionEvents, which acts once,
 * releases the call and polls for the summary; the summary then plays its closing animation and
 * broadcasts the close. connectionFinished is the shared flag that many guards check.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.Manifest
import android.app.NotificationManager
import android.app.PictureInPictureParams
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Rect
import android.media.AudioManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.util.Rational
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.squareup.picasso.Picasso

import io.socket.client.Socket

import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import me.surrogate.app.R
import me.surrogate.app.activities.VideoConnection.helpers.IChatMessageClickable
import me.surrogate.app.activities.VideoConnection.helpers.RTCClient
import me.surrogate.app.activities.VideoConnection.helpers.SignalingService
import me.surrogate.app.api.ApiClient
import me.surrogate.app.api.models.Connection
import me.surrogate.app.api.models.TransactionHistory
import me.surrogate.app.api.models.User
import me.surrogate.app.helpers.Configuration
import me.surrogate.app.helpers.Helpers
import me.surrogate.app.helpers.MessengerService
import me.surrogate.app.helpers.SocketInstance
import me.surrogate.app.interfaces.INetworkConnectivityStatus
import me.surrogate.app.interfaces.ISendCashListener
import me.surrogate.app.interfaces.IStatusBar
import me.surrogate.app.interfaces.IUserStatusChanger
import me.surrogate.app.listeners.TextEditFocusChangeListener
import me.surrogate.app.models.ChatMessage

import org.json.JSONObject
import org.webrtc.SdpObserver
import org.webrtc.SurfaceViewRenderer

// the fragment initialization parameters
private const val ARG_SOURCE = "source"
/**
 * Argument keys written by newInstance and read back in onCreate; they are private to this file.
 */
private const val ARG_PRICE = "price"
private const val ARG_USER_ID = "user_id"

/**
 * The surrogate's side of a video call with OTHER_USER_ID: sends its camera over WebRTC, answers
 * the caller's offer, counts the free minute and then the paid time, carries the chat, and after
 * the summary closes itself by broadcasting "incoming_connection" with action_type "close_video".
 */
class VideoSurroFragment : Fragment(), IStatusBar, IUserStatusChanger, ISendCashListener,
    INetworkConnectivityStatus, IChatMessageClickable {

    // BUNDLE PARAMS
    private var userId: Int? = null
    /**
     * Stays "standard" when the arguments carry no source string.
     */
    var source: String = "standard"
    private var price: Double = 0.0

    // LISTENER
    private var listener: OnFragmentInteractionListener? = null

    // CONTEXT
    lateinit var ctx: Context

    // USERS
    var OTHER_USER_ID = 0
    /**
     * Own id, read from preferences; OTHER_USER_ID comes from the userId argument instead.
     */
    var USER_ID = 0
    var TOKEN: String = ""
    var room: String = ""
    var myAccountData: User = User()
    var otherUser: User = User()

    // SOCKET.IO
    lateinit var socket: Socket

    // WEBRTC, SIGNALING, MESSENGER
    var rtcClient: RTCClient? = null
    var signalingService: SignalingService? = null
    var messengerService: MessengerService? = null
    /**
     * Built with the fragment itself at construction, before any view or client exists.
     */
    val sdpObserver: SdpObserver = VideoSurroSdpObserver(this)

    // VIEWS
    lateinit var video_surro_root_layout: FrameLayout
    lateinit var local_view: SurfaceViewRenderer
    lateinit var layoutOverlayVideoWaiting: FrameLayout
    lateinit var layoutOverlayVideoError: FrameLayout
    lateinit var layoutConnectionSummarySurro: FrameLayout
    lateinit var layoutConnectionSummaryBeforeClose: FrameLayout
    lateinit var layoutBottomMessenger: LinearLayout
    lateinit var layoutFreeTimer: LinearLayout
    private lateinit var layoutTopBar: LinearLayout
    lateinit var frameLayoutEnergySaver: FrameLayout
    lateinit var frameLayoutPictureInPicture: FrameLayout
    lateinit var listViewChatContainer: ListView
    private lateinit var chatBoxSendMessageText: EditText
    private lateinit var btnChatBoxSendMessage: ImageButton
    lateinit var txtWaitingUsername: TextView
    lateinit var textViewTopUsername: TextView
    lateinit var txtFreeTimeValue: TextView
    lateinit var txtViewTimerValue: TextView
    lateinit var txtViewConnectionCost: TextView
    lateinit var imageWaitingAvatar: ImageView
    lateinit var imageVideoConnectionSpinnerForUser: ImageView
    lateinit var btnVideoConnectionAccept: ImageButton
    private lateinit var btnVideoConnectionCancel: ImageButton
    private lateinit var btnVideoConnectionEnd: ImageButton
    lateinit var buttonSpacerLeft: ImageView
    lateinit var buttonSpacerRight: ImageView
    /**
     * Set by showEndConfirmationPopup and dismissed there or by showConnectionSummary.
     */
    var popupWindow: PopupWindow? = null

    // CHAT
    var chatMessagesList = ArrayList<ChatMessage>()
    lateinit var chatAdapter: ChatMessageAdapter
    /**
     * true while the chat history is pinned open; onChatMessageClickable flips it.
     */
    var showChatHistory = false
    var handlerChatTimer: Handler? = null

    // AUDIO, VIBRATION
    lateinit var audioManager: AudioManager
    var vibrator: Vibrator? = null
    var isBtHeadsetConnected = false
    var isHeadsetConnected = false
    private var btEventsReceiver: BtEventsReceiver? = null

    // NOTIFICATION
    lateinit var mBuilder: NotificationCompat.Builder
    lateinit var mNotificationManager: NotificationManager

    // FLAGS
    var isConnected = false
    var isAfterLoginOnce = false
    var canStartSendingPingPong = false
    var canOpenPiPMode = false
    var isFrontCamera = true
    var isTimer60secondsFreeStarted = false
    var isOpenedEndConfirmationPopup = false
    /**
     * Set by endVideoConnectionEvents or onDetach; the free-minute chain, notification updates,
     * the end popup, PiP and network handling check it so nothing restarts after the end.
     */
    var connectionFinished = false
    /**
     * Set while the network is down, so networkConnected only reconnects after a real loss.
     */
    var missingNetworkConnection = false
    var missingClientVibration = false
    var ifMissingDataFromOtherUserWhenNoStatsOfVideoConnection = false
    var setup15secondsOfSummaryStarted = false

    // PING PONG
    var lastPingTime: Long = 0
    var missingUserPingCounter = 0

    // TIMERS
    var free60secondsTimer = 60
    /**
     * Billing start in ms; runTime is the current time minus this.
     */
    var startRunTime: Long = 0
    var runTime: Long = 0
    /**
     * Price per hour from the price argument; billing charges a 3600th of it per elapsed second.
     */
    var hourlyPrice: Double = 0.0
    var connectionPrice: Double = 0.0
    /**
     * Repeating 1 s billing timer started by FreeTimerTask; releaseConnection cancels it.
     */
    var billingTimer: Timer? = null
    /**
     * Shown as "15s" when the summary opens.
     */
    var summary15secondsTimer = 15
    /**
     * Polls for the summary every 2 s once the call has ended; onDetach cancels it.
     */
    private var summaryEventsTimer: Timer? = null

    // HANDLERS
    var handlerSurroOnline: Handler? = null
    lateinit var runnableSurroOnline: Runnable
    var handlerConnectionSummaryListener: Handler? = null
    lateinit var runnableConnectionSummaryListener: Runnable

    // SUMMARY
    var summaryTransaction: TransactionHistory? = null
    var summaryConnection: Connection? = null

    /**
     * newInstance always puts all three arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the defaults stay, and userId left null makes onCreateView fail at
        // userId!!.
        arguments?.let {
            // getInt and getDouble give 0 when a key is missing.
            userId = it.getInt(ARG_USER_ID)
            source = it.getString(ARG_SOURCE) ?: "standard"
            price = it.getDouble(ARG_PRICE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_video_surro, container, false)
        // The inflater's context serves services, preferences and API clients below, so it must be
        // set before the rest of this method.
        ctx = inflater.context

        video_surro_root_layout = view.findViewById(R.id.video_surro_root_layout)
        local_view = view.findViewById(R.id.local_view)
        layoutOverlayVideoWaiting = view.findViewById(R.id.layoutOverlayVideoWaiting)
        layoutOverlayVideoError = view.findViewById(R.id.layoutOverlayVideoError)
        layoutConnectionSummarySurro = view.findViewById(R.id.layoutConnectionSummarySurro)
        layoutConnectionSummaryBeforeClose = view.findViewById(R.id.layoutConnectionSummaryBeforeClose)
        layoutBottomMessenger = view.findViewById(R.id.layoutBottomMessenger)
        layoutFreeTimer = view.findViewById(R.id.layoutFreeTimer)
        layoutTopBar = view.findViewById(R.id.layoutTopBar)
        frameLayoutEnergySaver = view.findViewById(R.id.frameLayoutEnergySaver)
        frameLayoutPictureInPicture = view.findViewById(R.id.frameLayoutPictureInPicture)
        listViewChatContainer = view.findViewById(R.id.listViewChatContainer)
        chatBoxSendMessageText = view.findViewById(R.id.chat_box_send_message_text)
        btnChatBoxSendMessage = view.findViewById(R.id.btnChatBoxSendMessage)
        txtWaitingUsername = view.findViewById(R.id.txtWaitingUsername)
        textViewTopUsername = view.findViewById(R.id.textViewTopUsername)
        txtFreeTimeValue = view.findViewById(R.id.txtFreeTimeValue)
        txtViewTimerValue = view.findViewById(R.id.txtViewTimerValue)
        txtViewConnectionCost = view.findViewById(R.id.txtViewConnectionCost)
        // The error overlay holds another view with this id, so the waiting avatar is looked up
        // inside its own overlay.
        imageWaitingAvatar = layoutOverlayVideoWaiting.findViewById(R.id.imageWaitingAvatar)
        imageVideoConnectionSpinnerForUser = view.findViewById(R.id.imageVideoConnectionSpinnerForUser)
        btnVideoConnectionAccept = view.findViewById(R.id.btnVideoConnectionAccept)
        btnVideoConnectionCancel = view.findViewById(R.id.btnVideoConnectionCancel)
        btnVideoConnectionEnd = view.findViewById(R.id.btnVideoConnectionEnd)
        buttonSpacerLeft = view.findViewById(R.id.buttonSpacerLeft)
        buttonSpacerRight = view.findViewById(R.id.buttonSpacerRight)

        // STATUS BAR
        initStatusBar(activity!!.window)
        setStatusBarStyle(activity!!.window, "default")

        // Each string read from here has its double quotes stripped, so a stored "\"42\"" becomes
        // 42 before toInt.
        val preferences = ctx.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE)

        // App translator
        val displayMetrics = resources.displayMetrics
        val configuration = resources.configuration
        // A missing key gives "en"; the code is lower-cased, so "PL" becomes "pl".
        val lang = preferences.getString("translator", "en")!!.replace("\"", "").toLowerCase()
        val locale = Locale(lang)
        configuration.setLocale(locale)
        // Updating the resources and the default locale makes strings loaded after this, here and
        // elsewhere in the process, use that language.
        resources.updateConfiguration(configuration, displayMetrics)
        Locale.setDefault(locale)

        // The top bar and the waiting overlay are drawn under the status bar.
        val statusBarHeightId = ctx.resources.getIdentifier("status_bar_height", "dimen", "android")
        var statusBarHeight = 0
        if (statusBarHeightId > 0) {
            statusBarHeight = ctx.resources.getDimensionPixelSize(statusBarHeightId)
        }
        layoutTopBar.setPadding(0, statusBarHeight, 0, 0)
        layoutOverlayVideoWaiting.setPadding(0, statusBarHeight, 0, 0)

        // GET PREFERENCES
        OTHER_USER_ID = userId!!
        hourlyPrice = price
        TOKEN = preferences.getString("token", "")!!.replace("\"", "")
        // Also published to the shared Configuration object for code that reads it there.
        Configuration.TOKEN = TOKEN
        // A missing id gives "0"; a non-numeric value throws NumberFormatException.
        USER_ID = preferences.getString("user_id", "0")!!.replace("\"", "").toInt()
        // Events for the caller go to the caller's own room.
        room = "global_$OTHER_USER_ID"

        audioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Nullable cast: a null service leaves vibrator null, and the later vibrator?.cancel()
        // does nothing.
        vibrator = ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        mNotificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channel id matches setChannelId in notificationCreate.
        mBuilder = NotificationCompat.Builder(ctx, "connection_timer")

        // SOCKET.IO
        socket = SocketInstance().socketInstance
        // socket.off() in onDetach removes these and every listener added in setupEvents.
        socket.on(Socket.EVENT_CONNECT, EmptyEmitterListener)
            .on(Socket.EVENT_DISCONNECT, NoOpSocketListener)
        socket.connect()
        val subscribePayload = JSONObject()
        // Joins this user's own room; events meant for the other user go to room instead.
        subscribePayload.put("room", "global_$USER_ID")
        subscribePayload.put("user", USER_ID)
        socket.emit("subscribe", subscribePayload)

        // GET MY ACCOUNT AND THE OTHER USER
        ApiClient(ctx).getMyAccount(MyAccountLoadedHandler(this))
        ApiClient(ctx).getUserProfile(OTHER_USER_ID, OtherUserLoadedHandler(this))

        // CHAT
        chatAdapter = ChatMessageAdapter(ctx, chatMessagesList)
        // The adapter holds chatMessagesList itself, so code adds to that list and then calls
        // notifyDataSetChanged.
        listViewChatContainer.adapter = chatAdapter
        chatBoxSendMessageText.onFocusChangeListener = TextEditFocusChangeListener()

        // The accept button stays a moment, as on the incoming screen, then the call is set up.
        Timer().schedule(CallSetupTask(this), 500)

        return view
    }

    // PERMISSIONS
    private fun hasPermission(permission: String) =
        ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Camera and microphone are normally granted on the incoming screen; only missing ones are
     * requested.
     */
    fun askForMultiplePermissions() {
        val missingPermissions = ArrayList<String>()
        if (!hasPermission(Manifest.permission.CAMERA)) {
            missingPermissions.add(Manifest.permission.CAMERA)
        }
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            missingPermissions.add(Manifest.permission.RECORD_AUDIO)
        }
        if (missingPermissions.isNotEmpty()) {
            activity?.let {
                // The answer arrives in the activity's permission callback under REQUEST_CODE;
                // with no activity nothing is asked.
                ActivityCompat.requestPermissions(it, missingPermissions.toTypedArray(), REQUEST_CODE)
            }
        }
    }

    /**
     * WebRTC with the local camera, then signaling (which logs in once it reports "connected") and
     * the messenger.
     */
    fun setupConnection() {
        // Built on the application context; the peer observer receives this fragment.
        rtcClient = RTCClient(activity!!.application, VideoSurroPeerObserver(this), "surro")
        // Posted to the UI thread; skipped when the fragment has no activity.
        activity?.runOnUiThread(LocalViewSetup(this))

        signalingService = SignalingService(VideoSurroSignalingListener(this))
        messengerService = MessengerService(VideoSurroMessengerListener(this), ctx, USER_ID, TOKEN)
    }

    /**
     * Wires everything that lives for the call; releaseConnection and onDetach undo it.
     */
    fun setupEvents() {
        // SOCKET EVENTS
        socket.on("camera-switch", CameraSwitchListener(this))
            .on("video-recorder-asking", RecordingAskingListener(this))
            .on("video-recorder-accept", RecordingAcceptListener)
            .on("video-recorder-deny", RecordingDenyListener)
            .on("connection-end", EndCallListener(this))

        // AUDIO
        audioManager.requestAudioFocus(AudioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        // Transient focus on the voice-call stream plus communication mode; onDetach abandons
        // focus with the same listener object and puts MODE_NORMAL back.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        // Starting value only; later changes come through the receiver registered below, whose
        // filter includes ACTION_HEADSET_PLUG.
        isHeadsetConnected = audioManager.isWiredHeadsetOn
        val btFilter = IntentFilter()
        btFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        btFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        btFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)
        btFilter.addAction(Intent.ACTION_HEADSET_PLUG)
        btEventsReceiver = BtEventsReceiver(this)
        // Kept in btEventsReceiver so onDetach can unregister exactly this instance.
        ctx.registerReceiver(btEventsReceiver, btFilter)

        // BUTTONS
        btnVideoConnectionCancel.setOnClickListener { showEndConfirmationPopup() }
        btnVideoConnectionEnd.setOnClickListener { showEndConfirmationPopup() }
        frameLayoutPictureInPicture.setOnClickListener { enterPiPMode() }
        frameLayoutEnergySaver.setOnClickListener {
            // INVISIBLE rather than GONE keeps the preview's space in the layout.
            local_view.visibility = if (local_view.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
        }
        btnChatBoxSendMessage.setOnClickListener { sendChatMessage() }

        // CHAT TIMER AND PING PONG
        handlerChatTimer = Handler(Looper.getMainLooper())
        // Runs first after 1 s on the main thread; releaseConnection removes every pending post.
        handlerChatTimer?.postDelayed(VideoSurroChatTimer(this), 1000)
    }

    /**
     * Logs in to signaling as this user, calling the other one.
     */
    fun doLogin() {
        signalingService?.login(USER_ID, OTHER_USER_ID.toString())
    }

    /**
     * One step of the free minute per second; FreeTimerTask calls this again until billing starts.
     */
    fun setupTimer60secondsFree() {
        // Once the call has ended the chain stops and no further FreeTimerTask is scheduled.
        if (!connectionFinished) {
            // A new Timer, and so a new thread, for each one-shot tick.
            Timer().schedule(FreeTimerTask(this), 1000)
        }
    }

    fun notificationCreate(builder: NotificationCompat.Builder, notificationManager: NotificationManager,
                           title: String, text: String, image: String) {
        // Ongoing with auto-cancel off keeps it until cancelled by id; alert-once keeps the
        // per-second updates silent.
        builder.setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setChannelId("connection_timer")
            .setSmallIcon(R.drawable.ic_stat_onesignal_default)
        if (image.isNotEmpty()) {
            try {
                // Picasso's get() loads the bitmap synchronously and refuses the main thread; here
                // it runs from FreeTimerTask's timer thread, and any failure just leaves the large
                // icon out.
                builder.setLargeIcon(Picasso.get().load(image).get())
            } catch (e: Exception) {
            }
        }
        // NOTIFICATION_ID is fixed, so notificationUpdate replaces this notification and
        // releaseConnection cancels it.
        notificationManager.notify(NOTIFICATION_ID, builder.build())
    }

    fun notificationUpdate(builder: NotificationCompat.Builder, notificationManager: NotificationManager, text: String) {
        // Reuses the builder from notificationCreate, so title, icons and flags stay and only the
        // text changes.
        builder.setContentText(text)
        notificationManager.notify(NOTIFICATION_ID, builder.build())
    }

    // CHAT
    private fun sendChatMessage() {
        val content = chatBoxSendMessageText.text.toString()
        // Blank input is ignored and the field keeps what was typed.
        if (content.isNotBlank()) {
            messengerService?.sendMessage(OTHER_USER_ID, content)
            addSentChatMessage(content)
            chatBoxSendMessageText.text.clear()
        }
    }

    private fun addSentChatMessage(content: String) {
        val chatMessage = ChatMessage(ChatMessage.TYPE_SEND, content)
        // Own avatar, from myAccountData as loaded so far.
        chatMessage.userImage = myAccountData.path
        if (showChatHistory) {
            // A message sent while history is open gets the pinned value too.
            chatMessage.timerOfVisibility = 10
        }
        chatMessagesList.add(chatMessage)
        chatAdapter.notifyDataSetChanged()
        // Scrolls to the new last row; this touches views, so callers run it on the UI thread.
        listViewChatContainer.smoothScrollToPosition(chatMessagesList.size - 1)
    }

    /**
     * A tap on the chat toggles the history: every message stays shown (10 is never counted down)
     * or all of them fade again after the usual 5 seconds.
     */
    override fun onChatMessageClickable() {
        showChatHistory = !showChatHistory
        for (chatMessage in chatMessagesList) {
            // Resets every message, including ones that had already faded.
            chatMessage.timerOfVisibility = if (showChatHistory) 10 else 5
        }
        activity?.runOnUiThread { chatAdapter.notifyDataSetChanged() }
    }

    /**
     * Cash sent during the call goes to the caller as a chat message of its own type.
     */
    override fun onSendCashListener(amount: Double) {
        // Text is the resource string followed by the formatted amount.
        val content = getString(R.string.Przeslano) + Helpers.priceFormatter(amount)
        // Same channel as chat, with type "send-cash" and the amount added.
        messengerService?.sendMessage(OTHER_USER_ID, content, "send-cash", amount)
        // Added locally after the send call, on the UI thread.
        activity?.runOnUiThread { addSentChatMessage(content) }
    }

    // STATUSES
    /**
     * Frees the users whose role has a free/taken status.
     */
    fun changeUserStatuses() {
        if (checkIfCanChangeStatusOfTheOtherUser(otherUser.statusTitle) || checkIfCanChangeStatusOfTheOtherUser(myAccountData.statusTitle)) {
            val payload = JSONObject()
            // Each slot falls back to a user who qualifies: only the other user qualifying gives
            // user1 = user2 = OTHER_USER_ID, only this user gives both USER_ID, both give one of
            // each.
            payload.put("user1", if (checkIfCanChangeStatusOfTheOtherUser(otherUser.statusTitle)) OTHER_USER_ID else USER_ID)
            payload.put("user2", if (checkIfCanChangeStatusOfTheOtherUser(myAccountData.statusTitle)) USER_ID else OTHER_USER_ID)
            payload.put("status", "free")
            socket.emit("user-status-change", payload)
        }
    }

    // END OF THE CALL
    /**
     * This side ends the call: the caller is told, then the call is closed here.
     */
    fun endVideoConnection() {
        // This side is both receiver and sender; the caller is the other user.
        val payload = JSONObject()
        payload.put("room", room)
        payload.put("caller", OTHER_USER_ID)
        payload.put("receiver", USER_ID)
        payload.put("sender", USER_ID)
        payload.put("token", TOKEN)
        // Emitted before local teardown; the socket itself stays open until onDetach.
        socket.emit("connection-end", payload)

        endVideoConnectionEvents()
    }

    /**
     * Closes the call on this side and polls the latest transaction for the summary.
     */
    fun endVideoConnectionEvents() {
        // Repeat calls return here, so teardown and polling start only once.
        if (connectionFinished) return
        connectionFinished = true

        // Releasing before polling stops billing and timers, so the shown price stops changing
        // while the summary is fetched.
        releaseConnection()

        summaryEventsTimer = Timer()
        // The first look comes a second later, once the server has ended the connection.
        summaryEventsTimer?.scheduleAtFixedRate(EndVideoConnectionEventsTask(this), 1000, 2000)
    }

    private fun releaseConnection() {
        // onDetach calls this again after an end; a repeated Timer.cancel has no effect and the
        // other fields are null by then.
        billingTimer?.cancel()
        // Passing null removes every pending runnable and message of the handler.
        handlerChatTimer?.removeCallbacksAndMessages(null)
        handlerChatTimer = null
        handlerSurroOnline?.removeCallbacksAndMessages(null)
        handlerSurroOnline = null
        handlerConnectionSummaryListener?.removeCallbacksAndMessages(null)
        handlerConnectionSummaryListener = null
        vibrator?.cancel()

        rtcClient?.closeConnection()
        rtcClient = null
        signalingService?.closeEvents()
        signalingService = null
        messengerService?.closeEvents()
        messengerService = null

        mNotificationManager.cancel(NOTIFICATION_ID)
    }

    /**
     * Shows the summary over the call; its values come with setupSummaryValues. Call it on the
     * main thread.
     */
    fun showConnectionSummary() {
        chatBoxSendMessageText.clearFocus()
        if (isOpenedEndConfirmationPopup) {
            isOpenedEndConfirmationPopup = false
            popupWindow?.dismiss()
        }
        layoutBottomMessenger.visibility = View.GONE
        layoutFreeTimer.visibility = View.GONE
        frameLayoutEnergySaver.visibility = View.GONE
        frameLayoutPictureInPicture.visibility = View.GONE
        layoutOverlayVideoError.visibility = View.GONE
        // Starts at summary15secondsTimer, "15s" by default.
        layoutConnectionSummarySurro.findViewById<TextView>(R.id.txtViewSummaryTimer).text = "${summary15secondsTimer}s"
        layoutConnectionSummarySurro.alpha = 0f
        layoutConnectionSummarySurro.visibility = View.VISIBLE
        layoutConnectionSummarySurro.animate().setDuration(300).alpha(1f).start()
        activity?.window?.let { setStatusBarStyle(it, "default") }
    }

    fun setupSummaryValues() {
        activity?.runOnUiThread {
            layoutConnectionSummarySurro.findViewById<TextView>(R.id.txtViewSummaryTime).text =
                summaryTransaction?.connectionTime
            layoutConnectionSummarySurro.findViewById<TextView>(R.id.txtViewSummaryValue).text =
                Helpers.priceFormatter(summaryTransaction?.value ?: 0.0)
        }
    }

    /**
     * One step of the 15 s summary countdown; SummaryCountdownTask calls this again until it
     * shows the closing animation.
     */
    fun setup15secondsOfSummary() {
        // Each call schedules a single tick one second later on a new Timer.
        Timer().schedule(SummaryCountdownTask(this), 1000)
    }

    /**
     * The circle and the check play, then the host closes the screen.
     */
    fun showConnectionSummaryBeforeClose() {
        // Timeline: fade over 300 ms, circle at 300 ms, check at 800 ms, close broadcast at 2000
        // ms; views are touched directly, so call this on the UI thread.
        layoutConnectionSummaryBeforeClose.alpha = 0f
        layoutConnectionSummaryBeforeClose.visibility = View.VISIBLE
        layoutConnectionSummaryBeforeClose.animate().setDuration(300).alpha(1f).start()

        Timer().schedule(CircleAnimTask(this), 300)
        Timer().schedule(CheckAnimTask(this), 800)
        Timer().schedule(object : TimerTask() {
            override fun run() {
                activity?.runOnUiThread {
                    val intent = Intent("incoming_connection")
                    intent.putExtra("action_type", "close_video")
                    // Sent through the activity, so nothing goes out if the fragment has been
                    // detached by then.
                    activity?.sendBroadcast(intent)
                }
            }
        }, 2000)
    }

    private fun showEndConfirmationPopup() {
        // Guards against a second popup and against ending a call that is already over.
        if (isOpenedEndConfirmationPopup || connectionFinished) return

        val popupView = layoutInflater.inflate(R.layout.popup_video_surro_end, null)
        // Full-screen and focusable, so it takes touches and the back key while open.
        popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true)
        popupView.findViewById<Button>(R.id.btnVideoSurroEndYes).setOnClickListener {
            isOpenedEndConfirmationPopup = false
            popupWindow?.dismiss()
            // Order matters: the end is emitted and the call torn down first, then the summary
            // shows and statuses are freed over the still-open socket.
            endVideoConnection()
            showConnectionSummary()
            changeUserStatuses()
        }
        popupView.findViewById<Button>(R.id.btnVideoSurroEndNo).setOnClickListener {
            isOpenedEndConfirmationPopup = false
            popupWindow?.dismiss()
        }
        // The flag is set before showing, so a quick second tap returns early.
        isOpenedEndConfirmationPopup = true
        popupWindow?.showAtLocation(video_surro_root_layout, Gravity.CENTER, 0, 0)
    }

    // PICTURE IN PICTURE
    private fun enterPiPMode() {
        // Needs canOpenPiPMode set, a live call, Android O or later and the system PiP feature;
        // otherwise the tap does nothing.
        if (canOpenPiPMode && !connectionFinished && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            activity?.packageManager?.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) == true) {
            // A 9:16 aspect ratio gives a portrait window.
            activity?.enterPictureInPictureMode(
                PictureInPictureParams.Builder().setAspectRatio(Rational(9, 16)).build()
            )
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        val controls = if (isInPictureInPictureMode) View.GONE else View.VISIBLE
        layoutTopBar.visibility = controls
        // After the end these controls stay hidden, so leaving PiP does not bring them back over
        // the summary.
        if (!connectionFinished) {
            layoutBottomMessenger.visibility = controls
            frameLayoutEnergySaver.visibility = controls
            frameLayoutPictureInPicture.visibility = controls
        }
    }

    // CALLS FROM THE HOST
    /**
     * "pipEnable" (the app goes to the background) and "back_button" (end confirmation).
     */
    fun onFragmentInteraction(uri: Uri) {
        // Any other string is ignored; the popup needs the UI thread, so "back_button" is posted
        // there.
        when (uri.toString()) {
            "pipEnable" -> enterPiPMode()
            "back_button" -> activity?.runOnUiThread { showEndConfirmationPopup() }
        }
    }

    fun onButtonPressed(uri: Uri) {
        // Passes the URI to the host; does nothing after onDetach.
        listener?.onFragmentInteraction(uri)
    }

    override fun networkConnected(activeNetwork: NetworkInfo) {
        // Only a recovery after networkDisconnected counts, and only while the call is live.
        if (missingNetworkConnection && !connectionFinished) {
            missingNetworkConnection = false
            // Ping counters start over from zero after the outage.
            missingUserPingCounter = 0
            lastPingTime = 0
            activity?.runOnUiThread {
                layoutOverlayVideoError.visibility = View.GONE
            }
            signalingService?.reconnect()
            messengerService?.reconnect()
            // Reports both users online again; the callback receives the reply.
            ApiClient(ctx).postBothAreOnline(OTHER_USER_ID, USER_ID, BothAreOnlineCallback)
            // The call may have ended while this side was offline.
            activity?.runOnUiThread(ConnectionSummaryStarter(this))
        }
    }

    override fun networkDisconnected() {
        // Ignored after the end, so the error overlay does not cover the summary.
        if (!connectionFinished) {
            missingNetworkConnection = true
            activity?.runOnUiThread {
                layoutOverlayVideoError.findViewById<TextView>(R.id.txtViewVideoConnectionErrorInfo).text =
                    ctx.getString(R.string.surro_missing_network)
                layoutOverlayVideoError.visibility = View.VISIBLE
            }
        }
    }

    /**
     * A touch outside the focused chat field takes the focus away, which hides the keyboard.
     */
    fun onDispatchTouchEvent(ev: MotionEvent, currentFocus: View?) {
        if (ev.action == MotionEvent.ACTION_DOWN && currentFocus is EditText) {
            val outRect = Rect()
            // Global visible bounds are compared with the raw touch position.
            currentFocus.getGlobalVisibleRect(outRect)
            // Touches inside the field keep the focus.
            if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                currentFocus.clearFocus()
            }
        }
    }

    // INTERFACE METHODS
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // The host must implement OnFragmentInteractionListener, or attaching fails with this
            // exception.
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    /**
     * Whichever way the screen was left, the call, socket, audio routing and notification are
     * released.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
        // Set before the teardown, so timers still running see the call as finished.
        connectionFinished = true
        summaryEventsTimer?.cancel()
        releaseConnection()
        // Frees the local renderer's resources.
        local_view.release()

        // Removes every listener from onCreateView and setupEvents before the socket is closed.
        socket.off()
        socket.disconnect()
        socket.close()

        // Unregistered only if setupEvents registered it, and nulled so it is never unregistered
        // twice, which would throw.
        btEventsReceiver?.let { ctx.unregisterReceiver(it) }
        btEventsReceiver = null
        audioManager.abandonAudioFocus(AudioFocusListener)
        audioManager.stopBluetoothSco()
        audioManager.isSpeakerphoneOn = false
        // Restores the audio state changed in setupEvents.
        audioManager.mode = AudioManager.MODE_NORMAL

        // Only this user's own status is set free, through the API rather than the socket.
        if (checkIfCanChangeStatusOfTheOtherUser(myAccountData.statusTitle)) {
            ApiClient(ctx).putUserStatus("free", DetachResponseHandler)
        }
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * Request code sent with the camera and microphone request.
         */
        private const val REQUEST_CODE = 62236
        // The ongoing connection notification, the same id as the web app's connection push.
        private const val NOTIFICATION_ID = 99999

        @JvmStatic
        fun newInstance(userId: Int, source: String, price: Double) =
            VideoSurroFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_USER_ID, userId)
                    putString(ARG_SOURCE, source)
                    putDouble(ARG_PRICE, price)
                }
            }
    }
}
