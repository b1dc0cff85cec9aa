/*
 * Exercises sign-in, sign-up, social sign-in and sign-out against the API replacement, and checks
 * how the home screen follows the session. The home ViewPager holds one page when signed out and
 * three when signed in. The toolbar shows either the sign-in item or the profile item, and small
 * helpers read these states. Steps that depend on a server answer poll with waitFor before
 * asserting, and settle is called before the home screen is read. The last test makes the server
 * forget the session to show that a 403 signs the user out locally.
 */
package au.com.dalvovel.android.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import au.com.dalvovel.android.AppTestCase;
import au.com.dalvovel.android.R;
import au.com.dalvovel.android.network.DalvoVelApiClient;
import au.com.dalvovel.android.ui.fragment.UserOrdersFragment;
import au.com.dalvovel.android.util.UserManager;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountsTest extends AppTestCase {

    /**
     * Counts the home pager's pages through its adapter. The tests use this count as the session
     * check: 1 signed out, 3 signed in.
     */
    private static int pages(MainActivity main) {
        return ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount();
    }

    /**
     * Returns the first orders fragment among the home pages, or null when none is attached.
     */
    private static UserOrdersFragment ordersPage(MainActivity main) {
        for (android.support.v4.app.Fragment page : homePages(main).getFragments()) {
            if (page instanceof UserOrdersFragment) {
                return (UserOrdersFragment) page;
            }
        }
        return null;
    }

    /**
     * The menu is invalidated and the main looper idled before the item's visibility is read.
     * Without this, the toolbar could still show the items from the previous session.
     */
    private static boolean menuShows(MainActivity main, int itemId) {
        main.invalidateOptionsMenu();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return ((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(itemId).isVisible();
    }

    /**
     * Returns right after the click, leaving the sign-in in progress; callers wait for its outcome
     * themselves.
     */
    private LoginActivity fillSignIn(String email, String password) {
        LoginActivity login = start(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.email_field)).setText(email);
        ((EditText) login.findViewById(R.id.password_field)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }

    @Test
    public void signingInFromTheHomeMenuChangesTheHomeScreen() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        assertEquals(1, pages(main));
        assertTrue(menuShows(main, R.id.menu_item_sign_in));
        shadowOf(main).clickMenuItem(R.id.menu_item_sign_in);
        // Only checks that the menu item started LoginActivity; the test then builds its own
        // instance instead of using the started intent.
        nextStarted(LoginActivity.class);

        LoginActivity login = fillSignIn(SEEDED_EMAIL, SEEDED_PASSWORD);
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("Dana", UserManager.get(app).getUser().getFirstName());
        settle();
        // The same MainActivity instance, not a recreated one, grows to three pages and shows its
        // tabs.
        assertEquals(3, pages(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.sliding_tabs).getVisibility());
        assertTrue(menuShows(main, R.id.menu_item_profile));
        assertFalse(menuShows(main, R.id.menu_item_sign_in));
    }

    @Test
    public void aWrongPasswordOffersTheResetWhichUsesTheTypedEmail() throws Exception {
        LoginActivity login = fillSignIn("someone@dalvovel.example", "wrong");
        // The error text is the server's own and appears in a dialog. Pressing its positive button
        // leads to the reset dialog.
        waitFor(() -> dialogTexts().contains("Invalid username/password combination."));
        assertFalse(UserManager.get(app).isUserLoggedIn());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Pending fragment transactions run here so the dialog opened by the button press exists
        // before latestDialog reads it.
        login.getSupportFragmentManager().executePendingTransactions();

        android.app.AlertDialog reset = (android.app.AlertDialog) latestDialog();
        EditText email = (EditText) reset.findViewById(R.id.email_field);
        // The reset form is prefilled with the email typed at sign-in, even though that sign-in
        // failed.
        assertEquals("someone@dalvovel.example", email.getText().toString());
        email.setText(SEEDED_EMAIL);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialogTexts().contains(app.getString(R.string.reset_password_success_title)));
    }

    private RegisterActivity fillRegister(String first, String mobile, String email, String password, String confirmation) throws Exception {
        // The register screen shows a disclaimer the client holds, so the test waits until it is
        // loaded before building the activity.
        waitFor(() -> DalvoVelApiClient.get(app).getSIGNUP_DISCLAIMER() != null);
        RegisterActivity register = start(RegisterActivity.class, null);
        ((EditText) register.findViewById(R.id.first_name_field)).setText(first);
        ((EditText) register.findViewById(R.id.last_name_field)).setText("Smith");
        ((EditText) register.findViewById(R.id.mobile_field)).setText(mobile);
        ((EditText) register.findViewById(R.id.email_field)).setText(email);
        ((EditText) register.findViewById(R.id.password_field)).setText(password);
        ((EditText) register.findViewById(R.id.password_confirmation_field)).setText(confirmation);
        register.findViewById(R.id.register_button).performClick();
        return register;
    }

    @Test
    public void registeringCreatesTheAccountAndShowsTheServersDisclaimer() throws Exception {
        RegisterActivity register = fillRegister("Sam", "0498765432", "sam@dalvovel.example", "secret1", "secret1");
        // The field shows the ten digits grouped 4-3-3, while the stored user keeps the bare
        // digits.
        assertEquals("0498 765 432", ((EditText) register.findViewById(R.id.mobile_field)).getText().toString());
        // The expected disclaimer is fetched again from the server and rendered with
        // Html.fromHtml, then compared as plain text.
        assertEquals(Html.fromHtml(fetch("api/texts/").getJSONObject("data").getString("SIGNUP_DISCLAIMER")).toString(),
                ((TextView) register.findViewById(R.id.register_disclaimer)).getText().toString());
        waitFor(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals("sam@dalvovel.example", UserManager.get(app).getUser().getEmail());
        assertEquals("0498765432", UserManager.get(app).getUser().getMobile());
    }

    @Test
    public void theSignUpFormChecksItsFieldsAndAnExistingEmailShowsTheServersError() throws Exception {
        fillRegister("Sam", "12345", "sam@dalvovel.example", "secret1", "secret1");
        // Each case breaks exactly one field, so the latest toast names that field's error. The
        // cases are a five-digit mobile, an empty first name, an email with no domain, a
        // five-letter password, and a mismatched confirmation.
        assertEquals(app.getString(R.string.error_mobile_invalid), ShadowToast.getTextOfLatestToast());
        fillRegister("", "0498765432", "sam@dalvovel.example", "secret1", "secret1");
        assertEquals(app.getString(R.string.error_first_name_required), ShadowToast.getTextOfLatestToast());
        fillRegister("Sam", "0498765432", "sam@", "secret1", "secret1");
        assertEquals(app.getString(R.string.error_must_be_email), ShadowToast.getTextOfLatestToast());
        fillRegister("Sam", "0498765432", "sam@dalvovel.example", "short", "short");
        assertEquals(app.getString(R.string.error_password_length), ShadowToast.getTextOfLatestToast());
        fillRegister("Sam", "0498765432", "sam@dalvovel.example", "secret1", "secret2");
        assertEquals(app.getString(R.string.error_password_confirmation_match), ShadowToast.getTextOfLatestToast());

        // Here every field is valid but the email already belongs to an account. The server's
        // message goes to a dialog and to the log tag read below, and the screen stays open with
        // its button enabled for another try.
        RegisterActivity taken = fillRegister("Sam", "0498765432", SEEDED_EMAIL, "secret1", "secret1");
        waitFor(() -> dialogTexts().contains("An account with this email already exists."));
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("Answers");
        // The last event under that tag records failure, the email method and the server's
        // message.
        assertEquals("SignUpEvent{success=false, method=Email, error=An account with this email already exists.}", events.get(events.size() - 1).msg);
        assertFalse(taken.isFinishing());
        assertTrue(taken.findViewById(R.id.register_button).isEnabled());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aFacebookSignInReachesTheServerThroughTheRegisteredCallback() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        // Reached by reflection so the test can call the login callback the activity registered,
        // without a real SDK sign-in.
        CallbackManager callbackManager = (CallbackManager) field(login, "callbackManager");
        Field callbacksField = callbackManager.getClass().getDeclaredField("callbacks");
        callbacksField.setAccessible(true);
        // Takes the first entry in the manager's private callback map, so the activity is expected
        // to have registered only one.
        Object loginCallback = ((Map<Integer, Object>) callbacksField.get(callbackManager)).values().iterator().next();
        FacebookCallback<LoginResult> facebookCallback = null;
        // Scans the wrapper's fields for the FacebookCallback it holds; if several fields matched,
        // the last one would be used.
        for (Field f : loginCallback.getClass().getDeclaredFields()) {
            f.setAccessible(true);
            if (f.get(loginCallback) instanceof FacebookCallback) {
                facebookCallback = (FacebookCallback<LoginResult>) f.get(loginCallback);
            }
        }
        // The token carries the app's configured id and the email permission, which the login
        // result also grants.
        AccessToken token = new AccessToken("facebook-token", app.getString(R.string.facebook_app_id), "10000000001",
                Collections.singleton("email"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        facebookCallback.onSuccess(new LoginResult(token, Collections.singleton("email"), Collections.<String>emptySet()));
        waitFor(login::isFinishing);
        // The seeded account's email proves the server resolved this social sign-in to that
        // account.
        assertEquals(SEEDED_EMAIL, UserManager.get(app).getUser().getEmail());
    }

    @Test
    public void signingOutFromTheMenuAndA403BothReturnTheHomeScreenToOneTab() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class, null);
        assertEquals(3, pages(main));
        // Keeps the signed-in orders page so that, after signing in again, the test can show a new
        // page was made.
        Object orders = ordersPage(main);
        shadowOf(main).clickMenuItem(R.id.menu_item_sign_out);
        settle();
        assertFalse(UserManager.get(app).isUserLoggedIn());
        assertEquals(1, pages(main));
        // Signed out, the pager drops to one page and the tabs are hidden, not just emptied.
        assertEquals(View.GONE, main.findViewById(R.id.sliding_tabs).getVisibility());

        signIn();
        settle();
        assertEquals(3, pages(main));
        // The new session gets its own pages.
        assertTrue(ordersPage(main) != null && ordersPage(main) != orders);
        // The server no longer knows the session: any signed-in request answers 403.
        server.reset();
        // A one-element array lets the lambda set the flag, and waitFor polls it until the error
        // callback runs.
        final boolean[] failed = new boolean[1];
        // With a null success callback, only the error path matters. That path must sign the user
        // out and shrink the home screen to one page.
        DalvoVelApiClient.get(app).getUser(app, null, error -> failed[0] = true);
        waitFor(() -> failed[0]);
        settle();
        assertFalse(UserManager.get(app).isUserLoggedIn());
        assertEquals(1, pages(main));
    }
}
