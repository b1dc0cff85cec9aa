/*
 * Decides, from a remote-config phase value, what the sunset screens show and where their buttons
 * lead. The single object reads the phase once and each public function switches on it, often
 * together with the login state from UserManager, to pick HTML content, button text, theme, the
 * next activity or an external deep link. Most actions send an analytics event through
 * sendTracking first. Deep-link launches check that some app can resolve the intent and otherwise
 * fall back to a tracker store URL built from a remote base plus a phase-specific query, then to a
 * Play Store web link if starting that throws.
 */
package au.com.dalvovel.android.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import au.com.dalvovel.android.DalvoVelApplication
import au.com.dalvovel.android.R
import au.com.dalvovel.android.ui.activity.LoginActivity
import au.com.dalvovel.android.ui.activity.MainActivity
import au.com.dalvovel.android.ui.activity.SunsetActivity

import com.google.android.gms.analytics.HitBuilders
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Phase values compared with the remote "sunset_app_phase" string; A0 and any unknown value fall
 * into the else branches below.
 */
const val PHASE_A0 = "A0"
const val PHASE_A1 = "A1"
const val PHASE_A2 = "A2"
const val PHASE_A3 = "A3"

/**
 * Manager object to simplify utils functions related to DalvoVel App Sunset
 *
 */
object SunsetManager {

    /**
     * Keys read from Firebase Remote Config with getValue(key).asString().
     */
    private const val REMOTE_SUNSET_APP_PHASE_FEATURE_FLAG = "sunset_app_phase"

    private const val REMOTE_SUNSET_ADJUST_URL = "sunset_adjust_base_url"
    private const val REMOTE_SUNSET_PRIVACY_URL = "sunset_privacy_policy_url"
    private const val REMOTE_SUNSET_FAQ_URL = "sunset_faq_url"

    private const val REMOTE_SUNSET_CONTENT_A1 = "sunset_header_html_a1"
    private const val REMOTE_SUNSET_CONTENT_A2_LOGGED_IN = "sunset_header_html_a2_logged_in"
    private const val REMOTE_SUNSET_CONTENT_A2_LOGGED_OUT = "sunset_header_html_a2_logged_out"
    private const val REMOTE_SUNSET_CONTENT_A3 = "sunset_header_html_a3"

    /**
     * Each phase has its own utm_campaign so the receiving app can tell which modal sent the user;
     * the ERROR link is used only by launchMenulogAppAndTrackingOnError.
     */
    private const val ML_APP_DEEPLINK_URL_A1 = "just-eat-au://home?utm_campaign=a1_modal&utm_medium=dalvovel_sunset&utm_source=dalvovel"
    private const val ML_APP_DEEPLINK_URL_A2 = "just-eat-au://home?utm_campaign=a2_modal&utm_medium=dalvovel_sunset&utm_source=dalvovel"
    private const val ML_APP_DEEPLINK_URL_A3 = "just-eat-au://home?utm_campaign=a3_modal&utm_medium=dalvovel_sunset&utm_source=dalvovel"
    private const val ML_APP_DEEPLINK_URL_ERROR = "just-eat-au://home?utm_campaign=connection_error&utm_medium=dalvovel_sunset&utm_source=dalvovel"

    /**
     * Local URLs paired with remote keys in launchPrivacyUrl and launchFaq.
     */
    private const val PRIVACY_URL = "https://www.orderapp.example/info/privacy.html"
    private const val FAQ_URL = "https://www.partnerapp.example/info/closure-help"

    private const val ADJUST_DEFAULT_BASE_URL = "https://app.adjust.com/ADJUST_TRACKER_TOKEN"

    /**
     * Suffixes are concatenated straight onto the tracker base URL, so the base must not already
     * contain a query string; for example base + ADJUST_URL_A2 yields base +
     * "?adgroup=dalvovel_sunset_a2_modal_newML".
     */
    private const val ADJUST_URL_A1 = "?adgroup=dalvovel_sunset_a1_modal_newML"
    private const val ADJUST_URL_A2 = "?adgroup=dalvovel_sunset_a2_modal_newML"
    private const val ADJUST_URL_A3 = "?adgroup=dalvovel_sunset_a3_modal_newML"
    private const val ADJUST_URL_ERROR = "?adgroup=connection_error"

    /**
     * Initialized once when the object is first touched, so the phase stays fixed for the rest of
     * the process even if remote config is fetched and activated later; values must be activated
     * before any SunsetManager member is first used.
     */
    val sunsetAppPhase: String = FirebaseRemoteConfig.getInstance().getValue(REMOTE_SUNSET_APP_PHASE_FEATURE_FLAG).asString() ?: PHASE_A0

    /**
     * open Menulog App in response to Menulog CTA button.
     * or open it's store link in Play Store.
     */
    fun launchMenulogAppAndTracking(context: Context) {
        val deepLinkUri: Uri
        // A1 and A2 vary the event label by login state, A3 sends one label, and any other phase
        // neither tracks nor launches anything.
        when (sunsetAppPhase) {
            PHASE_A1 -> {

                val userManager = UserManager.get(context)
                if (userManager.isUserLoggedIn)
                    sendTracking(context, "Sunset", "A1Modal", "MenulogCTALoggedInUser")
                else
                    sendTracking(context, "Sunset", "A1Modal", "MenulogCTA")
                deepLinkUri = Uri.parse(ML_APP_DEEPLINK_URL_A1)

                val intent = Intent(Intent.ACTION_VIEW, deepLinkUri)
                // resolveActivity is null when no installed app handles the custom scheme; falling
                // back to the store avoids an ActivityNotFoundException from startActivity.
                if (intent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(intent)
                } else {
                    launchMenulogPlayStore(context)
                }

            }
            PHASE_A2 -> {
                val userManager = UserManager.get(context)
                if (userManager.isUserLoggedIn)
                    sendTracking(context, "Sunset", "A2Modal", "MenulogCTALoggedInUser")
                else
                    sendTracking(context, "Sunset", "A2Modal", "MenulogCTA")
                deepLinkUri = Uri.parse(ML_APP_DEEPLINK_URL_A2)

                val intent = Intent(Intent.ACTION_VIEW, deepLinkUri)
                if (intent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(intent)
                } else {
                    launchMenulogPlayStore(context)
                }
            }
            PHASE_A3 -> {
                sendTracking(context, "Sunset", "A3Modal", "MenulogCTA")
                deepLinkUri = Uri.parse(ML_APP_DEEPLINK_URL_A3)

                val intent = Intent(Intent.ACTION_VIEW, deepLinkUri)
                if (intent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(intent)
                } else {
                    launchMenulogPlayStore(context)
                }
            }
            else -> {
            }
        }
    }

    /**
     * If user is signed in:
     *  phase A2
     *      sign the user out, don't show sign in screen, and track differently
     *  other phases
     *      remain in app and track action
     *
     * If user is signed out:
     * - take user back to the sign in page
     *
     */
    fun launchCtaIntentAndTracker(activity: Activity, isModal: Boolean = false) {

        // The activity serves both as the Context for intents and as the target of finish and
        // startActivityForResult.
        val context: Context = activity

        val userManager = UserManager.get(context)
        if (userManager.isUserLoggedIn) {
            // Signed in: A2 signs the user out and stays on the current screen; every other phase
            // sends the A1 "remain" event, starts MainActivity unless shown as a modal, then
            // finishes. With isModal the finish reveals the activity underneath, such as the
            // MainActivity stacked below SunsetActivity by launchRelevantActivity.
            when (sunsetAppPhase) {
                PHASE_A2 -> {
                    sendTracking(context, "Sunset", "A2Modal", "logout")
                    signOutUser(context)
                }
                else -> {
                    sendTracking(context, "Sunset", "A1Modal", "DalvoVelRemain")
                    if (!isModal) context.startActivity(Intent(context, MainActivity::class.java))
                    activity.finish()
                }

            }
        } else {
            //not logged in
            when (sunsetAppPhase) {
                // Signed out, only A1 and A2 open LoginActivity, with request code 1001 that the
                // caller's onActivityResult must match; other phases do nothing.
                PHASE_A2 -> {
                    sendTracking(context, "Sunset", "A2Modal", "DalvoVelSignIn")
                    activity.startActivityForResult(Intent(context, LoginActivity::class.java), 1001)

                }
                PHASE_A1 -> {
                    sendTracking(context, "Sunset", "A1Modal", "DalvoVelSignIn")
                    activity.startActivityForResult(Intent(context, LoginActivity::class.java), 1001)
                }
            }
        }

    }

    /**
     * Sends no event; passing isError makes the store fallback use the connection_error suffix
     * instead of the phase suffix.
     */
    fun launchMenulogAppAndTrackingOnError(context: Context) {
        val deepLinkUri = Uri.parse(ML_APP_DEEPLINK_URL_ERROR)
        val intent = Intent(Intent.ACTION_VIEW, deepLinkUri)
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        } else {
            launchMenulogPlayStore(context, true)
        }
    }

    /**
     * In A2 the logged-in HTML is chosen only when the user is signed in and a voucher is
     * available, so a signed-in user without a voucher sees the logged-out content; A1, A0 and
     * unknown phases all get the A1 content.
     */
    fun getHtmlContent(context: Context, isVoucherAvailable: Boolean = false): String {
        when (sunsetAppPhase) {
            PHASE_A2 -> {
                val userManager = UserManager.get(context)
                return if (userManager.isUserLoggedIn && isVoucherAvailable)
                    FirebaseRemoteConfig.getInstance().getValue(REMOTE_SUNSET_CONTENT_A2_LOGGED_IN).asString()
                else
                    FirebaseRemoteConfig.getInstance().getValue(REMOTE_SUNSET_CONTENT_A2_LOGGED_OUT).asString()
            }
            PHASE_A3 -> return FirebaseRemoteConfig.getInstance().getValue(REMOTE_SUNSET_CONTENT_A3).asString()
            PHASE_A1 -> return FirebaseRemoteConfig.getInstance().getValue(REMOTE_SUNSET_CONTENT_A1).asString()
            else -> return FirebaseRemoteConfig.getInstance().getValue(REMOTE_SUNSET_CONTENT_A1).asString()
        }

    }

    /**
     * Signed-out users get the sign-in text in every phase; signed-in users get logout text only
     * in A2, matching the sign-out branch of launchCtaIntentAndTracker.
     */
    fun getCtaText(context: Context): String {
        val userManager = UserManager.get(context)
        return if (userManager.isUserLoggedIn) when (sunsetAppPhase) {
            PHASE_A2 -> context.getString(R.string.logout)
            else -> context.getString(R.string.stay_on_dalvovel)
        } else {
            context.getString(R.string.signin_to_dalvovel)
        }
    }

    /**
     * The toast and clearing happen only while logged in, so a second call does nothing visible.
     */
    fun signOutUser(context: Context) {
        val userManager = UserManager.get(context)
        if (userManager.isUserLoggedIn) {
            Toast.makeText(context, R.string.signout_message, Toast.LENGTH_SHORT).show()
            userManager.clearSavedUser()
        }
    }

    /**
     * finish only marks the caller for closing, so the startActivity calls after it still run. For
     * A1 signed in, startActivities puts MainActivity beneath SunsetActivity, so leaving the
     * dialog-themed sunset screen lands on the main screen.
     */
    fun launchRelevantActivity(activity: AppCompatActivity) {
        val context: Context = activity
        activity.finish()
        when (sunsetAppPhase) {
            PHASE_A2, PHASE_A3 -> activity.startActivity(Intent(context, SunsetActivity::class.java))
            PHASE_A1 -> {
                val userManager = UserManager.get(context)
                if (userManager.isUserLoggedIn) {
                    val subsequentIntent = Intent(context, SunsetActivity::class.java)
                    activity.startActivities(arrayOf(Intent(context, MainActivity::class.java), subsequentIntent))
                } else {
                    activity.startActivity(Intent(context, SunsetActivity::class.java))
                }
            }
            else -> activity.startActivity(Intent(context, MainActivity::class.java))
        }
    }

    /**
     * Builds one analytics event from category, action and label and hands it to the application's
     * default tracker.
     */
    private fun sendTracking(context: Context, category: String, action: String, label: String) {
        // Throws ClassCastException unless the application class is DalvoVelApplication.
        val application = context.applicationContext as DalvoVelApplication
        val defaultTracker = application.defaultTracker

        val event = HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build()
        defaultTracker.send(event)

    }

    /**
     * The dialog style is returned only for A1 with a signed-in user, the same case where
     * launchRelevantActivity stacks SunsetActivity over MainActivity.
     */
    fun getTheme(context: Context): Int {
        return when (sunsetAppPhase) {
            PHASE_A1 -> {
                val userManager = UserManager.get(context)
                if (userManager.isUserLoggedIn)
                    R.style.AppTheme_Sunset_Dialog
                else
                    R.style.AppTheme_Sunset
            }
            else -> R.style.AppTheme_Sunset
        }
    }

    /**
     * The remote privacy URL takes precedence over PRIVACY_URL and is opened with a plain
     * ACTION_VIEW intent.
     */
    fun launchPrivacyUrl(context: Context) {
        val url = FirebaseRemoteConfig.getInstance().getValue(REMOTE_SUNSET_PRIVACY_URL).asString() ?: PRIVACY_URL
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun launchMenulogPlayStore(context: Context, isError: Boolean = false) {
        var baseUrl = FirebaseRemoteConfig.getInstance().getValue(REMOTE_SUNSET_ADJUST_URL).asString() ?: ADJUST_DEFAULT_BASE_URL
        // A1 suffix is the starting value, so A0 and unknown phases also use it.
        var adjustDeeplinkUrl = ADJUST_URL_A1
        when (sunsetAppPhase) {
            PHASE_A1 -> adjustDeeplinkUrl = ADJUST_URL_A1
            PHASE_A2 -> adjustDeeplinkUrl = ADJUST_URL_A2
            PHASE_A3 -> adjustDeeplinkUrl = ADJUST_URL_A3
        }
        // An error overrides the phase, e.g. base + "?adgroup=connection_error" instead of
        // "?adgroup=dalvovel_sunset_a2_modal_newML".
        if (isError) adjustDeeplinkUrl = ADJUST_URL_ERROR

        val menulogPackageName = context.getString(R.string.menulog_package_name)
        // Any exception from starting the tracker URL, for example no handler for it, switches to
        // the Play Store details page for the package name read from resources.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(baseUrl + adjustDeeplinkUrl)))
        } catch (e: Exception) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + menulogPackageName)))
        }
    }

    /**
     * The remote FAQ URL takes precedence over FAQ_URL, opened the same way as the privacy page.
     */
    fun launchFaq(context: Context) {
        val url = FirebaseRemoteConfig.getInstance().getValue(REMOTE_SUNSET_FAQ_URL).asString() ?: FAQ_URL
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Voucher display depends only on login state; the isVoucherAvailable flag of getHtmlContent
     * is supplied separately by the caller.
     */
    fun isVoucherEnabledForDisplay(context: Context): Boolean {
        val userManager = UserManager.get(context)
        return userManager.isUserLoggedIn
    }

    /**
     * Both voucher events use the A2Modal action whatever the current phase is.
     */
    fun trackVoucherCodeShown(context: Context) {
        sendTracking(context, "Sunset", "A2Modal", "VoucherShown")
    }

    fun trackVoucherCodeCopied(context: Context) {
        sendTracking(context, "Sunset", "A2Modal", "VoucherCopied")
    }
}
