/*
 * Hides the soft keyboard and clears focus when the cash value field or the chat message field
 * loses focus.
 */
package me.surrogate.app.listeners

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import me.surrogate.app.R

class TextEditFocusChangeListener : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // The cast to Boolean throws when v is null.
        val isCashValueField: Boolean = v?.id?.equals(R.id.editTextSendCashValue) as Boolean

        // Views with any other id are left untouched.
        if (isCashValueField || v?.id == R.id.chat_box_send_message_text) {
            if (!hasFocus) {
                val inputMethodManager =
                    v!!.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                inputMethodManager!!.hideSoftInputFromWindow(v.windowToken, 0)
                inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
                // Clear focus
                v.clearFocus()
            }
        }
    }
}
