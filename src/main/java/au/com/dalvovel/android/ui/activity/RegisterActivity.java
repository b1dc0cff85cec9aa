/*
 * Shows the sign-up form, prefilled with an email passed by the caller, and registers the user
 * when the register button is tapped. The click handler strips the raw field text, checks it with
 * areValidInputs, sends an Analytics event, and passes a RegisterInfo to UserManager. The
 * completion listener either sets RESULT_OK and finishes, or re-enables the button, shows an alert
 * and logs a failed sign-up to Answers. Below the form, a disclaimer fetched from the API client
 * is rendered as HTML with tappable links.
 */
package au.com.dalvovel.android.ui.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import au.com.dalvovel.android.DalvoVelApplication;
import au.com.dalvovel.android.R;
import au.com.dalvovel.android.model.RegisterInfo;
import au.com.dalvovel.android.network.DalvoVelApiClient;
import au.com.dalvovel.android.ui.TextWatcher.MobileTextWatcher;
import au.com.dalvovel.android.util.DalvoVelUtils;
import au.com.dalvovel.android.util.UserManager;

import com.android.volley.VolleyError;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Launched with an optional email extra. A caller that started it for a result gets RESULT_OK only
 * after a successful registration.
 */
public class RegisterActivity extends AppCompatActivity {

    /**
     * Intent extra key for a string that prefills the email field; a null or empty value is
     * ignored and the field keeps its layout default.
     */
    public static final String EXTRA_DEFAULT_EMAIL = "au.com.dalvovel.android.DEFAULT_EMAIL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // The toolbar is optional in the layout, so getSupportActionBar may still return null
        // below, hence the null check there.
        if (findViewById(R.id.toolbar) != null)
        {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(R.string.sign_up);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final EditText firstNameField    = (EditText) findViewById(R.id.first_name_field);
        final EditText lastNameField     = (EditText) findViewById(R.id.last_name_field);
        final EditText mobileField       = (EditText) findViewById(R.id.mobile_field);
        // Whatever the watcher does to the visible text, the click handler strips all non-digits
        // before validation, so only digits reach RegisterInfo.
        mobileField.addTextChangedListener(new MobileTextWatcher(mobileField));
        final EditText emailField        = (EditText) findViewById(R.id.email_field);
        final EditText passwordField     = (EditText) findViewById(R.id.password_field);
        final EditText passwordConfField = (EditText) findViewById(R.id.password_confirmation_field);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            String defaultEmail = extras.getString(EXTRA_DEFAULT_EMAIL);
            if (defaultEmail != null && defaultEmail.length() > 0)
            {
                emailField.setText(defaultEmail);
            }
        }

        final Button registerButton = (Button) findViewById(R.id.register_button);
        if (registerButton != null)
        {
            // The anonymous listener captures the final field references and holds areValidInputs
            // as its private helper, so validation always reads the same views the handler does.
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String firstName            = firstNameField.getText().toString();
                    String lastName             = lastNameField.getText().toString();
                    // Example: "0412 345-678" becomes "0412345678"; input with no digits becomes
                    // "", which validation reports as "required".
                    String mobile               = mobileField.getText().toString().replaceAll("\\D+","");   // Remove non-digits
                    String email                = emailField.getText().toString();
                    // Removes every whitespace character, not just the ends, so "my pass 1"
                    // becomes "mypass1"; the length and match checks later see only these stripped
                    // forms.
                    String password             = passwordField.getText().toString().replaceAll("\\s+", ""); // Remove spaces
                    String passwordConfirmation = passwordConfField.getText().toString().replaceAll("\\s+", ""); // Remove spaces


                    // form validation
                    if (!areValidInputs(firstName, lastName, mobile, email, password, passwordConfirmation))
                    {
                        // areValidInputs has already shown its toast, so nothing else happens: no
                        // Analytics event, no request, and the button stays enabled.
                        return;
                    }

                    // Google Analytics reporting
                    DalvoVelApplication application = (DalvoVelApplication) getApplicationContext();
                    // The event is sent after validation but before the request, so it counts
                    // attempts that passed validation, not successful sign-ups.
                    Tracker tracker = application.getDefaultTracker();
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Registration")
                            .setAction("register")
                            .setLabel("register")
                            .build());

                    // disable button until request finished
                    registerButton.setEnabled(false);

                    // make the api request
                    RegisterInfo regInfo = new RegisterInfo(email, password, firstName, lastName, mobile);

                    // The button was disabled just before this, to block duplicate requests. Only
                    // the failure branch re-enables it, because success finishes the activity.
                    UserManager.get(RegisterActivity.this).registerWithRegInfo(regInfo, RegisterActivity.this, new UserManager.LoginCompletionListener() {
                        @Override
                        public void didFinishLogin(boolean success, VolleyError error) {
                            if (success)
                            {
                                Answers.getInstance().logSignUp(new SignUpEvent()
                                        .putSuccess(true)
                                        .putMethod("Email"));

                                // Tells a caller that used startActivityForResult that the user is
                                // registered; the return keeps the failure handling below from
                                // running.
                                setResult(Activity.RESULT_OK);
                                finish();
                                return;
                            }

                            // The failure event is built first so an error attribute can be
                            // attached before it is logged at the end.
                            SignUpEvent signupEvent = new SignUpEvent()
                                    .putSuccess(false)
                                    .putMethod("Email");

                            registerButton.setEnabled(true); // request complete

                            // The error's own message wins; the X-Error-Message response header is
                            // used only when that message is null or empty. Example: an empty
                            // message plus a header gives the header text.
                            String errorMessage = error.getMessage();
                            if (errorMessage == null || errorMessage.length() == 0)
                            {
                                // Volley leaves networkResponse null when no response arrived, so
                                // the header is read only when a response exists and carries that
                                // key.
                                if (error.networkResponse != null && error.networkResponse.headers.containsKey("X-Error-Message")) {
                                    errorMessage = error.networkResponse.headers.get("X-Error-Message");
                                }
                            }
                            // The message, from the error or its header, goes with the event.
                            if (errorMessage != null && errorMessage.length() > 0)
                            {
                                signupEvent.putCustomAttribute("error", errorMessage);
                            }

                            // The dialog is shown first; the failed sign-up is logged whether or
                            // not a message was found.
                            DalvoVelUtils.promptAlertDialog(RegisterActivity.this, getString(R.string.error_dialog_title), errorMessage);
                            // report signup failed
                            Answers.getInstance().logSignUp(signupEvent);
                        }
                    });
                }


                // Checks run in form order and stop at the first failure, because each later check
                // also needs errorToast == null. So at most one toast shows, and focus lands on
                // the first bad field. Returns true only when every check passed.
                private boolean areValidInputs(String firstName, String lastName, String mobile, String email, String password, String passwordConfirmation)
                {
                    // errorToast is both the pending message and the "already failed" flag that
                    // every later check tests.
                    Toast errorToast = null;

                    if (firstName == null || firstName.length() == 0)
                    {
                        errorToast = Toast.makeText(RegisterActivity.this, R.string.error_first_name_required, Toast.LENGTH_SHORT);
                        firstNameField.requestFocus();
                    }
                    if ((lastName == null || lastName.length() == 0) && errorToast == null)
                    {
                        errorToast = Toast.makeText(RegisterActivity.this, R.string.error_last_name_required, Toast.LENGTH_SHORT);
                        lastNameField.requestFocus();
                    }
                    if ((mobile == null || mobile.length() == 0) && errorToast == null)
                    {
                        errorToast = Toast.makeText(RegisterActivity.this, R.string.error_mobile_required, Toast.LENGTH_SHORT);
                        mobileField.requestFocus();
                    }
                    // Runs even for an empty mobile, but the errorToast guard lets the "required"
                    // message win over "invalid".
                    if (mobile != null && !DalvoVelUtils.isMobileNumberAvailable(mobile) && errorToast == null)
                    {
                        errorToast = Toast.makeText(RegisterActivity.this, R.string.error_mobile_invalid, Toast.LENGTH_SHORT);
                        mobileField.requestFocus();
                    }
                    if ((email == null || email.length() == 0) && errorToast == null)
                    {
                        errorToast = Toast.makeText(RegisterActivity.this, R.string.error_email_required, Toast.LENGTH_SHORT);
                        emailField.requestFocus();
                    }
                    if (!DalvoVelUtils.isValidEmail(email) && errorToast == null)
                    {
                        errorToast = Toast.makeText(RegisterActivity.this, R.string.error_must_be_email, Toast.LENGTH_SHORT);
                        emailField.requestFocus();
                        // Selecting the whole address lets the user overtype it in one go.
                        emailField.selectAll();
                    }
                    if ((password == null || password.length() == 0) && errorToast == null)
                    {
                        errorToast = Toast.makeText(RegisterActivity.this, R.string.error_password_required, Toast.LENGTH_SHORT);
                        passwordField.requestFocus();
                    }
                    // The length counts the whitespace-stripped password, so "abc 12" becomes
                    // "abc12", 5 characters, and fails the minimum of 6.
                    if (password != null && password.length() < 6  && errorToast == null)
                    {
                        errorToast = Toast.makeText(RegisterActivity.this, R.string.error_password_length, Toast.LENGTH_SHORT);
                        passwordField.requestFocus();
                    }
                    if ((passwordConfirmation == null || passwordConfirmation.length() == 0) && errorToast == null)
                    {
                        errorToast = Toast.makeText(RegisterActivity.this, R.string.error_password_confirmation_required, Toast.LENGTH_SHORT);
                        passwordConfField.requestFocus();
                    }
                    // Both sides were stripped the same way, so "secret 1" and "secret1" count as
                    // matching.
                    if (passwordConfirmation != null && !password.equals(passwordConfirmation) && errorToast == null)
                    {
                        errorToast = Toast.makeText(RegisterActivity.this, R.string.error_password_confirmation_match, Toast.LENGTH_SHORT);
                        passwordConfField.requestFocus();
                        passwordConfField.selectAll();
                    }

                    // form validation failed
                    if (errorToast != null)
                    {
                        // Centred on screen so the message is visible above the keyboard and the
                        // form.
                        errorToast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                        errorToast.show();
                    }

                    return errorToast == null;
                }
            });
        }

        // LinkMovementMethod makes links in the parsed HTML respond to taps; without it they would
        // render but do nothing.
        TextView registerDisclaimerView = (TextView) findViewById(R.id.register_disclaimer);
        registerDisclaimerView.setMovementMethod(LinkMovementMethod.getInstance());
        String disclaimerText = DalvoVelApiClient.get(this).getSIGNUP_DISCLAIMER();
        // From API 24 the flag overload is used; FROM_HTML_MODE_LEGACY keeps the same parsing as
        // the single-argument call used on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerDisclaimerView.setText(Html.fromHtml ( disclaimerText, Html.FROM_HTML_MODE_LEGACY ));
        } else {
            registerDisclaimerView.setText(Html.fromHtml(disclaimerText));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow finishes without setting a result, so a caller waiting for one receives
            // the default RESULT_CANCELED.
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
