package au.com.dalvovel.android.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import au.com.dalvovel.android.R;
import au.com.dalvovel.android.network.DalvoVelApiClient;
import au.com.dalvovel.android.util.DalvoVelUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Changes the signed-in user's password: the current one, the new one and its confirmation.
 */
public class ChangePasswordActivity extends AppCompatActivity {

    private EditText currentPasswordField;
    private EditText passwordField;
    private EditText passwordConfField;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.change_password);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        currentPasswordField = (EditText) findViewById(R.id.current_password_field);
        passwordField = (EditText) findViewById(R.id.password_field);
        passwordConfField = (EditText) findViewById(R.id.password_confirmation_field);
        saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
    }

    private void changePassword() {
        String currentPassword = currentPasswordField.getText().toString();
        // Spaces are removed as on the sign-up form.
        String password = passwordField.getText().toString().replaceAll("\\s+", "");
        String passwordConfirmation = passwordConfField.getText().toString().replaceAll("\\s+", "");

        String error = null;
        if (currentPassword.length() == 0 || password.length() == 0) {
            error = getString(R.string.error_password_required);
        } else if (password.length() < 6) {
            error = getString(R.string.error_password_length);
        } else if (!password.equals(passwordConfirmation)) {
            error = getString(R.string.error_password_confirmation_match);
        }
        if (error != null) {
            DalvoVelUtils.promptAlertDialog(this, getString(R.string.error_dialog_title), error);
            return;
        }

        saveButton.setEnabled(false);
        DalvoVelApiClient.get(this).updatePassword(this, currentPassword, password,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        DalvoVelUtils.promptAlertDialog(ChangePasswordActivity.this, null,
                                getString(R.string.change_password_success_message), getString(R.string.ok), null, false,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        saveButton.setEnabled(true);
                        DalvoVelUtils.promptAlertDialog(ChangePasswordActivity.this,
                                getString(R.string.error_dialog_title), error.getMessage());
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
