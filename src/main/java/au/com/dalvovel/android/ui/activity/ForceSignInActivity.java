/*
 * Sign-in screen that must be completed before ordering. It offers Facebook login, email and
 * password login, and a referral button whose action depends on an experiment group. Both login
 * paths hand credentials to UserManager, which reports back through a LoginCompletionListener. On
 * success the activity posts a login-status event, returns RESULT_OK to its caller and finishes.
 * Facebook results reach the registered callback only because onActivityResult forwards them to
 * the callbackManager that onCreate creates.
 */
package au.com.dalvovel.android.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import au.com.dalvovel.android.DalvoVelApplication;
import au.com.dalvovel.android.R;
import au.com.dalvovel.android.event.UserLoginStatusChangedEvent;
import au.com.dalvovel.android.model.UserCredentials;
import au.com.dalvovel.android.ui.DialogFragment.ResetPasswordDialogFragment;
import au.com.dalvovel.android.util.DalvoVelUtils;
import au.com.dalvovel.android.util.MigrationExperimentsManager;
import au.com.dalvovel.android.util.UserManager;

import com.android.volley.VolleyError;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.greenrobot.eventbus.EventBus;

public class ForceSignInActivity extends AppCompatActivity {

    /**
     * Created in onCreate and shared with onActivityResult, which checks it for null before
     * forwarding results to it.
     */
    CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_sign_in);

        // The toolbar is optional in the layout; when it is absent, whatever action bar the theme
        // supplies is configured instead, and the null check below skips configuration when there
        // is none.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Sign in to order from DalvoVel");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // clear any existing user before signing in
        UserManager.get(this).clearSavedUser();

        LoginButton facebookButton = (LoginButton) findViewById(R.id.facebook_button);
        // Only the email read permission is requested from Facebook.
        facebookButton.setReadPermissions("email");
        callbackManager = CallbackManager.Factory.create();
        final Context context = this;

        // The Facebook SDK delivers its outcome here: onSuccess goes on to the server login, while
        // cancel and error only show a short toast and leave the user on this screen.
        facebookButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Indeterminate dialog, shown before the server login starts and dismissed first
                // thing in the completion listener, on success and on failure alike.
                final ProgressDialog dialog =  ProgressDialog.show(context, "Loading",
                        "Please wait", true);

                // The server login is built from the Facebook access token's user id and token
                // string, with the credential flag set to true.
                UserCredentials credentials = new UserCredentials(loginResult.getAccessToken().getUserId(),
                        loginResult.getAccessToken().getToken(),
                        true);
                UserManager.get(context).loginWithFacebookUser(credentials, context, new UserManager.LoginCompletionListener() {
                    @Override
                    public void didFinishLogin(boolean success, VolleyError error) {
                        // Dismissed before finish() or the failure alert, so the progress dialog
                        // never outlives the attempt.
                        dialog.dismiss();
                        if (success) {
                            Answers.getInstance().logLogin(new LoginEvent()
                                    .putSuccess(true)
                                    .putMethod("Facebook"));

                            postLoginEvent();
                            // RESULT_OK tells the activity that started this screen that a user is
                            // now signed in.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            // use the "X-Error-Message" header if the message is empty
                            String msg = error.getMessage();
                            // Fallback for a VolleyError whose message is null or empty: when a
                            // network response exists and carries an X-Error-Message header, that
                            // header's value is shown instead. Otherwise msg may stay null or
                            // empty. Example: an empty message with header value "Account
                            // disabled" shows "Account disabled".
                            if ((msg == null || msg.length() == 0)
                                    && error.networkResponse != null
                                    && error.networkResponse.headers.containsKey("X-Error-Message")) {
                                msg = error.networkResponse.headers.get("X-Error-Message");
                            }

                            // The alert has no title, only the resolved message.
                            DalvoVelUtils.promptAlertDialog(ForceSignInActivity.this, null, msg);

                            // The failure is logged to Answers with method "Facebook" after the
                            // alert is shown.
                            Answers.getInstance().logLogin(new LoginEvent()
                                    .putSuccess(false)
                                    .putMethod("Facebook"));
                        }
                    }
                });

                // This hit is sent once loginWithFacebookUser has been called, so it counts every
                // Facebook token received, whatever the server later answers.
                DalvoVelApplication application = (DalvoVelApplication) ForceSignInActivity.this.getApplicationContext();
                Tracker tracker = application.getDefaultTracker();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Login")
                        .setAction("login")
                        .setLabel("facebook")
                        .build());
            }

            @Override
            public void onCancel() {
                Toast.makeText(context, R.string.facebook_signin_canceled, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(context, R.string.facebook_signin_failed, Toast.LENGTH_SHORT).show();
            }
        });

        final EditText emailField = (EditText) findViewById(R.id.email_field);
        final EditText passwordField = (EditText) findViewById(R.id.password_field);
        Button menulogButton = (Button) findViewById(R.id.referral_menulog_button);
        menulogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final Tracker defaultTracker = ((DalvoVelApplication) getApplicationContext()).getDefaultTracker();
                // The group string picks the action and is compared ignoring case. "treatment2"
                // opens a website and "treatment1" opens a store listing, each with its own
                // tracker label. Any other group makes the tap do nothing.
                String menulogGroup = MigrationExperimentsManager.forceSignInExperimentGroup(ForceSignInActivity.this);
                if(menulogGroup.equalsIgnoreCase("treatment2")) {
                    MigrationExperimentsManager.launchMenulogWebsite(ForceSignInActivity.this);
                    defaultTracker.send(new HitBuilders.EventBuilder().setCategory("Dalvovel transition").setAction("Tap").setLabel("Continue on Menulog - website").build());
                }

                if(menulogGroup.equalsIgnoreCase("treatment1")) {
                    MigrationExperimentsManager.launchMenulogPlayStore(ForceSignInActivity.this);
                    defaultTracker.send(new HitBuilders.EventBuilder().setCategory("Dalvovel transition").setAction("Tap").setLabel("Continue on Menulog - app store").build());
                }
            }
        });

        Button loginButton = (Button) findViewById(R.id.sign_in_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Field text is taken raw with no trimming, so "  " passes the empty check and is
                // judged by isValidEmail alone.
                String email = emailField.getText().toString();
                String pswd = passwordField.getText().toString();
                if (areValidInputs(email, pswd)) {
                    // Final because the reset-password listener below captures it to seed the
                    // identifier.
                    final UserCredentials credentials = new UserCredentials(email, pswd);

                    // Unlike the Facebook path, no progress dialog is shown while this request
                    // runs.
                    UserManager.get(context).loginWithInfo(credentials, context, new UserManager.LoginCompletionListener() {
                        @Override
                        public void didFinishLogin(boolean success, VolleyError error) {
                            if (success) {
                                Answers.getInstance().logLogin(new LoginEvent()
                                        .putSuccess(true)
                                        .putMethod("Email"));

                                postLoginEvent();
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                // The failure dialog picks its message from the HTTP status. 409
                                // says the user already exists. 403 reports a bad combination and
                                // offers a password reset. Any other status, or a failure with no
                                // network response at all, gets the generic message.
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("Sorry!");
                                if (error.networkResponse != null) {
                                    switch (error.networkResponse.statusCode) {
                                        case 409:
                                            builder.setMessage("User already exists.");
                                            builder.setPositiveButton(R.string.ok, null);
                                            break;

                                        case 403:
                                            builder.setMessage("Invalid username/password combination.");
                                            builder.setNegativeButton(R.string.cancel, null);
                                            // Opens ResetPasswordDialogFragment seeded with the
                                            // identifier just typed, which for this path is the
                                            // email address.
                                            builder.setPositiveButton(R.string.button_reset_password, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    ResetPasswordDialogFragment resetPasswordDialogFragment = new ResetPasswordDialogFragment();
                                                    resetPasswordDialogFragment.setArguments(credentials.getIdentifier());
                                                    resetPasswordDialogFragment.show(getSupportFragmentManager(), "");
                                                }
                                            });
                                            break;

                                        default:
                                            builder.setMessage("Unknown error, please contact support@helpdesk.example or try again later.");
                                            builder.setPositiveButton(R.string.ok, null);
                                    }
                                } else {
                                    builder.setMessage("Unknown error, please contact support@helpdesk.example or try again later.");
                                    builder.setPositiveButton(R.string.ok, null);
                                }
                                builder.show();

                                //log login failure
                                Answers.getInstance().logLogin(new LoginEvent()
                                        .putSuccess(false)
                                        .putMethod("Email"));
                            }
                        }
                    });
                }
            }

            // Checks run in a fixed order: email present, email format, password present. Only the
            // first failure acts, because each later check requires errorToast to still be null.
            // Example: email "" and password "" give only the email-required toast, with focus on
            // the email field, and the method returns false. A well-formed email with an empty
            // password gives the password toast instead.
            private boolean areValidInputs(String email, String pswd) {
                Toast errorToast = null;

                if (email == null || email.length() == 0) {
                    errorToast = Toast.makeText(context, R.string.error_email_required, Toast.LENGTH_SHORT);
                    emailField.requestFocus();
                    // After focusing, a synthetic tap is dispatched: ACTION_DOWN then ACTION_UP at
                    // the field's top-left corner. The field therefore handles it like a user
                    // touch.
                    emailField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    emailField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                }

                // must have valid email formatting
                if (!DalvoVelUtils.isValidEmail(email) && errorToast == null) {
                    // selectAll lets the next keystroke replace the malformed address.
                    errorToast = Toast.makeText(context, R.string.error_must_be_email, Toast.LENGTH_SHORT);
                    emailField.requestFocus();
                    emailField.selectAll();
                    emailField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    emailField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                }

                if ((pswd == null || pswd.length() == 0) && errorToast == null) {
                    errorToast = Toast.makeText(context, R.string.error_password_required, Toast.LENGTH_SHORT);
                    passwordField.requestFocus();
                    passwordField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    passwordField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                }

                // show error message toast
                if (errorToast != null) {
                    // At most one toast is ever shown, centred on screen.
                    errorToast.setGravity(Gravity.CENTER, 0, 0);
                    errorToast.show();
                }

                // True only when no check failed, which is the only case in which the click
                // handler contacts the server.
                return errorToast == null;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation finishes without calling setResult, so the caller receives
        // RESULT_CANCELED.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // sign up window finished, count as signed in
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            postLoginEvent();
            setResult(RESULT_OK);
            finish();
        }

        // finish facebook flow if necessary
        if (callbackManager != null) {
            // The Facebook SDK needs this forward to complete its login flow and invoke the
            // callback registered in onCreate. It runs even when the branch above has already
            // called finish().
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sets needsImmediateRefresh before posting the login-status change on the default EventBus,
     * so subscribers can tell that this login asks for an immediate refresh.
     */
    private void postLoginEvent() {
        UserLoginStatusChangedEvent event = new UserLoginStatusChangedEvent();
        event.needsImmediateRefresh = true;
        EventBus.getDefault().post(event);
    }
}
