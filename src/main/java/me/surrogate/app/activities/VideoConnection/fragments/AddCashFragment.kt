package me.surrogate.app.activities.VideoConnection.fragments

import android.net.Uri
import androidx.fragment.app.Fragment

/**
 * Named only for its listener type, which MainActivity implements.
 */
class AddCashFragment : Fragment() {

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }
}
