package me.surrogate.app.activities.VideoConnection.fragments

/**
 * Every second: pings the surrogate and checks the incoming frames while the call runs, and counts
 * down the chat messages' visibility.
 */
class VideoClientChatTimer(private val owner: VideoClientFragment) : Runnable {
    override fun run() {
        if (owner.isLoggedIn && owner.isConnected && !owner.missingNetworkConnection && !owner.connectionFinished) {
            owner.signalingService?.sendPing("client")
            owner.rtcClient?.getStats(owner.sdpObserver, "client")
        }

        // 10 keeps a message, 1..9 count down to 0, where it fades
        for (chatMessage in owner.chatMessagesList) {
            if (chatMessage.timerOfVisibility > 0 && chatMessage.timerOfVisibility < 10) {
                chatMessage.timerOfVisibility--
            }
        }
        owner.chatAdapter.notifyDataSetChanged()
        owner.handlerChatTimer?.postDelayed(this, 1000)
    }
}
