/*
 * Shows the incoming video call screen for the caller whose ID arrives in the arguments. The
 * screen plays a looping ringtone, asks for camera and microphone access, applies the stored app
 * language and listens on a socket for the caller's cancel events. It also loads both users'
 * profiles and lets the user accept or decline. The flags isConnectionCanceled and
 * isMediaPlayerReleased, along with the pending timer3seconds task, let the remote-cancel path,
 * the decline path and onDetach share one ringtone and one delayed close without acting twice. The
 * host must implement OnFragmentInteractionListener, the fragment should be built with
 * newInstance, and onCreateView must run before onDetach, because socket and notificationService
 * are first set there.
 */
package me.surrogate.app.activities.VideoConnection.fragments

import android.Manifest
import android.animation.ObjectAnimator
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.core.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import io.socket.client.Socket

import java.util.ArrayList
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import me.surrogate.app.MainActivity
import me.surrogate.app.R
import me.surrogate.app.api.ApiClient
import me.surrogate.app.api.models.Connection
import me.surrogate.app.api.models.User
import me.surrogate.app.helpers.Configuration
import me.surrogate.app.helpers.SocketInstance
import me.surrogate.app.interfaces.IStatusBar
import me.surrogate.app.interfaces.IUserStatusChanger

import org.json.JSONObject

/**
 * Bundle key holding the caller's ID: newInstance writes it and onCreate reads it back.
 */
private val ARG_USER_ID = "user_id"

/**
 * IStatusBar supplies initStatusBar and setStatusBarStyle, and IUserStatusChanger supplies
 * checkIfCanChangeStatusOfTheOtherUser, which the decline path uses.
 */
class IncomingConnectionFragment : Fragment(), IStatusBar, IUserStatusChanger {
    private var priceMakeDeal: Double = 0.0
    private lateinit var progressLoadingAfterAccept: ProgressBar
    /**
     * Stays null when no arguments were set, and onCreateView reads it with !!, so create the
     * fragment through newInstance.
     */
    private var userId: Int? = null
    private var source: String = "standard"
    private var listener: OnFragmentInteractionListener? = null
    private lateinit var notificationService: NotificationManager
    /**
     * Set before the player is released, so pause and release run at most once, even though remote
     * cancel, decline and onDetach all call stopMediaPlayer.
     */
    private var isMediaPlayerReleased = false
    /**
     * Set by a remote cancel event or by the first decline press; a later decline press then takes
     * the close-only branch of connectionCancelClick.
     */
    private var isConnectionCanceled = false
    private lateinit var mediaPlayer: MediaPlayer
    internal lateinit var txtWaitingUsername: TextView
    internal lateinit var txtWaitingPricePerMinute: TextView
    internal lateinit var imageWaitingAvatar: ImageView
    internal lateinit var textViewIncomingInformation: TextView
    internal lateinit var ctx: Context
    internal var isBtnAcceptClicked = false
    internal var isBtnCancelClicked = false
    private lateinit var imageSpinnerForUserAnimation: ObjectAnimator
    internal var isCheckedConnection = false
    private lateinit var buttonSpacerLeft: ImageView
    private lateinit var buttonSpacerRight: ImageView
    private lateinit var imageViewCamera: ImageView
    private lateinit var imageSpinnerForUser: ImageView
    private lateinit var btnConnectionAcceptContainer: RelativeLayout
    private lateinit var layoutIncomingConnectionContainer: LinearLayout
    private lateinit var progressBarWaiting: ProgressBar
    private lateinit var btnConnectionAccept: ImageButton
    private lateinit var btnConnectionCancel: ImageButton
    /**
     * The latest delayed-close task; each new schedule replaces it, and a decline press cancels
     * it.
     */
    internal var timer3seconds: TimerTask? = null
    /**
     * Also used as the notification ID, which is cancelled in onCreateView and again in onDetach.
     */
    internal var OTHER_USER_ID: Int = 0
    internal var USER_ID: Int = 0
    internal lateinit var socket: Socket
    internal lateinit var TOKEN: String
    internal var connection: Connection? = null
    internal var otherUser: User? = null
    /**
     * Read with !! in connectionCancelClick, so it must be set before a decline is handled.
     */
    internal var myAccountData: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            userId = it.getInt(ARG_USER_ID)
        }
    }

    /**
     * Returns the ones not yet granted from CAMERA and RECORD_AUDIO, in that order; an empty list
     * means both are granted. For example, with only the microphone granted it returns [CAMERA].
     */
    fun getMissingPermissions(applicationContext: Context): List<String> {
        val result = ArrayList<String>()
        if(!hasPermission(Manifest.permission.CAMERA, applicationContext)) {
            result.add(Manifest.permission.CAMERA)
        }
        if(!hasPermission(Manifest.permission.RECORD_AUDIO, applicationContext)) {
            result.add(Manifest.permission.RECORD_AUDIO)
        }
        return result
    }

    /**
     * Needs the fragment to be attached, since activity!! throws otherwise.
     */
    private fun getMissingPermissions() = getMissingPermissions(activity!!.applicationContext)

    fun hasPermission(permission: String, applicationContext: Context) =
        ContextCompat.checkSelfPermission(applicationContext, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * The system dialog's answer is not handled here; onRequestPermissionsResultResponse checks
     * the grants again once the host passes the result to it.
     */
    fun askForMultiplePermissions() {
        val missingPermissions = getMissingPermissions()
        if (missingPermissions.isNotEmpty()) {
            // Request the missing permissions
            activity!!.let {
                ActivityCompat.requestPermissions(it, missingPermissions.toTypedArray(), REQUEST_CODE)
            }
        } else {
            // All permissions are already granted
            onCameraPermissionGranted()
        }
    }

    private fun onCameraPermissionGranted() {
    }

    /**
     * Set whenever a check after a request finds a permission still missing; nothing in this class
     * resets it.
     */
    internal var permissionDenied = false
    fun onCameraPermissionDenied() {
        permissionDenied = true
        val shouldShowRequestPermissionRationaleForCamera = activity!!.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
        val shouldShowRequestPermissionRationaleForMicrophone = activity!!.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
        // shouldShowRequestPermissionRationale returns false when the user chose not to be asked
        // again, so the host is told as soon as either permission has no rationale left to show.
        if (!shouldShowRequestPermissionRationaleForCamera || !shouldShowRequestPermissionRationaleForMicrophone) {
            // Let the host activity tell the user about the missing permissions.
            (activity!! as? OnFragmentInteractionListener)?.showMissingPermissionsDenied()
        }
        // Declines the call after 1 second, on the Timer's thread.
        Timer().schedule(CameraPermissionDeniedTask(this), 1000L)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view = inflater.inflate(R.layout.fragment_incoming_connection, container, false)
        // Every ApiClient call and preferences read below uses ctx, so methods that use it only
        // work after onCreateView.
        ctx = inflater.context
        askForMultiplePermissions()

        layoutIncomingConnectionContainer = view.findViewById(R.id.layoutIncomingConnectionContainer)
        txtWaitingPricePerMinute = view.findViewById(R.id.txtWaitingPricePerMinute)
        txtWaitingUsername = view.findViewById(R.id.txtWaitingUsername)
        imageWaitingAvatar = view.findViewById(R.id.imageWaitingAvatar)
        imageSpinnerForUser = view.findViewById(R.id.imageSpinnerForUser)
        btnConnectionAcceptContainer = view.findViewById(R.id.btnConnectionAcceptContainer)
        buttonSpacerLeft = view.findViewById(R.id.buttonSpacerLeft)
        buttonSpacerRight = view.findViewById(R.id.buttonSpacerRight)
        textViewIncomingInformation = view.findViewById(R.id.textViewIncomingInformation)
        imageViewCamera = view.findViewById(R.id.imageViewCamera)
        progressBarWaiting = view.findViewById(R.id.progressBarWaiting)
        btnConnectionAccept = view.findViewById(R.id.btnConnectionAccept)
        btnConnectionCancel = view.findViewById(R.id.btnConnectionCancel)
        progressLoadingAfterAccept = view.findViewById(R.id.progressLoadingAfterAccept)

        // Shared flag that each cancel path sets back to false.
        MainActivity.showingIncomingConnection = true

        initStatusBar(activity!!.window)
        // These flags let the layout draw under the status bar; the status-bar-height padding
        // added below keeps the content clear of it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity!!.window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        var pref = ctx.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE)

        // App translator
        val dm = resources.displayMetrics
        val conf = resources.configuration
        // Stored values can carry surrounding double quotes, so they are stripped first; for
        // example "\"en\"" becomes en.
        var lang = pref.getString("translator", "en")!!.replace("\"", "")
        val locale = Locale(lang.toLowerCase())
        conf.setLocale(locale)
        // The configuration is updated before any getText call, so the strings this screen loads
        // later come in the chosen language.
        resources.updateConfiguration(conf, dm)
        Locale.setDefault(locale)

        setStatusBarStyle(activity!!.window, "default")

        // Looks up the framework's status_bar_height dimension; a result of 0 means it was not
        // found, and the padding then stays 0.
        val resId: Int = ctx.resources
                .getIdentifier("status_bar_height", "dimen", "android")
        val padding: Int
        if (resId > 0) {
            padding = ctx.resources.getDimensionPixelSize(resId)
        }else {
            padding = 0
        }

        layoutIncomingConnectionContainer.setPadding(0, padding, 0, 0)


        // create returns a prepared player, which loops until stopMediaPlayer releases it.
        mediaPlayer = MediaPlayer.create(ctx, R.raw.ringtone)
        mediaPlayer.isLooping = true
        mediaPlayer.start()

        // Get user ID of the other user from arguments bundle
        OTHER_USER_ID = userId!!

        notificationService =
                ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Removes any notification posted under the caller's ID, since this screen now stands in
        // for it.
        notificationService.cancel(OTHER_USER_ID)

        TOKEN =
                ctx.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE).getString("token", "")!!
                        .replace("\"", "")
        // Publishes the token through Configuration, so code outside this fragment can read it.
        Configuration.TOKEN = TOKEN
        USER_ID =
                ctx.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE).getString("user_id", "0")!!
                        .replace("\"", "").toInt()

        socket = SocketInstance().socketInstance
        socket.on(Socket.EVENT_CONNECT) {
        }
        // Both event names lead to the same handler. Socket.IO callbacks run off the main thread,
        // which is why doTheConnectionCancel posts its view changes with runOnUiThread.
        socket.on("connection-canceled") {
            doTheConnectionCancel()
        }.on("connection-cancel") {
            doTheConnectionCancel()
        }
        // The handlers are registered before connect, so no event arriving right after the
        // connection is missed.
        socket.connect()
        val roomJSONObject = JSONObject()
        // For user 42, this gives the room "global_42".
        roomJSONObject.put("room", "global_" + USER_ID.toString())
        roomJSONObject.put("user", USER_ID)
        socket.emit("subscribe", roomJSONObject)

        // The two requests are independent and nothing here waits for them, so code reading
        // otherUser or myAccountData can run before either one returns.
        ApiClient(ctx).getMyAccount(MyAccountLoadedCallback(this))

        ApiClient(ctx).getUserProfile(OTHER_USER_ID, CallerLoadedHandler(this))

        // setupView relies on the views bound above and on ctx, so it has to come last.
        setupView()

        return view
    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    /**
     * Throwing here makes sure a listener is present whenever the fragment is attached.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    /**
     * Releases the ringtone, closes the socket and clears the caller's notification. socket and
     * notificationService are lateinit and first set in onCreateView, so this relies on the view
     * having been created.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
        stopMediaPlayer()
        socket.disconnect()
        socket.close()
        notificationService.cancel(OTHER_USER_ID)
    }

    /**
     * Runs for a remote cancel. It shows the canceled state, marks the call canceled so a decline
     * press closes the screen at once, and schedules a close after 3 seconds.
     */
    private fun doTheConnectionCancel(){
        isConnectionCanceled = true
        MainActivity.showingIncomingConnection = false
            activity?.runOnUiThread {
                imageSpinnerForUser.animate().alpha(0F).setDuration(200L).start()
            }
        stopMediaPlayer()

            activity?.runOnUiThread {
                btnConnectionAcceptContainer.alpha = 0F
                btnConnectionAcceptContainer.visibility = View.GONE
                buttonSpacerLeft.visibility = View.VISIBLE
                buttonSpacerRight.visibility = View.VISIBLE
                textViewIncomingInformation.text = resources.getText(R.string.polaczenieAnulowane)
                imageViewCamera.setImageDrawable(resources.getDrawable(R.drawable.ic_connection_red_up))
            }
        val timer3seconds = Timer()
        val timerTask = DoTheConnectionCancelTask(this)
        timer3seconds.schedule(timerTask, 3000L)
        // Kept so that a cancel press within the 3 seconds can cancel this task and close
        // immediately. An earlier pending close is dropped, so the screen is closed once.
        this.timer3seconds?.cancel()
        this.timer3seconds = timerTask
    }

    /**
     * An IllegalStateException from pause or release is swallowed. The flag is set before the
     * attempt, so a failed release is never tried again.
     */
    private fun stopMediaPlayer() {
        if (!isMediaPlayerReleased){
            isMediaPlayerReleased = true
            try{
                mediaPlayer.pause()
                mediaPlayer.release()
            } catch (ex: IllegalStateException){

            }
        }
    }

    /**
     * Same server check that setupView starts, kept internal so other classes in this package can
     * run it again.
     */
    internal fun checkDisconnection(){
        val api = ApiClient(ctx)
        api.postDisconnectCheck(USER_ID, DisconnectCheckHandler(this))
    }

    private fun setupView(){
        // Resets the waiting progress before it fades out below.
        progressBarWaiting.progress = 0

        // Checks on opening whether the call was already canceled, for example while the app was
        // away. A null response retries a second later.
        ApiClient(ctx).postDisconnectCheck(USER_ID, DisconnectCheckHandler(this))

        btnConnectionAccept.setOnClickListener(AcceptClickListener(this))

        btnConnectionCancel.setOnClickListener(CancelClickListener(this))

        activity?.runOnUiThread {
            // The spinner fades in and then turns one full circle per second without end, while
            // the waiting progress bar fades out.
            ObjectAnimator.ofFloat(imageSpinnerForUser, "alpha", 0F, 1F).setDuration(300L).start()
        }

        imageSpinnerForUserAnimation = ObjectAnimator.ofFloat(imageSpinnerForUser, "rotation", 0F, 360F)
        imageSpinnerForUserAnimation.repeatCount = ObjectAnimator.INFINITE
        imageSpinnerForUserAnimation.interpolator = LinearInterpolator()
        imageSpinnerForUserAnimation.duration = 1000L

        activity?.runOnUiThread {
            imageSpinnerForUserAnimation.start()
            ObjectAnimator.ofFloat(progressBarWaiting, "alpha", 1F, 0F).setDuration(300L).start()
        }
    }

    /**
     * Shows the same canceled state as doTheConnectionCancel but leaves isConnectionCanceled
     * false, so a decline press afterwards still runs the full decline branch. Here
     * stopMediaPlayer runs on the UI thread.
     */
    internal fun ifCanceledAfterConnectionDisconnection(){
            activity?.runOnUiThread {
                stopMediaPlayer()
                btnConnectionAcceptContainer.alpha = 0F
                btnConnectionAcceptContainer.visibility = View.GONE
                buttonSpacerLeft.visibility = View.VISIBLE
                buttonSpacerRight.visibility = View.VISIBLE
                textViewIncomingInformation.text = resources.getText(R.string.polaczenieAnulowane)
                imageViewCamera.setImageDrawable(resources.getDrawable(R.drawable.ic_connection_red_up))
            }
        val timer3seconds = Timer()
        val timerTask = IfCanceledDisconnectionTask(this)
        timer3seconds.schedule(timerTask, 3000L)
        this.timer3seconds?.cancel()
        this.timer3seconds = timerTask
    }

    /**
     * Hides the accept icon and shows a loading spinner. It then tells the server to drop the
     * pending call for the caller and runs a disconnect check whose callback decides what happens
     * next; nothing orders the two responses.
     */
    internal fun connectionAcceptClick() {
        btnConnectionAccept.setImageDrawable(resources.getDrawable(R.drawable.shape_radius_transparent))

        progressLoadingAfterAccept.visibility = View.VISIBLE
        progressLoadingAfterAccept.animate()
                .alpha(1F)
                .setDuration(300L)
                .start()

        ApiClient(ctx).postSendPendingIncomingConnectionCancel(OTHER_USER_ID, ConnectionAcceptNoOp)
        ApiClient(ctx).postDisconnectCheck(USER_ID, ConnectionAcceptCallback(this))
    }

    /**
     * On the first press this runs the full decline. If the call was already canceled by an
     * earlier press or a remote cancel, it only closes the screen now.
     */
    internal fun connectionCancelClick() {
        if (!isConnectionCanceled) {
            isConnectionCanceled = true
            MainActivity.showingIncomingConnection = false
            ApiClient(ctx).postSendPendingIncomingConnectionCancel(OTHER_USER_ID, ConnectionCancelNoOp)

            stopMediaPlayer()

            // With caller 7 and user 42, this sends room "global_7", caller "7" and receiver "42".
            // The IDs are strings here but integers in the status payload below.
            val jsonObject: JSONObject = JSONObject()
            jsonObject.put("room", "global_" + OTHER_USER_ID.toString())
            jsonObject.put("caller", OTHER_USER_ID.toString())
            jsonObject.put("receiver", USER_ID.toString())
            jsonObject.put("token", TOKEN)
            socket.emit("connection-cancel", jsonObject)

            // Tells this user's other devices about the decline: "caller" holds this user's own
            // ID, and this device's ANDROID_ID goes with it.
            val devicesPayload = JSONObject()
            devicesPayload.put("caller", USER_ID.toString())
            devicesPayload.put("deviceId", Settings.Secure.getString(ctx.contentResolver,
                Settings.Secure.ANDROID_ID))
            socket.emit("connection-canceled-my-devices", devicesPayload)

            ApiClient(ctx).postSaveConnectionCanceled(USER_ID, OTHER_USER_ID, "video", SaveConnectionCanceledNoOp)
            // Each slot falls back to the other ID when its own user fails the check. Other-only
            // gives user1 = user2 = OTHER_USER_ID, mine-only gives USER_ID twice, and both give
            // OTHER_USER_ID, USER_ID. So "free" is only ever sent for an ID that passed the check.
            // An other user whose profile hasn't loaded fails the check.
            if (checkIfCanChangeStatusOfTheOtherUser(otherUser?.statusTitle ?: "") || checkIfCanChangeStatusOfTheOtherUser(myAccountData!!.statusTitle)) {
                val statusPayload = JSONObject()
                statusPayload.put("user1", if(checkIfCanChangeStatusOfTheOtherUser(otherUser?.statusTitle ?: "")) OTHER_USER_ID else USER_ID)
                statusPayload.put("user2", if(checkIfCanChangeStatusOfTheOtherUser(myAccountData!!.statusTitle)) USER_ID else OTHER_USER_ID)
                statusPayload.put("status", "free")

                socket.emit("user-status-change", statusPayload)

                if (checkIfCanChangeStatusOfTheOtherUser(myAccountData!!.statusTitle)) {
                    if (MainActivity.isAppStarted) {
                        val intent = Intent("incoming_connection")
                        intent.putExtra("action_type", "close")
                        activity?.sendBroadcast(intent)
                    } else {
                        val intent = Intent("incoming_connection")
                        intent.putExtra("action_type", "close")
                        activity?.sendBroadcast(intent)
                    }
                }
            }
        } else {
            // Already-canceled path: the broadcast below closes the screen now, in place of the
            // pending delayed close.
            MainActivity.showingIncomingConnection = false
            try {
                timer3seconds?.cancel()
            } catch (ex: Throwable) {
            }
            if (MainActivity.isAppStarted) {
                val intent = Intent("incoming_connection")
                intent.putExtra("action_type", "close")
                activity?.sendBroadcast(intent)
            } else {
                val intent = Intent("incoming_connection")
                intent.putExtra("action_type", "close")
                activity?.sendBroadcast(intent)
            }
        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        /**
         * Forwarded from onButtonPressed; nothing else in this class calls it.
         */
        fun onFragmentInteraction(uri: Uri)
        /**
         * Called by onCameraPermissionDenied when a permission has no rationale left to show.
         */
        fun showMissingPermissionsDenied()
    }

    /**
     * Its name differs from onRequestPermissionsResult, so the host has to forward results to it.
     * It ignores grantResults and checks the actual grants again; for example, camera granted and
     * microphone denied leaves [RECORD_AUDIO] missing and leads to the denied path.
     */
    fun onRequestPermissionsResultResponse(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (getMissingPermissions().isEmpty()) {
            onCameraPermissionGranted()
        } else {
            for (grantResult in grantResults) {
            }
            onCameraPermissionDenied()
        }
    }

    companion object {
        /**
         * Request code passed to requestPermissions; the setter is private so that only this class
         * can change it.
         */
        var REQUEST_CODE = 62235
            private set

        /**
         * Creates a new instance of this fragment for an incoming
         * connection from the user with the given ID.
         *
         * @param userId ID of the calling user.
         * @return A new instance of fragment IncomingConnectionFragment.
         */
        @JvmStatic
        fun newInstance(userId: Int) =
                IncomingConnectionFragment().apply {
                    // The arguments survive when the fragment is recreated, and onCreate reads the
                    // ID back from them.
                    arguments = Bundle().apply {
                        putInt(ARG_USER_ID, userId)
                    }
                }
    }
}
