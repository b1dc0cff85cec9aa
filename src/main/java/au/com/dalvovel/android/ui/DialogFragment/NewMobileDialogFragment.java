package au.com.dalvovel.android.ui.DialogFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import au.com.dalvovel.android.DalvoVelApplication;
import au.com.dalvovel.android.R;
import au.com.dalvovel.android.ui.TextWatcher.MobileTextWatcher;
import au.com.dalvovel.android.util.DalvoVelUtils;

/**
 * Dialog that asks for a mobile number, prefilled from the newInstance argument. Confirm stores
 * the field text on the shopping cart with setNewMobile, then notifies the host.
 */
public class NewMobileDialogFragment extends DialogFragment {

	public static final String FRAGMENT_TAG = NewMobileDialogFragment.class.getName();
	private static final String ARG_MOBILE = "mobile";

	public interface NewMobileDialogListener {
		public void onNewMobileDialogPositiveButton(DialogFragment dialog);
	}
	
	NewMobileDialogListener mListener;

	// Override the Fragment.onAttach() method to instantiate the NewMobileDialogListener
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the NewMobileDialogListener so we can send events to the host
			mListener = (NewMobileDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement NewMobileDialogListener");
		}
	}

    /**
     * The prefill goes through the arguments Bundle, so it is still there when the system
     * recreates the fragment.
     */
    public static NewMobileDialogFragment newInstance(String mobileString) {
		NewMobileDialogFragment f = new NewMobileDialogFragment();
		
		Bundle args = new Bundle();
		args.putString(ARG_MOBILE, mobileString);
		f.setArguments(args);
		
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String mobileString = getArguments().getString(ARG_MOBILE);
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.mobile_dialog_title);

	    // Get the layout inflater
	    LayoutInflater inflater = LayoutInflater.from(getActivity());
	    final View view = inflater.inflate(R.layout.dialog_new_mobile, null);
	    builder.setView(view);

		final EditText mobileInput = (EditText) view.findViewById(R.id.mobile_input);
	    // Added before setText below, so the prefilled value also passes through
	    // MobileTextWatcher.
	    mobileInput.addTextChangedListener(new MobileTextWatcher(mobileInput));

	    // Add action buttons
		builder.setNegativeButton(R.string.cancel, null);
	    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   ((DalvoVelApplication) getActivity().getApplicationContext()).getShoppingCart().setNewMobile(mobileInput.getText().toString());
	            	   if (mListener != null) {
	            	   		mListener.onNewMobileDialogPositiveButton(NewMobileDialogFragment.this);
	            	   }
	               }
	           });

	    mobileInput.setText(mobileString);

		// Create the AlertDialog object and return it
	    final AlertDialog dialog = builder.create();

		// enable/disable buttons based on whether a usable mobile number is entered
	    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialogInterface) {
	            final Button saveButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
	            // Confirm is enabled only while DalvoVelUtils.isMobileNumberAvailable accepts the
	            // text. It is checked once on show for the prefilled value, then on every edit.
	            saveButton.setEnabled(DalvoVelUtils.isMobileNumberAvailable(mobileInput.getText().toString()));
	        	// Added after MobileTextWatcher, so on each change this watcher is called second.
	        	mobileInput.addTextChangedListener(new TextWatcher() {

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
	            		saveButton.setEnabled(DalvoVelUtils.isMobileNumberAvailable(s));
					}

					@Override
					public void afterTextChanged(Editable s) {
						
					}
	        		
	        	});
	        }
	    });

		// make sure AlertDialog stays on top when keyboard shows
	    mobileInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			    if (hasFocus) {
			        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			    }
			    
			}
	    	
	    });

		return dialog;
		
	}
}
