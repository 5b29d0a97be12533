/*
 * Wraps a WebRTC peer connection for a two-party audio/video call, with camera capture, local and
 * remote rendering, SDP offer/answer exchange and periodic link-health checks. Construction
 * initializes the WebRTC library and records the device cameras; the factory, capturer, sources
 * and peer connection are lazy and are built on first use, so they are built after that
 * initialization. A caller initializes the surface views, starts local capture, then drives
 * signalling through call or answer, onRemoteSessionReceived and addIceCandidate. getStats is
 * meant to be polled repeatedly: it compares counters between calls and reports stalls back
 * through AppSdpObserver. closeConnection releases everything, after which the instance cannot be
 * reused.
 */
package me.surrogate.app.activities.VideoConnection.helpers

import android.app.Application
import android.content.Context
import me.surrogate.app.helpers.Configuration
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.StatsObserver
import org.webrtc.StatsReport
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoFileRenderer

class RTCClient(context: Application, observer: PeerConnection.Observer, userType: String) {

    /**
     * Counts getStats rounds on the non-client side where no bytesReceived value was found at all;
     * it is never reset, so from the fifth such round on, every later one notifies the observer.
     */
    private var surroIsMissingClientDataCounter = 0

    /**
     * Consecutive stats rounds with an unchanged counter; shared by both getStats branches and
     * reset to 0 on progress or after reaching 3.
     */
    private var missingFramesTimeCounter = 0

    /**
     * Last bytesReceived seen on the non-client side; starts at 0, so a first reading of 0 already
     * counts as a stall.
     */
    private var currentBytesReceived = 0

    /**
     * Every camera device name in enumerator order, with the front camera flagged active;
     * switchCamera walks this list in step with the capturer.
     */
    private var cameras = ArrayList<CameraSwitchObject>()
    /**
     * Position in cameras of the camera assumed to be capturing; it only matches the real device
     * if the capturer cycles cameras in the same order as deviceNames.
     */
    private var activeCameraIndex: Int = 0
    private var frontCameraName: String? = null
    private var backCameraName: String? = null

    private var frontCamera: Boolean = true

    var recording: VideoFileRenderer? = null

    // Shared EGL context for the surface renderers and the capture texture helper
    val rootEglBase: EglBase = EglBase.create()

    private var isBackCameraOpenedFirstTime = true

    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    /*WebRtc*/
    init {
        // Runs after the fields declared above it are initialized, so cameras is already an empty
        // list here; the lazy factory depends on PeerConnectionFactory.initialize having run
        // first.
        initPeerConnectionFactory(context)
    }

    /**
     * STUN plus credentialed TURN, both requiring valid TLS certificates; the TURN entry lets
     * media relay when a direct path fails.
     */
    private val iceServer = listOf<PeerConnection.IceServer>(
        PeerConnection.IceServer.builder(Configuration.STUN_URL).setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE).createIceServer(),
        PeerConnection.IceServer.builder(Configuration.TURN_URL).setUsername(Configuration.TURN_USERNAME)
            .setPassword(Configuration.TURN_CREDENTIAL)
            .setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE)
            .createIceServer()
    )

    private val peerConnectionFactory by lazy { buildPeerConnectionFactory(context) }

    private val videoCapturer by lazy { getVideoCapturer(context) }

    private val localVideoSource by lazy { peerConnectionFactory.createVideoSource(false) }

    private val localAudioSource by lazy { peerConnectionFactory.createAudioSource(createConstraints()) }

    /**
     * Used for every offer; the IceRestart entry makes each offer gather fresh ICE credentials.
     */
    private val constraints = createConstraints()

    private fun createConstraints(): MediaConstraints {
        return MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        }
    }

    /**
     * Nullable because createPeerConnection may return null; every public method goes through ?.
     * and becomes a no-op in that case.
     */
    val peerConnection by lazy { buildPeerConnection(observer) }

    /**
     * Last framesDecoded value on the client side; -1 means no baseline yet, so the first stats
     * round only records a value.
     */
    private var currentFramesCounter: Int = -1

    /*WebRtc*/
    private fun initPeerConnectionFactory(context: Application) {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context)
                .setEnableInternalTracer(true)
                .setFieldTrials("WebRTC-H264HighProfile/Enabled/")
                .createInitializationOptions()
        )

        // A missing front or back camera throws here, so the constructor fails on devices lacking
        // either facing.
        if (cameras.size == 0) {
            val camera2Enumerator = Camera2Enumerator(context)
            frontCameraName = camera2Enumerator.deviceNames.find { camera2Enumerator.isFrontFacing(it) }
                ?: throw IllegalStateException()

            val camera2EnumeratorBack = Camera2Enumerator(context)
            backCameraName = camera2EnumeratorBack.deviceNames.find { camera2EnumeratorBack.isBackFacing(it) }
                ?: throw IllegalStateException()

            val camera2Enumerator2 = Camera2Enumerator(context)
            for (camera in camera2Enumerator2.deviceNames) {
                val cameraObject = CameraSwitchObject()

                cameraObject.deviceName = camera

                cameraObject.active = false

                if (frontCameraName == camera) {
                    cameraObject.active = true
                    // Records the front camera's position, matching getVideoCapturer, which also
                    // opens the first front-facing device.
                    activeCameraIndex = cameras.size
                }

                cameras.add(cameraObject)
            }
        }
    }

    fun switchMicrophone(isMicrophoneEnabled: Boolean) {
        peerConnection?.let {
            // Toggling the track enabled flag mutes or unmutes without renegotiating the session.
            it.senders.filter { it.id() == LOCAL_AUDIO_TRACK_ID }.forEach { it?.track()?.setEnabled(isMicrophoneEnabled) }
        }
    }

    fun switchCamera(isFrontCamera: Boolean, context: Application, localVideoOutput: SurfaceViewRenderer) {
        frontCamera = isFrontCamera

        // Only the front camera's preview is mirrored, so it behaves like a mirror for the user.
        if (!isFrontCamera) {
            localVideoOutput.setMirror(false)
        } else {
            localVideoOutput.setMirror(true)
        }

        // Keeps cycling through the cameras until the requested facing is reached
        videoCapturer.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(switchedToFrontCamera: Boolean) {
                // Each switch call moves the capturer to its next camera, so the index advances by
                // one and wraps. Example with 3 cameras, front at 1 and back at 0: requesting back
                // from index 1 gives 2 (no match, switch again), then 0, which matches and stops.
                activeCameraIndex += 1

                if (activeCameraIndex == cameras.size) {
                    activeCameraIndex = 0
                }

                if (!isFrontCamera) {
                    if (cameras[activeCameraIndex].deviceName == backCameraName) {
                    } else {
                        switchCamera(isFrontCamera, context, localVideoOutput)
                    }
                } else {
                    if (cameras[activeCameraIndex].deviceName == frontCameraName) {
                    } else {
                        switchCamera(isFrontCamera, context, localVideoOutput)
                    }
                }
            }

            override fun onCameraSwitchError(p0: String?) {
            }
        })
    }

    fun switchLocalPreview(showPreview: Boolean) {
        peerConnection?.let {
            // Enables the receiver track matching the id only when the preview is hidden, and
            // disables it when it is shown.
            it.receivers.filter { it.id() == LOCAL_TRACK_ID }.forEach { it?.track()?.setEnabled(!showPreview) }
        }
    }

    /**
     * Set the first time the client sees frames stall, so sendVideoRestartWhenNoFramesReceived
     * fires at most once per instance.
     */
    private var missingVideoOnVideoConnectionStart: Boolean = false

    /*WebRtc*/
    private fun buildPeerConnectionFactory(context: Application): PeerConnectionFactory {
        return PeerConnectionFactory
            .builder()
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(rootEglBase.eglBaseContext))
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(rootEglBase.eglBaseContext, true, true))
            .setOptions(PeerConnectionFactory.Options().apply {
                // WebRTC then does not watch for network changes itself.
                disableNetworkMonitor = true
                disableEncryption = false
            })
            .createPeerConnectionFactory()
    }

    /*WebRtc*/
    private fun buildPeerConnection(observer: PeerConnection.Observer?): PeerConnection? {
        return peerConnectionFactory.createPeerConnection(
            createRTCConfiguration(), observer)
    }

    private fun createRTCConfiguration(): PeerConnection.RTCConfiguration {
        return PeerConnection.RTCConfiguration(iceServer).apply {
            // MAXCOMPAT keeps separate transports per media type when the remote side does not
            // accept bundling; ALL allows host, reflexive and relay candidates.
            bundlePolicy = PeerConnection.BundlePolicy.MAXCOMPAT
            iceTransportsType = PeerConnection.IceTransportsType.ALL
            allowCodecSwitching = true
            enableDtlsSrtp = true
            enableDscp = true
            activeResetSrtpParams = true
        }
    }

    fun initSurfaceView(view: SurfaceViewRenderer) {
        view.run {
                // Self-view is mirrored; both renderers share rootEglBase so decoded and captured
                // frames stay on one EGL context.
                setMirror(true)
                setEnableHardwareScaler(true)
                init(rootEglBase.eglBaseContext, null)
            }
    }

    fun initSurfaceViewClient(view: SurfaceViewRenderer) {
        view.run {
            setMirror(false)
            setEnableHardwareScaler(true)
            init(rootEglBase.eglBaseContext, null)
        }
    }

    fun startLocalVideoCapture(localVideoOutput: SurfaceViewRenderer, userType: String) {
        // The helper starts its own thread, named after the calling thread, on which camera frames
        // arrive as textures.
        surfaceTextureHelper = SurfaceTextureHelper.create(Thread.currentThread().name, rootEglBase.eglBaseContext)
        videoCapturer.initialize(surfaceTextureHelper, localVideoOutput.context, localVideoSource.capturerObserver)
        // Fixed 960x540 at 24 fps; restartVideoWhenNoFrames restarts with the same values.
        videoCapturer.startCapture(960, 540, 24)
        val localVideoTrack = peerConnectionFactory.createVideoTrack(LOCAL_TRACK_ID, localVideoSource)
        val localAudioTrack = peerConnectionFactory.createAudioTrack(LOCAL_AUDIO_TRACK_ID, localAudioSource)
        val localStream = peerConnectionFactory.createLocalMediaStream(LOCAL_STREAM_ID)

        localAudioTrack.setEnabled(true)
        // Only the "surro" side sends and previews video; every user type sends audio.
        if (userType == "surro") {
            localVideoTrack.addSink(localVideoOutput)
            localStream.addTrack(localVideoTrack)
        }
        localStream.addTrack(localAudioTrack)
        // Stream-based addStream adds both tracks at once; this must run before call or answer so
        // the offer includes them.
        peerConnection?.addStream(localStream)
    }

    private fun getVideoCapturer(context: Context): CameraVideoCapturer =
            Camera2Enumerator(context).run {
                deviceNames.find {
                    isFrontFacing(it)
                }?.let {
                    // Throws when no front-facing camera exists, which initPeerConnectionFactory
                    // has already required.
                    createCapturer(it, null)
                } ?: throw IllegalStateException()
            }

    private fun PeerConnection.call(sdpObserver: SdpObserver) {
        // Callbacks not overridden here, such as onCreateFailure, go straight to the caller's
        // observer through delegation.
        createOffer(object : SdpObserver by sdpObserver {
            override fun onCreateSuccess(desc: SessionDescription?) {
                setLocalDescription(object : SdpObserver {
                    override fun onSetFailure(p0: String?) {
                    }

                    override fun onSetSuccess() {
                    }

                    override fun onCreateSuccess(p0: SessionDescription?) {
                    }

                    override fun onCreateFailure(p0: String?) {}

                }, desc)

                // The caller gets the offer right away, without waiting for setLocalDescription to
                // finish, so it can be sent for signalling at once.
                sdpObserver.onCreateSuccess(desc)
            }
        }, constraints)
    }

    private fun PeerConnection.answer(sdpObserver: SdpObserver) {
        // Local copy with the same entries as the constraints field, used for answers only.
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        }
        createAnswer(object: SdpObserver by sdpObserver{
            override fun onCreateSuccess(desc: SessionDescription?) {
                setLocalDescription(object: SdpObserver {
                    override fun onSetFailure(p0: String?) {
                    }

                    override fun onSetSuccess() {
                        // Unlike call, the answer path also forwards the set-success event, so the
                        // caller learns when the local answer is applied.
                        sdpObserver.onSetSuccess()
                    }

                    override fun onCreateSuccess(p0: SessionDescription?) {
                    }

                    override fun onCreateFailure(p0: String?) {
                    }

                }, desc)
                // Forwarded while setLocalDescription is still pending, so onCreateSuccess can
                // reach the caller before onSetSuccess.
                sdpObserver.onCreateSuccess(desc)
            }
        }, constraints)
    }

    fun call(sdpObserver: SdpObserver) = peerConnection?.call(sdpObserver)

    fun answer(sdpObserver: SdpObserver) = peerConnection?.answer(sdpObserver)

    fun onRemoteSessionReceived(sessionDescription: SessionDescription) {
        // Outcome callbacks are ignored; a rejected remote description leaves no trace here.
        peerConnection?.setRemoteDescription(object : SdpObserver {
            override fun onSetFailure(p0: String?) {
            }

            override fun onSetSuccess() {
            }

            override fun onCreateSuccess(p0: SessionDescription?) {
            }

            override fun onCreateFailure(p0: String?) {
            }

        }, sessionDescription)
    }

    fun addIceCandidate(iceCandidate: IceCandidate?) {
        peerConnection?.addIceCandidate(iceCandidate)
    }

    fun closeConnection() {
        videoCapturer.stopCapture()
        // Capture is stopped before the connection is closed; then the native side is released.
        peerConnection?.close()
        // Touching the lazy capturer, factory and peer connection here builds them if they were
        // never used before.
        videoCapturer.dispose()
        surfaceTextureHelper?.dispose()
        peerConnection?.dispose()
        peerConnectionFactory.dispose()
        // Released last because the factory codecs, renderers and texture helper all used its
        // context.
        rootEglBase.release()
    }

    companion object {
        private const val LOCAL_TRACK_ID = "local_track"
        private const val LOCAL_AUDIO_TRACK_ID = "local_audio_track"
        private const val LOCAL_STREAM_ID = "local_track"

        /**
         * Shared by all instances and mutable from anywhere; defaults to "client".
         */
        var USER_TYPE: String = "client"
    }

    fun getStats(sdpObserver: AppSdpObserver, userType: String) {
        // Client side: watches framesDecoded on each incoming video track. Example: readings 120,
        // 120, 120, 120 first set the baseline, then count 1, 2, 3; the first equal reading also
        // triggers the one-time video restart, and the third calls doRecall and missingFrames and
        // resets the count.
        if (userType == "client") {
            peerConnection?.let {
                if (!it.receivers.isNullOrEmpty()) {
                    it.receivers.forEach {
                        if (it?.track()?.kind() == "video") {
                            // Requests stats once per matching receiver, so several video
                            // receivers give several callbacks per poll, all sharing the same
                            // counters.
                            peerConnection?.getStats(object : StatsObserver {
                                override fun onComplete(reports: Array<out StatsReport>?) {
                                    reports?.forEach {
                                        if (it?.type == "ssrc") {
                                            it?.values?.forEach {
                                                if (it?.name == "framesDecoded") {
                                                    if (currentFramesCounter > -1) {
                                                        // parseInt throws NumberFormatException if the
                                                        // reported value is not a plain integer or exceeds
                                                        // Int range.
                                                        if (currentFramesCounter == Integer.parseInt(it.value)) {
                                                            if (!missingVideoOnVideoConnectionStart) {
                                                                missingVideoOnVideoConnectionStart = true
                                                                sdpObserver.sendVideoRestartWhenNoFramesReceived()
                                                            }

                                                            missingFramesTimeCounter += 1

                                                            sdpObserver.missingFramePing()

                                                            if (missingFramesTimeCounter == 3) {
                                                                missingFramesTimeCounter = 0
                                                                sdpObserver.doRecall()
                                                                sdpObserver.missingFrames()
                                                            }
                                                        } else {
                                                            missingFramesTimeCounter = 0
                                                            // Any change in the count, including a drop, counts
                                                            // as playing.
                                                            sdpObserver.playingFrames()
                                                        }
                                                    }
                                                    currentFramesCounter = Integer.parseInt(it.value)
                                                }
                                            }
                                        }
                                    }
                                }
                            }, it?.track())
                        }
                    }
                }
            }
        } else {
            // Other user types watch bytesReceived on incoming audio instead, with the same
            // three-round rule: unchanged bytes count up, and any change stores the new value and
            // resets the count.
            peerConnection?.let {
                if (!it.receivers.isNullOrEmpty()) {
                    peerConnection?.receivers?.forEach {
                        if (it?.track()?.kind() == "audio") {
                            //GetStats
                            peerConnection?.getStats(object : StatsObserver {
                                override fun onComplete(reports: Array<out StatsReport>?) {
                                    var hasBytesReceived = false

                                    reports?.forEach {
                                        if (it?.type == "ssrc") {
                                            it?.values?.forEach {
                                                if (it?.name == "bytesReceived") {
                                                    if (currentBytesReceived == Integer.parseInt(it.value)) {
                                                        missingFramesTimeCounter += 1

                                                        sdpObserver.missingFramePing()

                                                        if (missingFramesTimeCounter == 3) {
                                                            missingFramesTimeCounter = 0
                                                            sdpObserver.doRecall()
                                                            sdpObserver.missingFrames()
                                                        }
                                                    } else {
                                                        currentBytesReceived = Integer.parseInt(it.value)
                                                        missingFramesTimeCounter = 0
                                                        sdpObserver.playingFrames()
                                                    }

                                                    // Stores bytes into the frame counter too; this
                                                    // branch never reads that field, but the client
                                                    // branch does.
                                                    currentFramesCounter = Integer.parseInt(it.value)

                                                    hasBytesReceived = true
                                                }
                                            }
                                        }
                                    }

                                    // Set only when some ssrc report carried bytesReceived; an
                                    // empty or null report array counts as missing data.
                                    if (!hasBytesReceived) {
                                        surroIsMissingClientDataCounter += 1

                                        if (surroIsMissingClientDataCounter >= 5) {
                                            sdpObserver.missingDataFromOtherUserWhenNoStatsOfVideoConnection()
                                        }
                                    }
                                }
                            }, it?.track())
                        }
                    }
                }
            }
        }
    }

    fun restartVideoWhenNoFrames() {
        // A running capture ignores startCapture, so it is stopped first.
        videoCapturer.stopCapture()
        // Uses the same size and rate as startLocalVideoCapture, so the restart changes no capture
        // settings.
        videoCapturer.startCapture(960, 540, 24)
    }
}
