package me.surrogate.app.interfaces

/**
 * The status title names the user's role; only a surrogate has a free/taken availability status,
 * so only a surrogate's status may be changed.
 */
interface IUserStatusChanger {
    fun checkIfCanChangeStatusOfTheOtherUser(statusTitle: String): Boolean = statusTitle == "surro"
}
