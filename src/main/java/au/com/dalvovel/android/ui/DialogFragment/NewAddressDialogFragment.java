/*
 * Shows a dialog where the user types a street address and picks a delivery suburb, then writes
 * both into the shopping cart's new-address info when Save is pressed. onAttach stores the host
 * activity as the listener, so the host must implement NewAddressDialogListener or attaching
 * throws. onCreateDialog gets the cart and the restaurant's delivery suburbs from the application
 * object, fills the fields from the existing new-address info, and wires up the buttons. Save
 * stays disabled while the address field is empty, and the host is called back only after the cart
 * has been updated.
 */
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import au.com.dalvovel.android.DalvoVelApplication;
import au.com.dalvovel.android.R;
import au.com.dalvovel.android.model.NewAddressInfo;
import au.com.dalvovel.android.model.ShoppingCart;
import au.com.dalvovel.android.model.Suburb;
import au.com.dalvovel.android.util.SuburbManager;

import java.util.ArrayList;

public class NewAddressDialogFragment extends DialogFragment {

	public static final String FRAGMENT_TAG = NewAddressDialogFragment.class.getName();

	public interface NewAddressDialogListener {
		public void onNewAddressDialogSaveClick(DialogFragment dialog);
	}


	/**
	 * Set in onAttach to the host activity; the Save handler checks it for null before calling
	 * back.
	 */
	NewAddressDialogListener mListener;

	// Override the Fragment.onAttach() method to instantiate the NewAddressDialogListener
	@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// Verify that the host activity implements the callback interface
			try {
				// Instantiate the NewAddressDialogListener so we can send events to the host
				mListener = (NewAddressDialogListener) activity;
			} catch (ClassCastException e) {
				// The activity doesn't implement the interface, throw exception
				throw new ClassCastException(activity.toString() + " must implement NewAddressDialogListener");
			}
		}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The cart and the suburb list both come from the application object, so whatever is
		// written here is shared with any other code that reads the same cart.
		ShoppingCart cart = ((DalvoVelApplication) getActivity().getApplicationContext()).getShoppingCart();
		final ArrayList<Suburb> suburbs = ((DalvoVelApplication) getActivity().getApplicationContext()).getRestaurant().getDeliverySuburbs(getActivity());
		final NewAddressInfo newAddress = cart.getNewAddressInfo();

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.address_dialog_title);

	    // Get the layout inflater
	    LayoutInflater inflater = LayoutInflater.from(getActivity());
	    final View view = inflater.inflate(R.layout.dialog_new_address, null);
	    builder.setView(view);

		final EditText addressInput = (EditText) view.findViewById(R.id.address_input);
		final Spinner suburbSpinner = (Spinner) view.findViewById(R.id.suburb_spinner);

		// Spinner positions match indexes in suburbs, which lets the Save handler store the
		// selected position as the cart's suburb index.
		ArrayAdapter adapter = new ArrayAdapter(getActivity(),
		        android.R.layout.simple_spinner_item, suburbs);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		suburbSpinner.setAdapter(adapter);


	    // Add action buttons
		builder.setNegativeButton(R.string.cancel, null);
	    builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   // The address, the suburb and its position are written to the cart before
	            	   // the listener runs, so the host reads the updated values inside its
	            	   // callback.
	            	   newAddress.setAddress(addressInput.getText().toString());
	            	   newAddress.setSuburb((Suburb)suburbSpinner.getSelectedItem());
	            	   cart.setSelectedSuburbIndex(suburbSpinner.getSelectedItemPosition());
	            	   if (mListener != null) {
	            	   		mListener.onNewAddressDialogSaveClick(NewAddressDialogFragment.this);
	            	   		}
	               }
	           });


	    addressInput.setText(newAddress.getAddress());

	    // indexOf compares with Suburb.equals and returns -1 when the cart has no suburb or its
	    // suburb is not in the delivery list, which sends control into the fallback below.
	    int suburbIndexSelected = suburbs.indexOf(newAddress.getSuburb());
	    // fall back to the last selected suburb
	    if (getActivity() != null && suburbIndexSelected < 0) {
	        Suburb lastSelectedSuburb = SuburbManager.get(getActivity()).lastSelectedSuburb();
	        if (lastSelectedSuburb != null && suburbs != null) {
	            for (int i=0;i<suburbs.size();i++) {
	                if (suburbs.get(i).equals(lastSelectedSuburb)) {
	                    suburbIndexSelected = i;
	                    break;
	                }
	            }
	        }
	    }
	    // The selection is chosen in order: the cart's suburb, then the last selected suburb, then
	    // the first entry. For example, with no cart suburb and no match for the last selected
	    // one, the index is still -1 here and becomes 0.
	    if (suburbIndexSelected < 0) suburbIndexSelected = 0;
	    suburbSpinner.setSelection(suburbIndexSelected);

		// Create the AlertDialog object and return it
	    final AlertDialog dialog = builder.create();
		// enable/disable buttons based on whether address name is entered
	    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialogInterface) {
	        	// The positive button only exists once the dialog is shown, so its starting
	        	// enabled state and the watcher that updates it are set up in onShow rather than
	        	// before create().
	        	final Button saveButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
	        	saveButton.setEnabled(addressInput.getText().toString().length() > 0);
	        	addressInput.addTextChangedListener(new TextWatcher() {

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
	            		saveButton.setEnabled(s.length() > 0);
					}

					@Override
					public void afterTextChanged(Editable s) {
						
					}
	        		
	        	});
	        }
	    });

		// make sure AlertDialog stays on top when keyboard shows
	    addressInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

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
