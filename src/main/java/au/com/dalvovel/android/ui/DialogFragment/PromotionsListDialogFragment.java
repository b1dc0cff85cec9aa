/*
 * Shows a read-only list of promotions in a dialog that has a single OK button. newInstance puts
 * the list into the arguments bundle as parcelables. onCreateDialog reads it back into mPromotions
 * and builds a ListView whose adapter shows each promotion's subtitle and details.
 */
package au.com.dalvovel.android.ui.DialogFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.com.dalvovel.android.R;
import au.com.dalvovel.android.model.Promotion;

import java.util.ArrayList;
import java.util.List;

public class PromotionsListDialogFragment extends DialogFragment {

	public static final String FRAGMENT_TAG = PromotionsListDialogFragment.class.getName();

	private static final String ARG_PROMOTIONS = "Promotions";
	/**
	 * Filled from the arguments in onCreateDialog before the adapter is built; the adapter reads
	 * its rows from this same list.
	 */
	private List<Promotion> mPromotions;

	/**
	 * Create a new instance of PromotionsListDialogFragment, providing Promotions
	 * as an argument.
	 */
	public static PromotionsListDialogFragment newInstance(ArrayList<Promotion> Promotions) {
		PromotionsListDialogFragment f = new PromotionsListDialogFragment();

		// Supply the promotions as an argument.
		Bundle args = new Bundle();
		args.putParcelableArrayList(ARG_PROMOTIONS, Promotions);
		f.setArguments(args);

		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		
		mPromotions = getArguments().getParcelableArrayList(ARG_PROMOTIONS);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_title_restaurant_promotions);

		ListView promotionsList = new ListView(getActivity());
		// A transparent selector hides the pressed highlight, since the rows have no click action.
		promotionsList.setSelector(android.R.color.transparent);
		PromotionsAdapter adapter = new PromotionsAdapter(getActivity(), mPromotions);
		promotionsList.setAdapter(adapter);
		
		builder.setView(promotionsList);
		builder.setPositiveButton(R.string.ok, null);
		
		// Create the AlertDialog object and return it
		return builder.create();
	}

    private class PromotionsAdapter extends ArrayAdapter<Promotion> {

        private PromotionsAdapter(Context context,  List<Promotion> promotions) {
            // The resource id is 0 because getView inflates its own row layout and never uses a
            // default one.
            super(context, 0, promotions);
		}

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // If we weren't given a view, inflate one
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_promotion, null);
            }

			// This reads from mPromotions, the same list that was handed to super, so every
			// position is within the adapter's count.
			Promotion promotion = mPromotions.get(position);
			
			TextView titleTextView = (TextView) convertView.findViewById(R.id.title);
			// The view with the title id shows the promotion's subtitle.
			titleTextView.setText(promotion.getSubtitle());
            TextView descriptionTextView = (TextView) convertView.findViewById(R.id.description);
            descriptionTextView.setText(promotion.getDetails());

            return convertView;
        }

    }
}
