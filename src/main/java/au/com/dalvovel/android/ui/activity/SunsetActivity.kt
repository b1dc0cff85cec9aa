package au.com.dalvovel.android.ui.activity

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Toast

import au.com.dalvovel.android.R
import au.com.dalvovel.android.model.Voucher
import au.com.dalvovel.android.network.DalvoVelApiClient
import au.com.dalvovel.android.util.PHASE_A0
import au.com.dalvovel.android.util.PHASE_A1
import au.com.dalvovel.android.util.PHASE_A2
import au.com.dalvovel.android.util.PHASE_A3
import au.com.dalvovel.android.util.SunsetManager

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_sunset_landing.*

class SunsetActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies to the views inflated
        // afterwards.
        setTheme(SunsetManager.getTheme(this))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sunset_landing)
        refresh()
    }

    // Updates the UI for the current sunset phase
    fun updateUiAfterUpdate() {
        // Any other phase value, including "A0", leaves the layout as inflated.
        when (SunsetManager.sunsetAppPhase) {
            PHASE_A1 -> updateA1PhaseUi()
            PHASE_A2 -> updateA2PhaseUi()
            PHASE_A3 -> updateA3PhaseUi()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 1001 with RESULT_OK is handled. In "A0" and "A1" the user moves on to
        // MainActivity and this screen is closed, "A2" redraws in place, and any other phase does
        // nothing.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // User is signed in
            Toast.makeText(this, R.string.signin_message, Toast.LENGTH_SHORT).show()
            when (SunsetManager.sunsetAppPhase) {
                PHASE_A0 -> {
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
                PHASE_A1 -> {
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
                PHASE_A2 -> updateA2PhaseUi()
            }
        }
    }

    /**
     * Display html content, menulog button and call-to-action link.
     */
    private fun updateA1PhaseUi() {
        webViewContent.loadData(SunsetManager.getHtmlContent(this), "text/html", "utf-8")
        btnGoToMenulog.setOnClickListener {
            SunsetManager.launchMenulogAppAndTracking(this)
        }

        // Underlined call-to-action link
        layoutCtaLink.visibility = View.VISIBLE
        txtCtaLink.text = SunsetManager.getCtaText(this)
        txtCtaLink.paintFlags = txtCtaLink.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        layoutCtaLink.setOnClickListener {
            SunsetManager.launchCtaIntentAndTracker(this, true)
        }

        // Close button is shown only when the voucher is enabled for display
        btnClose.visibility = when (SunsetManager.isVoucherEnabledForDisplay(this)) {
            // In A1 the close button runs the same call-to-action as the link.
            true -> View.VISIBLE
            false -> View.GONE
        }
        btnClose.setOnClickListener {
            SunsetManager.launchCtaIntentAndTracker(this, true)
        }
    }

    /**
     * html panel + webview + voucher display
     */
    private fun updateA2PhaseUi() {
        webViewContent.loadData(SunsetManager.getHtmlContent(this), "text/html", "utf-8")

        btnGoToMenulog.setOnClickListener {
            SunsetManager.launchMenulogAppAndTracking(this)
        }
        btnGoToMenulog.setText(R.string.order_on_menulog_now)

        // Call-to-action link hides the voucher and reloads the html content
        layoutCtaLink.visibility = View.VISIBLE
        txtCtaLink.text = SunsetManager.getCtaText(this)
        txtCtaLink.paintFlags = txtCtaLink.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        // Unlike A1, this link passes no second argument to the tracker. It also hides the voucher
        // and reloads the html without the voucher flag.
        layoutCtaLink.setOnClickListener {
            SunsetManager.launchCtaIntentAndTracker(this)
            txtCtaLink.text = SunsetManager.getCtaText(this)
            layoutVoucher.visibility = View.GONE
            webViewContent.loadData(SunsetManager.getHtmlContent(this), "text/html", "utf-8")
        }

        // show tnc links
        layoutTnc.visibility = View.VISIBLE
        txtPrivacy.setOnClickListener {
            SunsetManager.launchPrivacyUrl(this)
        }
        txtFaq.setOnClickListener {
            SunsetManager.launchFaq(this)
        }

        // Underline tnc links
        txtPrivacy.paintFlags = txtCtaLink.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        txtFaq.paintFlags = txtCtaLink.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // show voucher panel if the feature is enabled
        if (SunsetManager.isVoucherEnabledForDisplay(this)) {
            // The voucher panel appears only if the response has data. A request error is only
            // logged, so the panel keeps its current visibility.
            DalvoVelApiClient.get(this).getVoucher({ response ->
                val result = Gson().fromJson(response.toString(), Voucher::class.java)

                result.data?.let {
                    // The html is reloaded in its voucher variant before the panel is filled.
                    webViewContent.loadData(SunsetManager.getHtmlContent(this, true), "text/html", "utf-8")

                    // log that voucher is shown
                    SunsetManager.trackVoucherCodeShown(this)
                    // Set up call to action with voucher code
                    layoutVoucher.visibility = View.VISIBLE
                    txtVoucherAmount.text = result.data?.voucherAmount
                    txtBodyCopy.text = result.data?.bodyCopy
                    txtVoucherCode.text = result.data?.voucherCode
                    txtTnC.text = result.data?.conditions
                    // The copy button reads the voucher code from this response, so a later
                    // response replaces it.
                    btnCopyVoucher.setOnClickListener {
                        // Gets a handle to the clipboard service.
                        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // Create an ClipData.
                        val clip = ClipData.newPlainText("Menulog voucher code", result.data?.voucherCode)
                        // Set the clipboard's primary clip.
                        clipboard.primaryClip = clip
                        // Show toast we copy voucher to clipboard
                        Toast.makeText(this, "Voucher copied to clipboard", Toast.LENGTH_LONG).show()
                        SunsetManager.trackVoucherCodeCopied(this)
                    }
                }
            }, { error ->
                Log.d("SunsetActivity Error", error.message ?: error.toString())
            })
        } else {
            layoutVoucher.visibility = View.GONE
        }
    }

    /**
     * menulog button + tnc links + sign out user.
     */
    private fun updateA3PhaseUi() {
        // This phase signs the user out on every redraw, including each refresh and retry.
        webViewContent.loadData(SunsetManager.getHtmlContent(this), "text/html", "utf-8")

        // Sign out user
        SunsetManager.signOutUser(this)

        btnGoToMenulog.setOnClickListener {
            SunsetManager.launchMenulogAppAndTracking(this)
        }
        btnGoToMenulog.setText(R.string.order_on_menulog_now)

        // show tnc links
        layoutTnc.visibility = View.VISIBLE
        txtPrivacy.setOnClickListener {
            SunsetManager.launchPrivacyUrl(this)
        }
        txtFaq.setOnClickListener {
            SunsetManager.launchFaq(this)
        }

        // Underline tnc links
        txtPrivacy.paintFlags = txtCtaLink.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        txtFaq.paintFlags = txtCtaLink.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        // Hide other pieces of UI
        layoutCtaLink.visibility = View.GONE
        layoutVoucher.visibility = View.GONE
    }

    // Fetches remote config values and updates the UI for the current phase.
    private fun refresh() {
        // The fetch is asynchronous, so the UI is drawn right away from the currently active
        // values and drawn again once new values are activated.
        activateFirebaseConfig()
        updateUiAfterUpdate()
    }

    /**
     * Hide relevant components and show error screen
     */
    private fun showConnectionError() {
        layoutError.visibility = View.VISIBLE
        layoutVoucher.visibility = View.GONE
        webViewContent.visibility = View.GONE
        layoutCtaLink.visibility = View.GONE
        layoutTnc.visibility = View.GONE

        title_text_view.text = getString(R.string.error_api_error)
        message_text_view.text = getString(R.string.network_connection_error)

        // Retry hides only the error panel. The other panels come back when the phase UI is
        // redrawn.
        retry_button.setOnClickListener {
            layoutError.visibility = View.GONE
            refresh()
        }

        // If error, it needs to launch menulog and allow user to complete their order(fail silent)
        btnGoToMenulog.setOnClickListener {
            // On error, the Menulog button switches to the error tracking call and its label
            // changes, so the user can still continue on Menulog.
            SunsetManager.launchMenulogAppAndTrackingOnError(this)
        }
        btnGoToMenulog.setText(R.string.continue_on_menulog)
    }

    private fun activateFirebaseConfig() {
        // fetch(600) treats cached values younger than 600 seconds as fresh, so a retry within ten
        // minutes reuses them without a network call. A failure shows the error screen whatever
        // the phase; both callbacks are tied to this activity.
        FirebaseRemoteConfig.getInstance().fetch(600)
                .addOnFailureListener(this, OnFailureListener {
                    // If remote values fetch fails, simply show the error screen(does not matter what phases)
                    // to allow user to goto menulog.
                    showConnectionError()
                })
                .addOnCompleteListener(this, OnCompleteListener<Void> { task ->
                    if (task.isSuccessful) {
                        // After config data is successfully fetched, it must be activated before newly fetched
                        // values are returned.
                        FirebaseRemoteConfig.getInstance().activate()
                                .addOnSuccessListener(OnSuccessListener<Boolean> {
                                    // showConnectionError hides the web view, and only this path
                                    // shows it again after a successful fetch.
                                    webViewContent.visibility = View.VISIBLE
                                    updateUiAfterUpdate()
                                })
                    }
                })
    }
}
