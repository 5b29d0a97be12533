package me.surrogate.app.activities.VideoConnection.helpers

class CameraSwitchObject {
    var cameraIndex: String = ""
    var active: Boolean = false
}
