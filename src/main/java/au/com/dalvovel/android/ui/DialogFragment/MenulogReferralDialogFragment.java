/*
 * Shows an untitled, full-width referral dialog with an accept button and a dismiss button, both
 * reporting to the hosting activity through the nested listener interface. The arguments
 * "forceSignIn" and "dismissButtonTitle" are read in onCreate. onCreateDialog requires the
 * activity to implement the listener. The dismiss button closes the dialog only when forceSignIn
 * is false, but it always notifies the listener with its title.
 */
package au.com.dalvovel.android.ui.DialogFragment;

import android.app.Dialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import au.com.dalvovel.android.R;

public class MenulogReferralDialogFragment extends DialogFragment {
	private MenulogReferralDialogFragmentListener mListener;
	/**
	 * onCreate overwrites both defaults from the arguments bundle. A missing key yields false and
	 * null, so callers must supply both.
	 */
	private boolean forceSignIn = false;
	private String dismissButtonTitle = "Stay on DalvoVel";

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.forceSignIn = this.getArguments().getBoolean("forceSignIn");
		this.dismissButtonTitle = this.getArguments().getString("dismissButtonTitle");
		// STYLE_NO_TITLE removes the dialog's title area, leaving only the inflated layout.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstance) {
		View dialog = inflater.inflate(R.layout.dialog_menulog_referral, container, false);

		Button acceptButton = (Button) dialog.findViewById(R.id.menulog_referral_accept_button);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (mListener != null) {
					mListener.onAcceptedReferral();
				}
			}
		});

		Button cancelButton = (Button) dialog.findViewById(R.id.menulog_referral_cancel_button);
		cancelButton.setText(dismissButtonTitle);
		// The underline flag is OR-ed into the existing paint flags so other text flags are kept.
		cancelButton.setPaintFlags(cancelButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// When sign-in is forced, the dialog stays open, but the listener is still told
				// which title was pressed.
				if (!forceSignIn) {
					dismiss();
				}
				if (mListener != null) {
					mListener.onDismissedReferral(dismissButtonTitle);
				}
			}
		});

		return dialog;
	}

	@Override
	public void onResume() {
		// Make the width of the dialog fill to all the screen
		ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
		// The width matches the parent and the height wraps the content, and this is reapplied on
		// every resume before super.onResume().
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
		super.onResume();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		try {
			// A host that does not implement the listener fails here with a message naming the
			// activity, before any button can be pressed.
			mListener = (MenulogReferralDialogFragmentListener) getActivity();
		} catch(ClassCastException e) {
			throw new ClassCastException(getActivity().toString() + " must implement MenulogReferralDialogFragmentListener");
		}
		return super.onCreateDialog(savedInstanceState);
	}

	/**
	 * Callbacks the hosting activity must implement: onAcceptedReferral for the accept button, and
	 * onDismissedReferral, with the button's title, for the dismiss button.
	 */
	public interface MenulogReferralDialogFragmentListener {
		void onAcceptedReferral();
		void onDismissedReferral(String actionTitle);
	}

}
