/*
 * Lets the user choose an amount to add, either one of three presets or a typed custom value, then
 * asks the server to prepare a payment session and opens PaymentActivity with its details. The
 * amount field is the shared state: preset click listeners set it directly, while the custom field
 * is read only in dispatchTouchEvent once it loses focus. One BroadcastReceiver closes the screen
 * when a payment-finished or close action arrives; it is registered in onCreate and onResume and
 * unregistered in onPause, onDestroy or by the close button. Account data is fetched at start and
 * fetched again by the card button if still missing.
 */
package me.surrogate.app.activities.AddCash

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import me.surrogate.app.PaymentActivity
import me.surrogate.app.R
import me.surrogate.app.api.ApiClient
import me.surrogate.app.api.models.User
import me.surrogate.app.interfaces.IStatusBar

class AddCashActivity : AppCompatActivity(), IStatusBar {

    /**
     * Chosen amount in currency units; it starts at 0.0, so paying before any choice fails the
     * minimum of 1 in validateBeforePayment.
     */
    private var amount = 0.0

    //BROADCAST RECEIVERS
    private var receiverRegistered = false
    /**
     * Together with receiverRegistered, which is true only between setupRegisterReceivers and the
     * next unregister, this guards every unregisterReceiver call, since Android throws
     * IllegalArgumentException when unregistering a receiver that is not registered.
     */
    private lateinit var receiverPaymentClose: BroadcastReceiver


    // OVERRIDE INITSTATUSBAR IN INTERFACE
    override fun initStatusBar(window: Window) {
        // Both overrides only delegate to the default implementations in IStatusBar.
        super.initStatusBar(window)
    }

    // OVERRIDE SETSTATUSBARSTYLE IN INTERFACE
    override fun setStatusBarStyle(window: Window, style: String?) {
        super.setStatusBarStyle(window, style)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every exit path reports RESULT_OK with the "AddCash" extra set to "finish" (a result
        // must be set before finish(), which hands it to the caller).
        val returningIntent = Intent()
        returningIntent.putExtra("AddCash", "finish")
        setResult(RESULT_OK, returningIntent)
        setContentView(R.layout.activity_add_cash)
        setupView()
        setupRegisterReceivers()

        val window: Window = this.window
        initStatusBar(window)
        // The layout is drawn behind the status bar from here on, which is why the toolbar gets
        // extra top padding below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Translucent status bar
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        setStatusBarStyle(window, "default")
        // Reads the platform's status bar height in pixels and pads the toolbar's top by it, so
        // toolbar content sits below the status bar instead of under it.
        val resourceIdStatusHeight = resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight = resources.getDimensionPixelSize(resourceIdStatusHeight)
        var toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.apply {
            setPadding(0, statusBarHeight, 0,  0)
        }

        // Prefetches the account so the card button can usually proceed without waiting for a
        // request.
        getMyAccountData()
    }

    override fun onResume() {
        // After onPause unregistered the receiver, this registers a new one; on first start the
        // flag set in onCreate makes it a no-op.
        setupRegisterReceivers()
        super.onResume()
    }

    override fun onPause() {
        // Broadcasts arriving while this activity is paused are not received, because the receiver
        // is removed here.
        if(receiverRegistered){
            receiverRegistered = false
            unregisterReceiver(receiverPaymentClose)
        }
        super.onPause()
    }

    override fun onDestroy() {
        // When onPause or the close button already unregistered, the flag is false and no second
        // unregister happens.
        if (receiverRegistered){
            unregisterReceiver(receiverPaymentClose)
            receiverRegistered = false
        }
        super.onDestroy()
    }

    var myAccountData: User? = null
    /**
     * Only a successful result is stored; on error myAccountData stays null and the card button
     * fetches the account again.
     */
    private fun getMyAccountData(){
        Thread().run {
            ApiClient(this@AddCashActivity).getMyAccount(completion = { user, errorMessage ->
                if (user != null) {
                    myAccountData = user
                }
            })
        }
    }

    private fun setupRegisterReceivers(){
        // Already registered (onCreate runs right before onResume)
        if (receiverRegistered) return
        // A new receiver object replaces the field on each call; the guard above means the
        // previous one has already been unregistered.
        receiverPaymentClose = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                // Any of the three actions closes this screen; other actions are ignored.
                if (action == "payment_done" || action == "close_payment" || action == "payment_done_fondy"){
                    finish()
                }
            }
        }
        // One receiver is registered under three filters; a single unregisterReceiver call removes
        // all registrations.
        registerReceiver(receiverPaymentClose, IntentFilter("close_payment"))
        registerReceiver(receiverPaymentClose, IntentFilter("payment_done_fondy"))
        registerReceiver(receiverPaymentClose, IntentFilter("payment_done"))
        receiverRegistered = true
    }

    private fun setupView() {
        // Each preset sets amount and highlights only its own control, clearing the other three,
        // so one of the four amount controls shows the selected background at a time.
        findViewById<TextView>(R.id.txtAmount10).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                amount = 10.0
                changeBgAmount10(true)
                changeBgAmount50(false)
                changeBgAmount100(false)
                changeBgAmountCustom(false)
            }
        })
        findViewById<TextView>(R.id.txtAmount50).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                amount = 50.0
                changeBgAmount10(false)
                changeBgAmount50(true)
                changeBgAmount100(false)
                changeBgAmountCustom(false)
            }
        })
        findViewById<TextView>(R.id.txtAmount100).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                amount = 100.0
                changeBgAmount10(false)
                changeBgAmount50(false)
                changeBgAmount100(true)
                changeBgAmountCustom(false)
            }

        })
        // Touching the custom field only highlights it; its text is read later, in
        // dispatchTouchEvent.
        findViewById<EditText>(R.id.editTextCustomAmount).setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                val action = event?.action
                if (action == MotionEvent.ACTION_DOWN){
                    changeBgAmount10(false)
                    changeBgAmount50(false)
                    changeBgAmount100(false)
                    changeBgAmountCustom(true)
                }
                // Forwarding to the view's own onTouchEvent keeps normal EditText handling such as
                // focus, cursor and keyboard.
                return v?.onTouchEvent(event) ?: true
            }
        })

        // With account data loaded the payment starts at once; otherwise the account is fetched
        // first and the payment proceeds only on success, else the server's error message is
        // shown.
        findViewById<LinearLayout>(R.id.btnPaymentCard).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (myAccountData != null){
                    paymentCardClick()
                } else {
                    ApiClient(this@AddCashActivity).getMyAccount(completion = { user, errorMessage ->
                        if (user != null){
                            myAccountData = user
                            paymentCardClick()
                        } else {
                            Toast.makeText(this@AddCashActivity, errorMessage, Toast.LENGTH_SHORT).show()
                        }
                    })

                }
            }
        })

        findViewById<ImageView>(R.id.btnPaymentStripe).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                doTheStripePayment()
            }
        })

        // Unregistering here leaves the flag false, so onPause and onDestroy skip their own
        // unregister while the activity finishes.
        findViewById<FrameLayout>(R.id.frameLayoutSwitchMicrophone).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (receiverRegistered){
                    receiverRegistered = false
                    unregisterReceiver(receiverPaymentClose)
                }
                finish()
            }
        })


        findViewById<TextView>(R.id.buttonPaymentOther).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // VISIBLE becomes GONE with a fade-out, GONE becomes VISIBLE with a fade-in, and
                // any other state, such as INVISIBLE, is kept; the chosen value is applied below.
                val visibility: Int = when(findViewById<LinearLayout>(R.id.layoutPaymentsOther).visibility){
                    View.VISIBLE -> {
                        findViewById<LinearLayout>(R.id.layoutPaymentsOther).visibility = View.GONE
                        val animation = AnimationUtils.loadAnimation(this@AddCashActivity, R.anim.fade_out)
                        findViewById<LinearLayout>(R.id.layoutPaymentsOther).startAnimation(animation)
                        View.GONE
                    }
                    View.GONE -> {

                        val animation = AnimationUtils.loadAnimation(this@AddCashActivity, R.anim.fade_in)
                        findViewById<LinearLayout>(R.id.layoutPaymentsOther).startAnimation(animation)
                        View.VISIBLE
                    }
                    else -> {findViewById<LinearLayout>(R.id.layoutPaymentsOther).visibility}
                }

                findViewById<LinearLayout>(R.id.layoutPaymentsOther).visibility = visibility
            }
        })
    }


    /**
     * Validates the amount, asks the server to prepare a payment session for it, then starts
     * PaymentActivity with the amount as "value" plus the session's payment intent and id; on
     * failure the error message is shown as a toast.
     */
    private fun doTheStripePayment() {

        if (validateBeforePayment()){
            ApiClient(this).postPrepareAddMoneyWithStripeSession(amount, completion = { response, errorMessage ->

                if (response != null) {
                    val myIntent = Intent(this@AddCashActivity, PaymentActivity::class.java)
                    myIntent.putExtra("value", amount)
                    myIntent.putExtra("paymentIntent", response.session.paymentIntent)
                    myIntent.putExtra("session", response.session.id)
                    this@AddCashActivity.startActivity(myIntent)
                } else {
                    Toast.makeText(this@AddCashActivity, errorMessage, Toast.LENGTH_SHORT).show()
                }

            })
        }

    }


    private fun changeBgAmount10(fill: Boolean){
        // Vertical padding is read before the background swap and reapplied after it, because
        // setting a drawable background can replace the view's padding with the drawable's own;
        // horizontal padding is set to 0. The same steps repeat in the three methods below.
        val padding_top = findViewById<TextView>(R.id.txtAmount10).paddingTop
        val padding_bottom = findViewById<TextView>(R.id.txtAmount10).paddingBottom
        findViewById<TextView>(R.id.txtAmount10).background = if (fill == false) {
            getDrawable( R.drawable.shape_button_payment_radius)
        }else{
            getDrawable( R.drawable.shape_button_payment_selected_radius)
        }
        findViewById<TextView>(R.id.txtAmount10).setPadding(0, padding_top, 0, padding_bottom)

    }
    private fun changeBgAmount50(fill: Boolean){
        val padding_top = findViewById<TextView>(R.id.txtAmount50).paddingTop
        val padding_bottom = findViewById<TextView>(R.id.txtAmount50).paddingBottom
        findViewById<TextView>(R.id.txtAmount50).background = if (fill == false) {
            getDrawable( R.drawable.shape_button_payment_radius)
        }else{
            getDrawable( R.drawable.shape_button_payment_selected_radius)
        }
        findViewById<TextView>(R.id.txtAmount50).setPadding(0, padding_top, 0, padding_bottom)
    }
    private fun changeBgAmount100(fill: Boolean){
        val padding_top = findViewById<TextView>(R.id.txtAmount100).paddingTop
        val padding_bottom = findViewById<TextView>(R.id.txtAmount100).paddingBottom
        findViewById<TextView>(R.id.txtAmount100).background = if (fill == false) {
            getDrawable( R.drawable.shape_button_payment_radius)
        }else{
            getDrawable( R.drawable.shape_button_payment_selected_radius)
        }
        findViewById<TextView>(R.id.txtAmount100).setPadding(0, padding_top, 0, padding_bottom)

    }
    private fun changeBgAmountCustom(fill: Boolean){
        val padding_top = findViewById<EditText>(R.id.editTextCustomAmount).paddingTop
        val padding_bottom = findViewById<EditText>(R.id.editTextCustomAmount).paddingBottom
        findViewById<EditText>(R.id.editTextCustomAmount).background = if (fill == false) {
            getDrawable( R.drawable.shape_button_payment_radius)
        }else{
            getDrawable( R.drawable.shape_button_payment_selected_radius)
        }
        findViewById<EditText>(R.id.editTextCustomAmount).setPadding(0, padding_top, 0, padding_bottom)

    }

    /**
     * Runs before a touch reaches any view, so while the custom field has focus any tap, including
     * one on a pay button, first hides the keyboard, clears focus and commits the typed amount.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        val view = currentFocus
        if(view?.id == R.id.editTextCustomAmount){
            if(currentFocus != null) {
                val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                imm.hideSoftInputFromWindow(currentFocus!!.getWindowToken(), 0)
                view.clearFocus()


                //jesli coś wpisane tu zapisuję
                //sprawdzenie czy 0 płatnośc
                if (findViewById<EditText>(R.id.editTextCustomAmount).length() > 0 && !findViewById<EditText>(R.id.editTextCustomAmount).text.isBlank() && findViewById<EditText>(R.id.editTextCustomAmount).text.toString().isNotEmpty()){
                    var value = findViewById<EditText>(R.id.editTextCustomAmount).text.toString().replace(',', '.').toDoubleOrNull() ?: 0.0
                    // Only positive values replace the amount. For example "25" or "25,5" sets it,
                    // while "0" or "." keeps the previous choice, such as 50.0.
                    if (value > 0){
                        amount = value
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun validateBeforePayment(): Boolean{
        // For example 0.0 shows the minimum-amount toast and returns false, while 1.0 or 10.0
        // passes.
        if (amount >= 1){
            return true
        }

        Toast.makeText(this, getString(R.string.minimalnaKwotaDoladowania), Toast.LENGTH_SHORT).show()

        return false
    }


    /**
     * Public entry for the card button once account data is present; it runs the same validated
     * payment flow as the other button.
     */
    fun paymentCardClick(){
        if (validateBeforePayment()){
            doTheStripePayment()
        }
    }
}
