package me.surrogate.app.activities.VideoConnection.fragments

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import kotlin.jvm.JvmStatic
import me.surrogate.app.R
import me.surrogate.app.api.ApiClient
import me.surrogate.app.helpers.Helpers
import me.surrogate.app.interfaces.ISendCashListener
import me.surrogate.app.listeners.TextEditFocusChangeListener

/**
 * Bundle keys shared by newInstance and onCreate in SendCashFragment.
 */
internal const val ARG_PARAM1 = "param1"
internal const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [SendCashFragment.OnFragmentInteractionListener] interface
 * to handle interaction events.
 * Use the [SendCashFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */

class SendCashFragment : Fragment() {

    private var param1: String? = null
    private var param2: String? = null
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Stays 0 until setOtherUserId is called, and that value is sent as the recipient.
     */
    private var  otherUserId = 0
    private var myUserId = 0
    private var walletValue = 0.0
    private var walletValueNext = 0.0
    private lateinit var editTextSendCashValue: EditText




    /**
     * param1 and param2 stay null when the fragment is created without newInstance arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_send_cash, container, false)
         editTextSendCashValue = view.findViewById(R.id.editTextSendCashValue)
        // Same view as editTextSendCashValue, looked up a second time.
        val editText = view.findViewById<EditText>(R.id.editTextSendCashValue)
        val textOnFocusChangeListener = TextEditFocusChangeListener()
        editText.onFocusChangeListener = textOnFocusChangeListener
        val btnSendCash = view.findViewById<Button>(R.id.btnSendCash)
        btnSendCash.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                if(editText.text.isNotBlank() &&  editText.text.isNotEmpty()){

                     // A decimal comma reads as a point; what isn't a number counts as 0.
                     val editTextValue = editText.text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0


                   // Amounts below 0.1 are rejected with the balance message.
                   if (editTextValue >= 0.1){
                       // Cleared before the balance check, so a rejected amount is cleared too.
                       editText.text.clear()
                       // Strictly greater than zero: with walletValueNext 10.0, sending 10.0
                       // leaves 0 and is rejected, while 9.9 passes.
                       if(walletValueNext - editTextValue > 0){
                           val sendCashApiClient = ApiClient(inflater.context)
                           sendCashApiClient.postSendCashToUser(otherUserId, editTextValue){ response, message ->
                               // A refusal comes back with status "error" and its reason, a failed
                               // request as null and its message: nothing was sent.
                               if (response == null || response.status == "error") {
                                   Toast.makeText(inflater.context, response?.errors?.value ?: message, Toast.LENGTH_SHORT).show()
                                   return@postSendCashToUser
                               }
                               val toastMessagePayout = inflater.context.getString(R.string.Przeslano) + Helpers.priceFormatter(editTextValue)
                               Toast.makeText(inflater.context, toastMessagePayout, Toast.LENGTH_SHORT).show()
                               // listener is set only in onAttach and cleared in onDetach, so
                               // after detach neither branch runs.
                               if(listener is ISendCashListener){
                                   (listener as ISendCashListener).onSendCashListener(editTextValue)
                               } else if(listener is OnFragmentInteractionListener){
                                   listener?.onSendCashListener(editTextValue)
                               }
                           }
                       }else{
                           val toastMessagePayout = getString(R.string.sendMoneyValidationPayout) + " " + Helpers.priceFormatter(walletValue)
                           Toast.makeText(inflater.context, toastMessagePayout, Toast.LENGTH_SHORT).show()
                       }
                   }else{
                        val toastMessagePayout = getString(R.string.sendMoneyValidationPayout) + " " + Helpers.priceFormatter(walletValue)
                        Toast.makeText(inflater.context, toastMessagePayout, Toast.LENGTH_SHORT).show()
                   }
                }else{
                    val toastMessagePayout = getString(R.string.sendMoneyValidationPayout) + " " + Helpers.priceFormatter(walletValue)
                    Toast.makeText(inflater.context, toastMessagePayout, Toast.LENGTH_SHORT).show()
                }

            }

        })
        return view;
    }

    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }



    /**
     * Leaves walletValueNext unchanged, and that field, not walletValue, decides whether a send is
     * allowed.
     */
    fun changeValueOfWallet(value: Double){
        walletValue = value
    }

    /**
     * walletValue is what the validation toasts show, while nextValue bounds the send check.
     */
    fun changeValueOfWallet(value: Double, nextValue: Double){
        walletValue = value
        walletValueNext = nextValue
    }
    fun setOtherUserId(value: Int){
        otherUserId = value
    }
    fun setMyUserId(value: Int){
        myUserId = value
    }

    override fun onAttach(context: Context) {

        super.onAttach(context)
        // The host must implement the interface, or attaching fails with a RuntimeException.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
         fun onSendCashListener(value: Double)
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment SendCashFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                SendCashFragment().apply {
                    // Keys must match those read back in onCreate.
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }
}
