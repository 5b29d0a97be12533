/*
 * Mutable pair of a camera's device name and its active flag.
 */
package me.surrogate.app.activities.VideoConnection.helpers

class CameraSwitchObject {
    var deviceName: String = ""
    var active: Boolean = false
}
