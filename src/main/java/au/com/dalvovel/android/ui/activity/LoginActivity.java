/*
 * Sign-in screen offering Facebook login, email and password login, and registration; its layout
 * and the view that triggers email sign-in depend on the sunset phase reported by SunsetManager.
 * Both login paths pass credentials to UserManager and, on success, post a login-status event,
 * return RESULT_OK and finish. Registration runs RegisterActivity under request code 1001, and a
 * RESULT_OK from it also counts as signed in. onActivityResult forwards every result to the
 * Facebook callbackManager, without which the Facebook button never reports back.
 */
package au.com.dalvovel.android.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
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
import android.widget.TextView;
import android.widget.Toast;

import au.com.dalvovel.android.DalvoVelApplication;
import au.com.dalvovel.android.R;
import au.com.dalvovel.android.event.UserLoginStatusChangedEvent;
import au.com.dalvovel.android.model.UserCredentials;
import au.com.dalvovel.android.ui.DialogFragment.ResetPasswordDialogFragment;
import au.com.dalvovel.android.util.DalvoVelUtils;
import au.com.dalvovel.android.util.SunsetManager;
import au.com.dalvovel.android.util.SunsetManagerKt;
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

public class LoginActivity extends AppCompatActivity {

    /**
     * Created in onCreate and used by onActivityResult, which checks it for null before
     * forwarding.
     */
    CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phase A0 shows the standard layout and every other phase shows the sunset layout. Both
        // layouts must supply facebook_button, the email and password fields, txtSignIn,
        // sign_up_button and btnStartMenulog, since those lookups are used without null checks.
        if (SunsetManager.INSTANCE.getSunsetAppPhase().equals(SunsetManagerKt.PHASE_A0))
            setContentView(R.layout.activity_login);
        else
            setContentView(R.layout.activity_login_sunset);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.sign_in);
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

        // The Facebook SDK delivers its outcome here: onSuccess continues into the server login,
        // while cancel and error only show a short toast and keep the user on this screen.
        facebookButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Indeterminate dialog, shown before the server login and dismissed first thing in
                // the completion listener, whatever the outcome.
                final ProgressDialog dialog =  ProgressDialog.show(context, "Loading",
                        "Please wait", true);

                // The server login is built from the Facebook access token's user id and token
                // string, with the credential flag set to false.
                UserCredentials credentials = new UserCredentials(loginResult.getAccessToken().getUserId(),
                                                                  loginResult.getAccessToken().getToken(),
                                                                  false);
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
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            // use the "X-Error-Message" header if the message is empty
                            String msg = error.getMessage();
                            // Fallback for a VolleyError whose message is null or empty: when a
                            // network response exists and carries an X-Error-Message header, that
                            // value is shown instead, otherwise msg may stay null or empty.
                            // Example: an empty message with header value "Account disabled" shows
                            // "Account disabled".
                            if ((msg == null || msg.length() == 0)
                                    && error.networkResponse != null
                                    && error.networkResponse.headers.containsKey("X-Error-Message")) {
                                msg = error.networkResponse.headers.get("X-Error-Message");
                            }

                            // The alert is titled with the facebook_signin_failed string and uses
                            // the resolved message as its body.
                            DalvoVelUtils.promptAlertDialog(LoginActivity.this, getString(R.string.facebook_signin_failed), msg);

                            Answers.getInstance().logLogin(new LoginEvent()
                                    .putSuccess(false)
                                    .putMethod("Facebook"));
                        }
                    }
                });

                // This hit is sent once loginWithFacebookUser has been called, so it counts every
                // Facebook token received regardless of the server's answer.
                DalvoVelApplication application = (DalvoVelApplication) LoginActivity.this.getApplicationContext();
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

        TextView txtSignIn = (TextView) findViewById(R.id.txtSignIn);
        // OR-ing in UNDERLINE_TEXT_FLAG adds an underline while keeping the view's existing paint
        // flags.
        txtSignIn.setPaintFlags(txtSignIn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // phase A0 uses the sign-in button, later phases the sign-in layout
        View loginButton = findViewById(R.id.layoutSignIn);
        // In phase A0 the layoutSignIn lookup is discarded, so that layout need not contain it.
        if (SunsetManager.INSTANCE.getSunsetAppPhase().equals(SunsetManagerKt.PHASE_A0))
            loginButton = findViewById(R.id.sign_in_button);
        // The same handler validates input and logs in for every phase; only the view it is
        // attached to differs.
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
                                // says the user already exists, and 403 reports a bad combination
                                // and offers a password reset. Any other status, or a failure with
                                // no network response, gets the generic message.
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

            // Checks run in a fixed order (email present, email format, password present), and
            // only the first failure acts, because each later check requires errorToast to still
            // be null. Example: email "" and password "" give only the email-required toast, with
            // focus on the email field, and false is returned. A well-formed email with an empty
            // password gives the password toast instead.
            private boolean areValidInputs(String email, String pswd) {
                Toast errorToast = null;

                if (email == null || email.length() == 0) {
                    errorToast = Toast.makeText(context, R.string.error_email_required, Toast.LENGTH_SHORT);
                    emailField.requestFocus();
                    // After focusing, a synthetic tap (ACTION_DOWN then ACTION_UP at the field's
                    // top-left corner) is dispatched, so the field handles it like a user touch.
                    emailField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    emailField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                }

                // must have valid email formatting
                if (!DalvoVelUtils.isValidEmail(email) && errorToast == null) {
                    errorToast = Toast.makeText(context, R.string.error_must_be_email, Toast.LENGTH_SHORT);
                    emailField.requestFocus();
                    // selectAll lets the next keystroke replace the malformed address.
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

                // True only when no check failed, the only case in which the click handler
                // contacts the server.
                return errorToast == null;
            }
        } );

        Button registerButton = (Button) findViewById(R.id.sign_up_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The registration tap is tracked before RegisterActivity is launched.
                DalvoVelApplication application = (DalvoVelApplication) LoginActivity.this.getApplicationContext();
                Tracker tracker = application.getDefaultTracker();
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Login")
                        .setAction("select")
                        .setLabel("register")
                        .build());

                Intent signUp = new Intent(LoginActivity.this, RegisterActivity.class);
                // The typed email is passed on only when something was entered; RegisterActivity
                // receives it under EXTRA_DEFAULT_EMAIL.
                if (emailField.getText().length() > 0) {
                    signUp.putExtra(RegisterActivity.EXTRA_DEFAULT_EMAIL, emailField.getText().toString());
                }
                // Request code 1001 must match the check in onActivityResult, where a RESULT_OK
                // from registration finishes this screen as signed in.
                startActivityForResult(signUp, 1001);
            }
        });

        Button btnStartMenulog = (Button)findViewById(R.id.btnStartMenulog);
        btnStartMenulog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Launching and its tracking are both delegated to SunsetManager.
                SunsetManager.INSTANCE.launchMenulogAppAndTracking(LoginActivity.this);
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
            // The Facebook SDK needs this forward to complete its flow and call the callback
            // registered in onCreate. It runs even after the 1001 branch above has called
            // finish().
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Posts a new UserLoginStatusChangedEvent on the default EventBus without setting
     * needsImmediateRefresh, so the event carries its default field values.
     */
    private void postLoginEvent() {
        EventBus.getDefault().post(new UserLoginStatusChangedEvent());
    }
}
