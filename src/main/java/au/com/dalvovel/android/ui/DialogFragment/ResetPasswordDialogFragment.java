/*
 * Asks for an email, prefilled from a username set before the dialog is shown, and sends a
 * password reset request when Reset is pressed. onAttach keeps the activity's layout inflater,
 * which onCreateDialog later uses. The Reset handler shows a progress dialog and calls the API
 * client; when the call finishes it dismisses the progress dialog and shows one of three follow-up
 * dialogs. Which one appears depends on the statusInfo.status field of the reply, or on whether
 * the request failed.
 */
package au.com.dalvovel.android.ui.DialogFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import au.com.dalvovel.android.R;
import au.com.dalvovel.android.model.ResetInfo;
import au.com.dalvovel.android.model.StatusInfo;
import au.com.dalvovel.android.network.DalvoVelApiClient;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public class ResetPasswordDialogFragment extends DialogFragment {

	private String mUsername;
	private Context mContext;
	private LayoutInflater mInflater;

	/**
	 * Overloads the framework's setArguments(Bundle) with a plain setter; the username is held
	 * only in this field, not in the fragment's arguments bundle.
	 */
	public void setArguments(String username) {
		mUsername = username;
	}

	@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// Kept for onCreateDialog, which runs after onAttach.
			mInflater = activity.getLayoutInflater();
		}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		 final Context context = getActivity();
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.reset_password_dialog_title);

	    final View view = mInflater.inflate(R.layout.dialog_reset_password, null);

	    final EditText usernameField = (EditText)view.findViewById(R.id.email_field);
	    usernameField.setText(mUsername);

		builder.setView(view);

	    // Add action buttons
		builder.setNegativeButton(R.string.cancel, null);
	    builder.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {

	            	// All three result dialogs are built when Reset is clicked, so the response
	            	// callbacks only need to show one of them.
	            	final AlertDialog errorDialog = createErrorDialog(context);
	            	final AlertDialog resetFailedDialog = createResetFailedDialog(context);
	            	final AlertDialog resetSuccessfulDialog = createResetSuccessfulDialog(context);
	            	// An indeterminate progress dialog; both the success and the error callback
	            	// dismiss it before showing a result.
	            	final ProgressDialog progressDialog = ProgressDialog.show(context, "Loading", "Please wait", true);

	                // The request is built from the email field, which is prefilled from mUsername.
	                ResetInfo resetInfo = new ResetInfo(usernameField.getText().toString());
	                DalvoVelApiClient.get(context).resetPassword(context, resetInfo, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            progressDialog.dismiss();
                            if (response != null) {
                                JSONObject statusInfo = response.optJSONObject("statusInfo");
                                if (statusInfo != null) {
                                    // A missing status becomes an empty string, which matches
                                    // neither constant and so leads to the error dialog. The
                                    // comparisons ignore case.
                                    String status = statusInfo.optString("status", "");
                                    if (status.equalsIgnoreCase(StatusInfo.Status.OK)) {
                                        resetSuccessfulDialog.show();
                                    }
                                    else if (status.equalsIgnoreCase(StatusInfo.Status.FAILED)) {
                                        resetFailedDialog.show();
                                    }
                                    else {
                                        errorDialog.show();
                                    }
                                }
                                else {
                                    // A reply without a statusInfo object is treated the same as
                                    // an unrecognised status.
                                    errorDialog.show();
                                }
                            }
                            else {
                                errorDialog.show();
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A request error takes the same path as an unreadable reply: the
                            // progress dialog is dismissed and the generic error is shown.
                            progressDialog.dismiss();
                            errorDialog.show();
                        }
                    });
	               }

	           });

		return builder.create();
	}

	/**
	 * The generic error, shown for a null reply, a missing statusInfo, an unrecognised status or a
	 * request error.
	 */
	private AlertDialog createErrorDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Unknown Error");
		builder.setMessage("If issue persists, please contact support@mail.example.");
		builder.setPositiveButton(R.string.ok, null);
		return builder.create();
	}

	/**
	 * Shown only when the reply's status matches the failed status.
	 */
	private AlertDialog createResetFailedDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Password Reset Failed");
		builder.setMessage("Please check if your email is typed properly.");
		builder.setPositiveButton(R.string.ok, null);
		return builder.create();
	}

	private AlertDialog createResetSuccessfulDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.reset_password_success_title);
		builder.setMessage(R.string.reset_password_success_message);
		builder.setPositiveButton(R.string.ok, null);
		return builder.create();
	}
	
}
