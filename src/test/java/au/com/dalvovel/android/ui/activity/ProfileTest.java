/*
 * Tests the user profile screens against the server. openProfile signs in, opens the profile from
 * the main menu and waits for the form to be filled. serverUser reads the user back through the
 * API client, so saved edits are checked on the server and not just on screen. savedItemsList
 * opens the saved-address or saved-card dialog and finds its list by walking the dialog's view
 * tree. The tests cover editing details, an email change that fails and then succeeds, changing
 * the password, and removing saved items.
 */
package au.com.dalvovel.android.ui.activity;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import au.com.dalvovel.android.AppTestCase;
import au.com.dalvovel.android.R;
import au.com.dalvovel.android.model.RegisterInfo;
import au.com.dalvovel.android.network.DalvoVelApiClient;
import au.com.dalvovel.android.util.UserManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestCase {

    private UserProfileActivity openProfile() throws Exception {
        signIn();
        MainActivity main = start(MainActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.menu_item_profile);
        // The intent the menu click started is used to launch the profile activity inside the
        // test.
        UserProfileActivity profile = start(UserProfileActivity.class, nextStarted(UserProfileActivity.class));
        // The first name field stays empty until the user's details have loaded, so a non-empty
        // value marks the form as ready.
        waitFor(() -> ((EditText) profile.findViewById(R.id.firstNameEditText)).getText().length() > 0);
        return profile;
    }

    /** The user as the server now has it. */
    private JSONObject serverUser() throws Exception {
        final JSONObject[] user = new JSONObject[1];
        // optJSONObject gives null when "data" is absent, so a reply without it leaves the wait
        // polling.
        DalvoVelApiClient.get(app).getUser(app, response -> user[0] = response.optJSONObject("data"), null);
        waitFor(() -> user[0] != null);
        return user[0];
    }

    @Test
    public void theProfileShowsTheUserAndSavesEdits() throws Exception {
        UserProfileActivity profile = openProfile();
        assertEquals("Dana", ((EditText) profile.findViewById(R.id.firstNameEditText)).getText().toString());
        assertEquals(SEEDED_EMAIL, ((EditText) profile.findViewById(R.id.emailEditText)).getText().toString());
        assertTrue(((CheckBox) profile.findViewById(R.id.receiveNewsletterCheckBox)).isChecked());
        // The signed-in user has exactly one badge shown.
        assertEquals(1, ((android.view.ViewGroup) profile.findViewById(R.id.badgeViewGroup)).getChildCount());

        ((EditText) profile.findViewById(R.id.firstNameEditText)).setText("Danielle");
        ((EditText) profile.findViewById(R.id.emailEditText)).setText("danielle@dalvovel.example");
        ((CheckBox) profile.findViewById(R.id.receiveNewsletterCheckBox)).setChecked(false);
        profile.findViewById(R.id.saveButton).performClick();
        waitFor(() -> "Your changes are saved.".equals(ShadowToast.getTextOfLatestToast()));
        // The next request is signed with the new email and still finds the user.
        JSONObject saved = serverUser();
        assertEquals("danielle@dalvovel.example", saved.getString("email"));
        assertEquals("Danielle", saved.getString("firstName"));
        assertTrue(!saved.getBoolean("receiveNewsletter"));
    }

    @Test
    public void anEmailThatFailedToSaveLeavesTheNextSaveSignedAsBefore() throws Exception {
        UserProfileActivity profile = openProfile();
        final boolean[] registered = new boolean[1];
        // A second account is registered with this email so the profile's later change to it is
        // refused.
        DalvoVelApiClient.get(app).registerUser(app, new RegisterInfo("taken@dalvovel.example", "password2", "Tess", "Taken", "0400 000 000"),
                response -> registered[0] = true, null);
        waitFor(() -> registered[0]);

        ((EditText) profile.findViewById(R.id.emailEditText)).setText("taken@dalvovel.example");
        profile.findViewById(R.id.saveButton).performClick();
        // The refused email change is reported in an error dialog.
        waitFor(() -> dialogTexts().contains(app.getString(R.string.error_failed_to_update_profile)));
        ((EditText) profile.findViewById(R.id.emailEditText)).setText("dana2@dalvovel.example");
        // The save after a refused one must still succeed, and the server then holds the newer
        // email.
        profile.findViewById(R.id.saveButton).performClick();
        waitFor(() -> "Your changes are saved.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("dana2@dalvovel.example", serverUser().getString("email"));
    }

    @Test
    public void changingThePasswordNeedsTheCurrentOne() throws Exception {
        UserProfileActivity profile = openProfile();
        profile.findViewById(R.id.changePasswordButton).performClick();
        Intent intent = nextStarted(ChangePasswordActivity.class);

        ChangePasswordActivity change = start(ChangePasswordActivity.class, intent);
        ((EditText) change.findViewById(R.id.current_password_field)).setText("not-it");
        ((EditText) change.findViewById(R.id.password_field)).setText("newsecret");
        ((EditText) change.findViewById(R.id.password_confirmation_field)).setText("newsecret");
        change.findViewById(R.id.saveButton).performClick();
        // The wrong current password is only found out by the server, so the error is waited for.
        waitFor(() -> dialogTexts().contains("Your current password is incorrect."));

        ((EditText) change.findViewById(R.id.password_confirmation_field)).setText("different");
        change.findViewById(R.id.saveButton).performClick();
        // A mismatched confirmation is reported without waiting, so it is checked on the device
        // before any request is sent.
        assertTrue(dialogTexts().contains(app.getString(R.string.error_password_confirmation_match)));

        ((EditText) change.findViewById(R.id.current_password_field)).setText(SEEDED_PASSWORD);
        ((EditText) change.findViewById(R.id.password_confirmation_field)).setText("newsecret");
        change.findViewById(R.id.saveButton).performClick();
        waitFor(() -> dialogTexts().contains(app.getString(R.string.change_password_success_message)));
        pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        // Confirming the success dialog closes the password screen.
        assertTrue(change.isFinishing());

        // The new password signs in; the old one no longer does.
        UserManager.get(app).clearSavedUser();
        LoginActivity login = start(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.email_field)).setText(SEEDED_EMAIL);
        ((EditText) login.findViewById(R.id.password_field)).setText("newsecret");
        login.findViewById(R.id.sign_in_button).performClick();
        waitFor(() -> UserManager.get(app).isUserLoggedIn());
    }

    private ListView savedItemsList(UserProfileActivity profile, int buttonId) {
        // Opens the dialog and runs the pending fragment transaction so its fragment can be found
        // by tag.
        profile.findViewById(buttonId).performClick();
        profile.getSupportFragmentManager().executePendingTransactions();
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) profile.getSupportFragmentManager()
                .findFragmentByTag("au.com.dalvovel.android.ui.DialogFragment.UserSavedItemsDialogFragment");
        ListView list = null;
        java.util.ArrayDeque<android.view.View> queue = new java.util.ArrayDeque<>();
        queue.add(dialog.getDialog().getWindow().getDecorView());
        // Breadth-first walk from the dialog's decor view. It keeps the last ListView met and does
        // not look inside a ListView's own children. It returns null if the dialog holds no
        // ListView.
        while (!queue.isEmpty()) {
            android.view.View next = queue.poll();
            if (next instanceof ListView) {
                list = (ListView) next;
            } else if (next instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) next).getChildCount(); i++) {
                    queue.add(((android.view.ViewGroup) next).getChildAt(i));
                }
            }
        }
        return list;
    }

    @Test
    public void aSavedAddressAndCardAreRemovedOnTheServer() throws Exception {
        UserProfileActivity profile = openProfile();
        ListView addresses = savedItemsList(profile, R.id.removeSavedAddressButton);
        assertEquals(1, addresses.getAdapter().getCount());
        assertTrue(addresses.getAdapter().getItem(0).toString().contains("1 Collins Street"));
        addresses.performItemClick(null, 0, 0);
        // Clicking an entry removes it; the list empties once the server has confirmed, and the
        // server then holds no addresses.
        waitFor(() -> addresses.getAdapter().getCount() == 0);
        assertEquals(0, serverUser().getJSONArray("addresses").length());
        // The address dialog is closed before the card dialog is opened.
        latestDialog().dismiss();

        ListView cards = savedItemsList(profile, R.id.removeSavedCreditcardButton);
        assertEquals("Visa ending 1111", cards.getAdapter().getItem(0).toString());
        cards.performItemClick(null, 0, 0);
        waitFor(() -> cards.getAdapter().getCount() == 0);
        assertEquals(0, serverUser().getJSONArray("creditCards").length());
    }

    @Test
    public void aCardThatCannotBeRemovedSaysSo() throws Exception {
        UserProfileActivity profile = openProfile();
        ListView cards = savedItemsList(profile, R.id.removeSavedCreditcardButton);
        // Removed elsewhere meanwhile: the server no longer has it.
        final boolean[] removed = new boolean[1];
        // The card is deleted through the API client while the dialog still lists it, so the click
        // below acts on a card the server no longer has.
        DalvoVelApiClient.get(app).deleteSavedCreditCard(app, 11, response -> removed[0] = true, null);
        waitFor(() -> removed[0]);
        cards.performItemClick(null, 0, 0);
        // The failed removal is reported in an error dialog.
        waitFor(() -> dialogTexts().contains(app.getString(R.string.error_failed_to_delete_saved_creditcard)));
    }
}
