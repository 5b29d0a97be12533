/*
 * Default methods an activity can mix in; both act only on the window passed.
 */
package me.surrogate.app.interfaces

import android.graphics.Color
import android.view.View
import android.view.Window
import android.view.WindowManager

/**
 * Transparent status bar over the screen; "default" gives dark icons, "lightcontent" light ones.
 */
interface IStatusBar {
    fun initStatusBar(window: Window) {
        // Without this flag the window does not draw the bar background, so the transparent color
        // would not apply.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
    }

    fun setStatusBarStyle(window: Window, style: String?) {
        val layout = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // Null or any unknown style falls to the plain layout flags.
        window.decorView.systemUiVisibility = when (style) {
            "default" -> layout or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            else -> layout
        }
    }
}
