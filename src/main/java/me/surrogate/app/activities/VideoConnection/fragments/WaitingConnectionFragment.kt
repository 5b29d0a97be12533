/*
 * Shows the waiting screen before a video call with another user and drives it to a call, a cancel
 * or a timeout. onCreateView reads arguments and preferences, joins this user's socket room, loads
 * both profiles and starts the progress bar, which fills in random steps about every 300 ms; the
 * step that reaches 100 runs doCallToUser once. That starts the ring, a spinner and two timers: at
 * 45 s the attempt is saved and reported as canceled, and at 48 s a "waiting_connection" broadcast
 * with action_type "close" asks the host to close. A socket "connection-cancel" or the cancel
 * button ends it earlier, and "connection-prepare" hands over to the host.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import io.socket.client.Socket

import java.util.Locale
import java.util.Random
import java.util.Timer
import java.util.TimerTask

import me.surrogate.app.R
import me.surrogate.app.api.ApiClient
import me.surrogate.app.api.models.User
import me.surrogate.app.helpers.CircleTransform
import me.surrogate.app.helpers.Configuration
import me.surrogate.app.helpers.Helpers
import me.surrogate.app.helpers.SocketInstance
import me.surrogate.app.interfaces.IStatusBar
import me.surrogate.app.interfaces.IUserStatusChanger

import org.json.JSONObject

class WaitingConnectionFragment : Fragment(), IStatusBar, IUserStatusChanger {
    // BUTTON CANCEL CONNECTION
    private lateinit var btnConnectionCancel: ImageButton

    // LAYOUT
    private lateinit var layoutWaitingConnectionContainer : LinearLayout

    // TEXT
    lateinit var txtWaitingUsername : TextView
    lateinit var txtWaitingPricePerMinute : TextView
    lateinit var textViewWaitingInformation : TextView

    // PROGRESSBAR
    lateinit var progressBarWaiting: ProgressBar

    // IMAGE
    lateinit var imageWaitingAvatar : ImageView
    lateinit var imageViewCamera: ImageView
    private lateinit var imageSpinnerForUser : ImageView
    /**
     * Created in doCallToUser; it turns without end until the view goes away.
     */
    private lateinit var imageSpinnerForUserAnimation : ObjectAnimator

    // CONTEXT
    lateinit var ctx : Context

    // PLAYER
    private var mediaPlayer : MediaPlayer?= null

    // FLAGS
    private var isMediaPlayerReleased : Boolean = false
    /**
     * Set by the cancel paths; the progress chain stops scheduling once it is true.
     */
    private var isConnectionCanceled : Boolean = false
    /**
     * true once doCallToUser has run; decides whether a cancel click must notify the other side.
     */
    private var isCallingInProgress : Boolean = false
    /**
     * Set when the other side sent connection-cancel, so a later cancel click sends nothing back.
     */
    var isConnectionCanceledFromTheOtherSide : Boolean = false
    /**
     * Keeps doCallToUser to a single run even if two steps reach 100.
     */
    var isFirstCallDone : Boolean = false

    // BUNDLE PARAMS
    private var userId : Int ?= null
    var source : String= "standard"
    /**
     * Read from the arguments; getDouble gives 0.0 when the key is missing.
     */
    private var price : Double ?= null

    // TIMERS
    private lateinit var timer45seconds: TimerTask
    /**
     * Assigned by the connection-cancel handler or by doCallToUser; onDetach cancels whichever was
     * assigned last.
     */
    lateinit var timer3seconds : TimerTask

    // SOCKET.IO
    lateinit var socket: Socket

    // LISTENER
    private var listener: OnFragmentInteractionListener? = null

    var OTHER_USER_ID = 0
    var USER_ID = 0
    /**
     * Price from the arguments; shown per hour for "make-deal" and always sent with
     * connection_prepare.
     */
    var priceMakeDeal : Double = 0.0

    // PREFERENCES
    private var TOKEN : String?= null

    // PROGRESS STEPS
    var stepCounter : Int = 0

    // API
    private lateinit var myAccountData : User

    // USERS
    var otherUser : User?= null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // RECEIVE SOME DATA FROM ACTIVITY
        arguments?.let {
            userId = it.getInt(ARG_USER_ID)
            // Throws if the source string is missing.
            source = it.getString(ARG_SOURCE)!!
            price = it.getDouble(ARG_PRICE)

        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val mainView

        = inflater!!.inflate(R.layout.fragment_waiting_connection, container, false)

        // ctx must be set before the preferences, MediaPlayer and API calls below.
        this.ctx = inflater.context
        this.layoutWaitingConnectionContainer = mainView.findViewById(R.id.layoutWaitingConnectionContainer)
        this.txtWaitingUsername = mainView.findViewById(R.id.txtWaitingUsername)
        this.txtWaitingPricePerMinute = mainView.findViewById(R.id.txtWaitingPricePerMinute)
        this.imageWaitingAvatar = mainView.findViewById(R.id.imageWaitingAvatar)
        this.imageViewCamera = mainView.findViewById(R.id.imageViewCamera)
        this.btnConnectionCancel = mainView.findViewById(R.id.btnConnectionCancel)
        this.progressBarWaiting = mainView.findViewById(R.id.progressBarWaiting)
        this.imageSpinnerForUser = mainView.findViewById(R.id.imageSpinnerForUser)
        this.textViewWaitingInformation = mainView.findViewById(R.id.textViewWaitingInformation)

        // STATUS BAR PADDING
        this.initStatusBar(this.activity!!.window)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Lets the layout run under the status bar, which is why the container gets top
            // padding below.
            activity!!.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }

        var preferences = ctx.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE)
        val displayMetrics = resources.displayMetrics
        val configuration = resources.configuration
        // Quotes are stripped and the code lower-cased before it becomes the locale for this and
        // later screens.
        val lang = preferences.getString("translator", "en").replace("\"","").toLowerCase()
        val locale = Locale(lang)
        configuration.setLocale(locale)
        resources.updateConfiguration(configuration, displayMetrics)
        Locale.setDefault(locale)

        setStatusBarStyle(this.activity!!.window, "default")

        // 0 when the dimension is unknown, leaving no padding.
        val statusBarHeightId = ctx.resources.getIdentifier("status_bar_height", "dimen", "android")
        var statusBarHeight : Int = 0
        if (statusBarHeightId > 0) {
            statusBarHeight = ctx.resources.getDimensionPixelSize(statusBarHeightId)
        }
        this.layoutWaitingConnectionContainer.setPadding(0, statusBarHeight, 0 , 0)

        // Ring sound prepared now and started by doCallToUser.
        this.mediaPlayer = MediaPlayer.create(this.ctx, R.raw.call)

        // GET PREFERENCES
        this.OTHER_USER_ID = this.userId!!
        this.priceMakeDeal = this.price!!
        TOKEN = preferences.getString("token", "").replace("\"","")
        // Also published to the shared Configuration object.
        Configuration.TOKEN = TOKEN
        // A non-numeric stored id throws NumberFormatException.
        this.USER_ID = preferences.getString("user_id", "0").replace("\"","").toInt()

        this.socket = SocketInstance().getSocketInstance()
        this.socket.on(Socket.EVENT_CONNECT, {
        }).on("connection-cancel", {
            // Recorded first, so a cancel click afterwards skips notifying the other side.
            this.isConnectionCanceledFromTheOtherSide = true
            // false: no user-status-change is emitted for a cancel that came from the other side.
            this.doConnectionCancelFromTheOtherSide(false)

            val timerConnCancel = Timer()
            this.timer3seconds = object : TimerTask() {
                override fun run() {

                    activity?.runOnUiThread {
                        val intent = Intent("waiting_connection")
                        intent.putExtra("action_type", "close")
                        activity?.sendBroadcast(intent)
                    }
                }
            }
            // The rejected state stays on screen for 3 s before the close broadcast.
            timerConnCancel.schedule(this.timer3seconds, 3000)
        }).on("connection-prepare", { args ->
            // connection-prepare

            activity?.runOnUiThread {
                // The event's arguments are unused; the host receives the other user's id as a
                // string, the source and priceMakeDeal.
                val intent = Intent("waiting_connection")
                intent.putExtra("userId", this.OTHER_USER_ID.toString())
                intent.putExtra("source", this.source)
                intent.putExtra("priceMakeDeal", this.priceMakeDeal)
                intent.putExtra("action_type", "connection_prepare")
                activity?.sendBroadcast(intent)
            }
        })

        // Listeners are in place before connecting, so an event arriving right after the connect
        // finds them.
        this.socket.connect()

        var subscribePayload = JSONObject()
        subscribePayload.put("room", "global_"+this.USER_ID.toString())
        subscribePayload.put("user", USER_ID)
        this.socket.emit("subscribe", subscribePayload)

        // GET MY ACCOUNT
        Thread().run {
            var apiClient = ApiClient(this@WaitingConnectionFragment.ctx)
            // The error argument is ignored; a null account leaves myAccountData unset.
            apiClient.getMyAccount { res, error ->
                if( res != null) {

                    this@WaitingConnectionFragment.myAccountData = res
                }
            }

        }

        // GET USER PROFILE
        Thread().run {
            var apiClient = ApiClient(this@WaitingConnectionFragment.ctx)
            apiClient.getUserProfile(this@WaitingConnectionFragment.OTHER_USER_ID, { res , err ->
                if (res != null) {

                    // Kept for the cancel paths, which read its statusTitle.
                    this@WaitingConnectionFragment.otherUser = res
                    activity?.runOnUiThread {
                        this@WaitingConnectionFragment.txtWaitingUsername.text = this@WaitingConnectionFragment.otherUser?.nick
                        var animationNick = ObjectAnimator.ofFloat(this@WaitingConnectionFragment.txtWaitingUsername, "alpha", 0f, 1f)
                        animationNick.duration = 300
                        animationNick.start()

                        // Default text is "$" plus pricePerMinute plus "/min", so a value of 2
                        // gives "$2/min".
                        this@WaitingConnectionFragment.txtWaitingPricePerMinute.text = "$"+this@WaitingConnectionFragment.otherUser?.pricePerMinute+"/min"

                        // For "make-deal" the agreed hourly price replaces it, formatted by
                        // Helpers.priceFormatter and followed by "/h".
                        if ( this@WaitingConnectionFragment.source.equals("make-deal")) {
                            this@WaitingConnectionFragment.txtWaitingPricePerMinute.text = Helpers.priceFormatter(this@WaitingConnectionFragment.priceMakeDeal)+"/h"
                        }

                        var animationPrice = ObjectAnimator.ofFloat(this@WaitingConnectionFragment.txtWaitingPricePerMinute,"alpha",0f,1f)
                        animationPrice.duration = 300
                        animationPrice.start()

                        // Loads the avatar cropped to a circle with a placeholder; onSuccess fades
                        // it to full opacity and onError does nothing.
                        Picasso
                            .get()
                            .load(Uri.parse(this@WaitingConnectionFragment.otherUser?.path))
                            .placeholder(R.drawable.ic_logo_eye)
                            .transform(CircleTransform())
                            .into(this@WaitingConnectionFragment.imageWaitingAvatar, object: Callback{
                                override fun onSuccess() {
                                    val animation = this@WaitingConnectionFragment.imageWaitingAvatar.animate()
                                    animation.setDuration(300)
                                    animation.alpha(1f)
                                    animation.start()
                                }

                                override fun onError(e: Exception?) {

                                }


                            })
                    }

                }
            })
        }
        // setupView resets progress to 0 before the first step is scheduled.
        this.setupView()
        this.setupTimerBeforeConnection()
        return mainView
    }

    // INTERFACE METODS
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            this.listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        this.listener = null
        // Stops the ring whether or not a call was placed.
        this.stopMediaPlayer()

        // Cancel may hit a lateinit task that was never assigned; the Throwable catch absorbs
        // that.
        try {
            this.timer45seconds.cancel()
        } catch (e: Throwable) {

        }
        try {
            this.timer3seconds.cancel()
        } catch (e: Throwable) {

        }

        // DISCONNECT SOCKET
        this.socket.disconnect()
        this.socket.close()
    }

    // MY METHODS
    fun stopMediaPlayer() {
        // The flag is set before releasing, so a second call skips straight past.
        if (this.isMediaPlayerReleased == false) {
            this.isMediaPlayerReleased = true
            this.mediaPlayer?.pause()
            this.mediaPlayer?.stop()
            this.mediaPlayer?.release()
        }
    }
    private fun setupView() {
        this.progressBarWaiting.progress = 0

        // BUTTON CANCEL ONCLICK
        this.btnConnectionCancel.setOnClickListener {

            // connectionCancelClick reads otherUser!!, so a profile not yet loaded is fetched
            // first; if that fetch yields null the tap does nothing.
            if (this.otherUser == null) {
                // TODO: SHOW LOADER
                var api = ApiClient(this.ctx)
                api?.getUserProfile(this.OTHER_USER_ID, {res,err ->

                    if (res != null) {
                        this.otherUser = res
                        this.connectionCancelClick()
                    }

                })
            } else {
                this.connectionCancelClick()
            }
        }
    }

    fun setupTimerBeforeConnection() {
        // Schedules one step only while below 100, not cancelled and at most 10 steps in, so a
        // cancel or a full bar ends the chain.
        if (this.progressBarWaiting.progress < 100 && this.isConnectionCanceled === false && this.stepCounter <= 10) {
            // A new Timer per step, each step 300 ms after the previous one.
            val timer = Timer()
            val step = object : TimerTask() {
                override fun run() {
                    var r = Random()
                    this@WaitingConnectionFragment.stepCounter++
                    var randomNumber = r.nextInt(5) + 5

                    // nextInt(5) gives 0 to 4, so each step adds 5 to 9 to the bar.
                    var progress = this@WaitingConnectionFragment.progressBarWaiting.progress+randomNumber
                    // From 0, nine steps add at most 81, so the tenth step, about 3 s in, is the
                    // one that sets 100 and places the call.
                    if (progress > 100 || this@WaitingConnectionFragment.stepCounter == 10) {
                        progress = 100
                        this@WaitingConnectionFragment.progressBarWaiting.progress = progress

                        // TO TYLKO ZA 1 RAZEM CHCEMY ROBIC CALL
                        if (this@WaitingConnectionFragment.isFirstCallDone == false) {
                            this@WaitingConnectionFragment.isFirstCallDone = true
                            this@WaitingConnectionFragment.doCallToUser()
                        }
                    } else {

                        // Otherwise the next step is chained; the guard at the top re-checks
                        // cancel and the counter.
                        this@WaitingConnectionFragment.setupTimerBeforeConnection()
                    }

                    activity?.runOnUiThread {
                        // Both branches animate the bar to the new value over 300 ms.
                        var animationProgressBar = ObjectAnimator.ofInt(this@WaitingConnectionFragment.progressBarWaiting, "progress", progress)

                        animationProgressBar.duration = 300
                        animationProgressBar.start()
                    }
                }
            }

            timer.schedule(step, 300L)
        }
    }
    fun doCallToUser(){
        // From here on a cancel click notifies the other side.
        this.isCallingInProgress = true
        // MediaPlayer.create returns null on failure, so this tries once more.
        if (this.mediaPlayer == null){
            this.mediaPlayer = MediaPlayer.create(this.ctx, R.raw.call)
        }

        try {
            this.mediaPlayer?.isLooping = true
            this.mediaPlayer?.start()
        } catch(e : IllegalStateException) {}

        activity?.let {
            // Broadcast with no extras, sent when the call starts ringing.
            it.sendBroadcast(Intent("appSurrogateVideoTwice"))
            it.runOnUiThread {
                val animationAlphaSpinnerForUser = ObjectAnimator.ofFloat(this.imageSpinnerForUser, "alpha", 0f,1f)
                animationAlphaSpinnerForUser.duration = 300
                animationAlphaSpinnerForUser.start()
            }

        }
        // One turn per second, repeated without end, with no easing.
        this.imageSpinnerForUserAnimation = ObjectAnimator.ofFloat(this.imageSpinnerForUser,"rotation", 0f, 360f)
        this.imageSpinnerForUserAnimation.repeatCount = ObjectAnimator.INFINITE
        this.imageSpinnerForUserAnimation.interpolator = LinearInterpolator()
        this.imageSpinnerForUserAnimation.duration = 1000

        activity?.let {
            it.runOnUiThread {
                this.imageSpinnerForUserAnimation.start()

                // The progress bar fades out as the spinner takes over.
                var progressAlphaAnimation = ObjectAnimator.ofFloat(this.progressBarWaiting, "alpha", 1f, 0f)
                progressAlphaAnimation.duration = 300
                progressAlphaAnimation.start()
            }
        }

        // PO 45 SEKUNDACH MASZ WYP****AC Z POKOJU JEZELI NIE ODEBRAL
        val timer = Timer()
        this.timer45seconds = object : TimerTask() {
            override fun run() {

                var api = ApiClient(this@WaitingConnectionFragment.ctx)
                // Saves the attempt as canceled; the reply is ignored.
                api?.postSaveConnectionCanceledReverted(this@WaitingConnectionFragment.OTHER_USER_ID, this@WaitingConnectionFragment.USER_ID, "video", {res, err
                    ->
                })

                var payload = JSONObject()

                // Addressed to the other user's global room.
                payload.put("room", "global_"+ this@WaitingConnectionFragment.OTHER_USER_ID)
                payload.put("caller", this@WaitingConnectionFragment.OTHER_USER_ID)
                payload.put("receiver", this@WaitingConnectionFragment.USER_ID)

                this@WaitingConnectionFragment.socket.emit("connection-canceled", payload)
                // Default true, so statuses are freed too.
                this@WaitingConnectionFragment.doConnectionCancelFromTheOtherSide()

                activity?.runOnUiThread {
                    this@WaitingConnectionFragment.imageViewCamera.setImageDrawable(resources.getDrawable(R.drawable.ic_connection_red_up))
                    this@WaitingConnectionFragment.textViewWaitingInformation.text = resources.getText(R.string.polaczenieOdrzucone)
                }
                // stopMediaPlayer already ran inside doConnectionCancelFromTheOtherSide; the flag
                // makes this second call do nothing.
                this@WaitingConnectionFragment.stopMediaPlayer()
            }
        }
        timer.schedule(this.timer45seconds,45000)

        val timer3s = Timer()
        this.timer3seconds = object : TimerTask() {
            override fun run() {
                activity?.runOnUiThread {
                    var intent : Intent = Intent("waiting_connection")
                    intent.putExtra("action_type", "close")
                    activity?.sendBroadcast(intent)
                }
            }
        }
        // 45000 + 3000 = 48000 ms, counted from now on its own Timer, so the close broadcast comes
        // 3 s after the 45 s timeout.
        timer3s.schedule(this.timer3seconds, 45000+3000)
    }
    /**
     * With shouldChangeStatus true statuses are freed as well, which needs both profiles loaded,
     * since they are read with !!.
     */
    fun doConnectionCancelFromTheOtherSide(shouldChangeStatus : Boolean = true) {
        activity?.let {
            it.runOnUiThread {
                // The spinner fades out over 200 ms.
                imageSpinnerForUser.animate().alpha(0f).setDuration(200).start()
            }
        }

        if (shouldChangeStatus === true  && (this.checkIfCanChangeStatusOfTheOtherUser(this.otherUser!!.statusTitle) || this.checkIfCanChangeStatusOfTheOtherUser(this.myAccountData!!.statusTitle)) ) {
            var payload = JSONObject()
            // Same fallback as in the cancel click: each slot names a user whose status may
            // change, so only the other user qualifying puts OTHER_USER_ID in both.
            payload.put("user1", if (this.checkIfCanChangeStatusOfTheOtherUser(this.otherUser!!.statusTitle)) this.OTHER_USER_ID else this.USER_ID)
            payload.put("user2", if (this.checkIfCanChangeStatusOfTheOtherUser(this.myAccountData!!.statusTitle)) this.USER_ID else this.OTHER_USER_ID)
            payload.put("status", "free")

            this.socket.emit("user-status-change", payload)

            this.checkIfCanChangeStatusOfTheOtherUser(this.myAccountData!!.statusTitle)
        }

        this.stopMediaPlayer()
        activity?.let {
            it.runOnUiThread {
                // Shows the rejected text and the red camera icon on the UI thread.
                this.textViewWaitingInformation.text = resources.getText(R.string.polaczenieOdrzucone)
                this.imageViewCamera.setImageDrawable(resources.getDrawable(R.drawable.ic_connection_red_up))
            }
        }
    }
    fun connectionCancelClick() {
        // A call already ringing must be cancelled on both sides; before that, only this screen
        // closes.
        if (this.isCallingInProgress)
        {

            // When the other side cancelled first, nothing is sent back to it.
            if (this.isConnectionCanceledFromTheOtherSide === false) {
                // IK -> INCOMING CONNECTION
                var apiClient = ApiClient(this.ctx)
                // Pending incoming-connection cancel posted through the API; the reply is ignored.
                apiClient.postSendPendingIncomingConnectionCancel(this.OTHER_USER_ID) { res, err -> }

                val payload = JSONObject()
                payload.put("room", "global_"+this.OTHER_USER_ID.toString())
                payload.put("caller", this.OTHER_USER_ID.toString())
                payload.put("receiver", this.USER_ID.toString())

                // Tells the other user's room that the call is cancelled.
                this.socket.emit("connection-cancel", payload)

                var api = ApiClient(this.ctx)
                api?.postSaveConnectionCanceled(this.OTHER_USER_ID, this.USER_ID, "video", { res, err ->
                })

                if (this.checkIfCanChangeStatusOfTheOtherUser(this.otherUser!!.statusTitle) || this.checkIfCanChangeStatusOfTheOtherUser(this.myAccountData!!.statusTitle)) {

                    val payload = JSONObject()
                    payload.put("user1", if (this.checkIfCanChangeStatusOfTheOtherUser(this.otherUser!!.statusTitle)) this.OTHER_USER_ID else this.USER_ID)
                    payload.put("user2", if (this.checkIfCanChangeStatusOfTheOtherUser(this.myAccountData!!.statusTitle)) this.USER_ID else this.OTHER_USER_ID)
                    payload.put("status", "free")

                    this.socket.emit("user-status-change", payload)

                    this.checkIfCanChangeStatusOfTheOtherUser(this.myAccountData!!.statusTitle)
                }
            }

            // Stops the progress chain at its next guard.
            this.isConnectionCanceled = true
            try {
                // timer45seconds exists only once the bar reached 100 and doCallToUser ran, so it
                // is cancelled only then; the catch covers the rest.
                if (this.progressBarWaiting.progress >= 100) {
                    this.timer45seconds.cancel()
                }
            } catch(e : Throwable) {

            }

            val intent = Intent("waiting_connection")
            intent.putExtra("action_type", "close")
            // Closes at once, without the 3 s pause used for a remote cancel.
            activity?.sendBroadcast(intent)
        } else {
            // Before any ring nothing is sent: the chain stops and the screen closes.
            this.isConnectionCanceled = true
            try {
                if (this.progressBarWaiting.progress >= 100) {
                    this.timer45seconds.cancel()
                }
            } catch(e : Throwable) {

            }

            val intent = Intent("waiting_connection")
            intent.putExtra("action_type", "close")
            activity?.sendBroadcast(intent)
        }


    }
    // INTERFACE OnFragmentInteractionListener
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    // MY METHODS
    fun onButtonPressed(uri: Uri) {
        // Forwards to the host, or does nothing after onDetach.
        listener?.onFragmentInteraction(uri)
    }

    companion object {
        /**
         * Keys that newInstance writes and onCreate reads.
         */
        private const val ARG_USER_ID = "user_id"
        private const val ARG_SOURCE = "source"
        private const val ARG_PRICE = "price"

        // METHODS

        @JvmStatic
        fun newInstance(userId: Int, source : String, price : Double) =
            WaitingConnectionFragment().apply {
                // All three arguments are always put, so the reads in onCreate find them.
                arguments = Bundle().apply {
                    putInt(ARG_USER_ID, userId)
                    putString(ARG_SOURCE, source)
                    putDouble(ARG_PRICE, price)
                }
            }
    }

}
