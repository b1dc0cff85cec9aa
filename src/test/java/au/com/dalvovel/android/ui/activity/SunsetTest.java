/*
 * Checks the sunset flow: which screen LauncherActivity opens and which theme SunsetManager picks
 * for each remote phase, and what SunsetActivity shows for each phase, sign-in state and voucher.
 * It also covers recovery from a failed Remote Config fetch, along with the referral prompt, the
 * awareness banner, the content block and the help centre. remoteConfig writes the values into a
 * temporary JSON file named by a system property, clears the Remote Config singleton and sets the
 * phase, so it has to run before the screen under test starts. Results are read from Robolectric's
 * record of started activities and from the data last loaded into the WebView.
 */
package au.com.dalvovel.android.ui.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import au.com.dalvovel.android.AppTestCase;
import au.com.dalvovel.android.R;
import au.com.dalvovel.android.model.Data;
import au.com.dalvovel.android.model.RestaurantSummary;
import au.com.dalvovel.android.ui.DialogFragment.MenulogReferralDialogFragment;
import au.com.dalvovel.android.ui.DialogFragment.SunsetVoucherDialogFragment;
import au.com.dalvovel.android.ui.fragment.RestaurantFragment;
import au.com.dalvovel.android.util.MigrationExperimentsManager;
import au.com.dalvovel.android.util.SunsetManager;
import au.com.dalvovel.android.util.UserManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SunsetTest extends AppTestCase {

    /** Remote Config's values for this start, as the stand-in reads them. */
    private void remoteConfig(String phase) throws Exception {
        // The file is removed when the JVM exits.
        File values = File.createTempFile("remote-config", ".json");
        values.deleteOnExit();
        // The phase is placed between quotes without escaping, so it has to be a plain token such
        // as A0 to A3.
        Files.write(values.toPath(), ("{\"sunset_app_phase\":\"" + phase + "\","
                + "\"sunset_header_html_a1\":\"<p>A1 news</p>\","
                + "\"sunset_header_html_a2_logged_in\":\"<p>A2 voucher news</p>\","
                + "\"sunset_header_html_a2_logged_out\":\"<p>A2 news</p>\","
                + "\"sunset_header_html_a3\":\"<p>A3 news</p>\","
                + "\"sunset_privacy_policy_url\":\"https://privacy.example/\","
                + "\"sunset_faq_url\":\"https://faq.example/\","
                + "\"sunset_adjust_base_url\":\"https://adjust.example/tracker\"}").getBytes("UTF-8"));
        // This is a process-wide property, so it stays in force for later tests until one of them
        // sets it again.
        System.setProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY, values.getPath());
        // A new start: these are the values active from the last run.
        setStatic(FirebaseRemoteConfig.class, "instance", null);
        // Clearing the static instance makes the next getInstance read the file again.
        setSunsetPhase(phase);
    }

    private Intent launch() {
        // Returns the next queued started intent, so an intent left over from an earlier start
        // would be returned before this one.
        start(LauncherActivity.class, null);
        return shadowOf(app).getNextStartedActivity();
    }

    private SunsetActivity sunset() throws Exception {
        SunsetActivity sunset = start(SunsetActivity.class, null);
        // Lets the fetch and the WebView load finish before the screen is inspected.
        settle();
        return sunset;
    }

    private static String html(SunsetActivity sunset) {
        // The notice's HTML is loaded as data, so the raw HTML string is compared.
        return shadowOf((WebView) sunset.findViewById(R.id.webViewContent)).getLastLoadData().data;
    }

    @Test
    public void eachPhaseRoutesTheLauncherAndPicksItsTheme() throws Exception {
        remoteConfig("A0");
        // A0 sends the launcher straight to MainActivity. A1 sends a signed-out user to
        // SunsetActivity with the full-screen theme.
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());

        remoteConfig("A1");
        assertEquals(SunsetActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals(R.style.AppTheme_Sunset, SunsetManager.INSTANCE.getTheme(app));
        signIn();
        start(LauncherActivity.class, null);
        // Signed in, the A1 notice sits over the home screen as a dialog.
        assertEquals(SunsetActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(R.style.AppTheme_Sunset_Dialog, SunsetManager.INSTANCE.getTheme(app));

        // The user is still signed in for A2 and A3, and both phases still route to SunsetActivity
        // with the full-screen theme.
        for (String phase : new String[]{"A2", "A3"}) {
            remoteConfig(phase);
            assertEquals(SunsetActivity.class.getName(), launch().getComponent().getClassName());
            assertEquals(R.style.AppTheme_Sunset, SunsetManager.INSTANCE.getTheme(app));
        }
    }

    @Test
    public void theA1NoticeShowsTheRemoteHtmlAndItsLinks() throws Exception {
        remoteConfig("A1");
        SunsetActivity sunset = sunset();
        assertEquals("<p>A1 news</p>", html(sunset));

        // Menulog's app is not installed here: its store link opens.
        sunset.findViewById(R.id.btnGoToMenulog).performClick();
        // The store link is the configured tracker base with an adgroup parameter that names the
        // phase and where the link was tapped.
        assertEquals("https://adjust.example/tracker?adgroup=dalvovel_sunset_a1_modal_newML",
                shadowOf(app).getNextStartedActivity().getDataString());

        // Signed out, the call to action signs in.
        assertEquals(app.getString(R.string.signin_to_dalvovel), ((TextView) sunset.findViewById(R.id.txtCtaLink)).getText().toString());
        sunset.findViewById(R.id.layoutCtaLink).performClick();
        // Sign-in is started for a result from the sunset activity, so it is recorded on that
        // activity rather than on the app.
        assertEquals(LoginActivity.class.getName(), shadowOf(sunset).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void theA2NoticeShowsAndCopiesTheVoucherOfASignedInUser() throws Exception {
        signIn();
        remoteConfig("A2");
        SunsetActivity sunset = sunset();
        // The voucher is loaded for the signed-in user after the screen opens, so the test waits
        // for its panel to show.
        waitFor(() -> sunset.findViewById(R.id.layoutVoucher).getVisibility() == View.VISIBLE);
        assertEquals("MENULOG-DANA-10", ((TextView) sunset.findViewById(R.id.txtVoucherCode)).getText().toString());
        assertEquals("$10 off", ((TextView) sunset.findViewById(R.id.txtVoucherAmount)).getText().toString());
        assertEquals("<p>A2 voucher news</p>", html(sunset));

        sunset.findViewById(R.id.btnCopyVoucher).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying puts the code into the clipboard as the first item of the primary clip.
        assertEquals("MENULOG-DANA-10", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        sunset.findViewById(R.id.txtPrivacy).performClick();
        assertEquals("https://privacy.example/", shadowOf(app).getNextStartedActivity().getDataString());
        sunset.findViewById(R.id.txtFaq).performClick();
        assertEquals("https://faq.example/", shadowOf(app).getNextStartedActivity().getDataString());

        // The voucher dialog shows a voucher's data with its copy button.
        Data data = new Data("CODE-2", "$5 off", "Body", "Terms");
        // Of this voucher's fields, only the code is checked in the dialog.
        SunsetVoucherDialogFragment.Companion.newInstance(data).show(sunset.getSupportFragmentManager(), null);
        sunset.getSupportFragmentManager().executePendingTransactions();
        assertTrue(dialogTexts().contains("CODE-2"));
    }

    @Test
    public void withoutAVoucherTheA2PanelStaysHidden() throws Exception {
        remoteConfig("A2");
        SunsetActivity sunset = sunset();
        // When no user is signed in, the panel stays gone and the signed-out HTML is shown.
        assertEquals(View.GONE, sunset.findViewById(R.id.layoutVoucher).getVisibility());
        assertEquals("<p>A2 news</p>", html(sunset));

        // The voucher dialog given no voucher leaves its fields empty.
        SunsetVoucherDialogFragment.Companion.newInstance(null).show(sunset.getSupportFragmentManager(), null);
        sunset.getSupportFragmentManager().executePendingTransactions();
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void theA3NoticeSignsTheUserOut() throws Exception {
        signIn();
        remoteConfig("A3");
        SunsetActivity sunset = sunset();
        // Opening A3 signs the user out, hides the call to action and shows the terms panel.
        assertFalse(UserManager.get(app).isUserLoggedIn());
        assertEquals("<p>A3 news</p>", html(sunset));
        assertEquals(View.GONE, sunset.findViewById(R.id.layoutCtaLink).getVisibility());
        assertEquals(View.VISIBLE, sunset.findViewById(R.id.layoutTnc).getVisibility());
    }

    @Test
    public void aFailedFetchShowsTheErrorPanelWithRetry() throws Exception {
        remoteConfig("A2");
        // The instance is created while the good file is set. Pointing the property at a missing
        // path then makes the screen's fetch fail.
        FirebaseRemoteConfig.getInstance();
        String values = System.getProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY);
        // Remote Config can't be reached this time.
        System.setProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY, values + ".missing");
        SunsetActivity sunset = sunset();
        assertEquals(View.VISIBLE, sunset.findViewById(R.id.layoutError).getVisibility());
        // While the error panel shows, the main button's label changes to the continue text.
        assertEquals(app.getString(R.string.continue_on_menulog), ((TextView) sunset.findViewById(R.id.btnGoToMenulog)).getText().toString());

        System.setProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY, values);
        // With the good file restored, retry fetches again, hides the error panel and shows the
        // content.
        sunset.findViewById(R.id.retry_button).performClick();
        settle();
        assertEquals(View.GONE, sunset.findViewById(R.id.layoutError).getVisibility());
        assertEquals(View.VISIBLE, sunset.findViewById(R.id.webViewContent).getVisibility());
    }

    @Test
    public void theReferralPromptGreetsTheTreatmentGroupAndOpensMenulog() throws Exception {
        // Storing Treatment in the experiment group's preference makes MainActivity add the
        // referral dialog.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("referral_menulog_experiment_group", "Treatment").commit();
        MainActivity main = start(MainActivity.class, null);
        main.getSupportFragmentManager().executePendingTransactions();
        MenulogReferralDialogFragment referral = null;
        for (android.support.v4.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Keeps the last fragment of the referral type among those added.
            referral = fragment instanceof MenulogReferralDialogFragment ? (MenulogReferralDialogFragment) fragment : referral;
        }
        assertNotNull(referral);
        assertEquals(app.getString(R.string.stay_on_dalvovel), referral.getArguments().getString("dismissButtonTitle"));
        referral.getView().findViewById(R.id.menulog_referral_accept_button).performClick();
        // Accepting opens the tracking link for the other app.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://app.adjust.com/"));
    }

    @Test
    public void theAwarenessBannerShowsUntilDismissedAndTheContentBlockJoinsTheList() throws Exception {
        // Both experiments are set to Treatment, and suburb 1 is selected so that the home lists
        // can load.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("awareness_notification", "Treatment")
                .putString("content_block_experiment_group", "Treatment").commit();
        au.com.dalvovel.android.util.SuburbManager.get(app).notifySuburbSelected(
                au.com.dalvovel.android.util.SuburbManager.get(app).getSuburbById(1));
        MainActivity main = start(MainActivity.class, null);
        RestaurantsListHolder lists = new RestaurantsListHolder(main);
        waitFor(lists::loaded);
        // The content block arrives as a row of the delivery list, named like a restaurant.
        assertTrue(lists.rows().contains("content block list item"));

        loadRestaurant(1, RestaurantSummary.OrderType.DELIVERY);
        Intent intent = new Intent(app, RestaurantActivity.class).putExtra("au.com.dalvovel.android.RESTAURANT_ID", 1)
                .putExtra("au.com.dalvovel.android.ORDER_TYPE", 0);
        RestaurantActivity restaurant = start(RestaurantActivity.class, intent);
        // The banner shows on the restaurant screen until its dismiss control is tapped.
        assertEquals(View.VISIBLE, restaurant.findViewById(R.id.awareness_notification).getVisibility());
        restaurant.findViewById(R.id.awareness_notification_dismiss).performClick();
        assertEquals(View.GONE, restaurant.findViewById(R.id.awareness_notification).getVisibility());

        // Dismissed for good: a later start does not bring it back.
        start(MainActivity.class, null);
        // The dismissal is stored, so after a new start of MainActivity the banner is no longer
        // due.
        assertFalse(MigrationExperimentsManager.shouldPresentAwarenessNotification(app));
    }

    /** The delivery list of the home screen, read through its adapter. */
    private static class RestaurantsListHolder {
        /**
         * Reads the home screen's delivery list each time through its fragment, so each call sees
         * the current loaded view.
         */
        private final MainActivity main;

        RestaurantsListHolder(MainActivity main) {
            this.main = main;
        }

        private android.widget.ListView list() {
            au.com.dalvovel.android.ui.fragment.NetworkFragment fragment = (au.com.dalvovel.android.ui.fragment.NetworkFragment)
                    homePages(main).findFragmentById(R.id.delivery_restaurants_container);
            // The view is null until the fragment has loaded, which is what loaded checks.
            return (android.widget.ListView) fragment.getLoadedView();
        }

        boolean loaded() {
            return list() != null;
        }

        java.util.List<String> rows() {
            java.util.List<String> rows = new java.util.ArrayList<>();
            for (int i = 0; i < list().getAdapter().getCount(); i++) {
                // Each row is cast to RestaurantSummary, so the content block row has to be one as
                // well.
                rows.add(((RestaurantSummary) list().getAdapter().getItem(i)).getName());
            }
            return rows;
        }
    }

    @Test
    public void theHelpCentreOpensFromTheMenuAndLeadsBackHome() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.menu_item_help);
        // The help menu item fires an intent, and that same intent starts HelpCentreActivity.
        HelpCentreActivity help = start(HelpCentreActivity.class, nextStarted(HelpCentreActivity.class));
        assertEquals("https://help.helpdesk.example", shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
        // NavUtils reads the parent activity declared for HelpCentreActivity, which must be
        // MainActivity.
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityName(help));
    }
}
