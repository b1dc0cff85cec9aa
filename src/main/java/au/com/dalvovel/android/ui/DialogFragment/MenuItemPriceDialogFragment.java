/*
 * Shows a dialog for a single MenuItemPrice, with a title, a description, a live price, an
 * optional spiciness spinner, a spinner for each option, and checkable minus and plus rows. Each
 * control writes its choice back into the MenuItemPrice it was given and refreshes the price text
 * from displayPriceString(). The inflater is taken in onAttach, which runs before onCreateDialog
 * unpacks the arguments. The closed flag and the index decide the buttons. A closed restaurant
 * gets Cancel only. An open one gets Back to MenuItemDialogFragment when the index is
 * non-negative, or Cancel otherwise, together with Add to cart.
 */
package au.com.dalvovel.android.ui.DialogFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.dalvovel.android.DalvoVelApplication;
import au.com.dalvovel.android.R;
import au.com.dalvovel.android.model.MenuItemPrice;
import au.com.dalvovel.android.model.MenuItemPriceAdjustment;
import au.com.dalvovel.android.model.MenuItemPriceOption;
import au.com.dalvovel.android.ui.layout.CheckableLinearLayout;

import java.util.ArrayList;
import java.util.List;

public class MenuItemPriceDialogFragment extends DialogFragment {

	public final static String FRAGMENT_TAG = "au.com.dalvovel.android.ui.DialogFragment.MenuItemPriceDialogFragment";

	private boolean mRestaurantIsClosed;
	private MenuItemPrice mMenuItemPrice;
	/**
	 * A value of zero or more enables Back, which reopens the item dialog with this index; a
	 * negative value gives Cancel instead.
	 */
	private int mMenuItemPriceIndex;
	private LayoutInflater mInflater;

	public static MenuItemPriceDialogFragment newInstance(MenuItemPrice menuItemPrice, boolean restaurantIsClosed, int menuItemPriceIndex) {
		MenuItemPriceDialogFragment fragment = new MenuItemPriceDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable("au.com.dalvovel.android.ui.DialogFragment.MenuItemPriceDialogFragment.MenuItemPrice", menuItemPrice);
		args.putBoolean("au.com.dalvovel.android.RestaurantClosed", restaurantIsClosed);
		args.putInt("au.com.dalvovel.android.ui.DialogFragment.MenuItemPriceDialogFragment.MenuItemPriceIndex", menuItemPriceIndex);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// Taken in onAttach because onAttach precedes onCreateDialog, so the inflater is ready
		// when the views are built.
		mInflater = LayoutInflater.from(activity);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		mMenuItemPrice = (MenuItemPrice)arguments.getSerializable("au.com.dalvovel.android.ui.DialogFragment.MenuItemPriceDialogFragment.MenuItemPrice");
		mRestaurantIsClosed = arguments.getBoolean("au.com.dalvovel.android.RestaurantClosed");
		mMenuItemPriceIndex = arguments.getInt("au.com.dalvovel.android.ui.DialogFragment.MenuItemPriceDialogFragment.MenuItemPriceIndex");
		// Listeners below capture this parameter, so every change lands on the same deserialized
		// MenuItemPrice that Add to cart later passes on.
		return createMenuItemPriceOptionsDialog(mMenuItemPrice);
	}

	private AlertDialog createMenuItemPriceOptionsDialog(final MenuItemPrice selectedMenuItemPrice){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// When orderableName() is null, no title is set at all.
		if (selectedMenuItemPrice.orderableName() != null){
			builder.setTitle(selectedMenuItemPrice.orderableName());
		}

		View dialogView = mInflater.inflate(R.layout.dialog_menu_item_price, null);
		builder.setView(dialogView);

		final TextView descriptionTextView = (TextView)dialogView.findViewById(R.id.description_text_view);
		String description = selectedMenuItemPrice.getMenuItem().getDescription();
		// Both a null and an empty description fall back to the total price label, so the line is
		// never blank.
		if(description == null || description.length() == 0){
			description = getActivity().getString(R.string.total_price);
		}
		descriptionTextView.setText(description);

		final TextView priceTextView = (TextView)dialogView.findViewById(R.id.price_text_view);
		priceTextView.setVisibility(View.VISIBLE);
		priceTextView.setText(selectedMenuItemPrice.displayPriceString());

		LinearLayout spicinessLayout = (LinearLayout)dialogView.findViewById(R.id.spiciness_container);
		if(selectedMenuItemPrice.getMenuItem().canSelectSpiciness()){
			setupSpicinessContainer(spicinessLayout, selectedMenuItemPrice);
			spicinessLayout.setVisibility(View.VISIBLE);
		} else {
			spicinessLayout.setVisibility(View.GONE);
		}

		LinearLayout optionsLayout = (LinearLayout)dialogView.findViewById(R.id.options_container);
		if(selectedMenuItemPrice.getOptions().size() > 0){
			setupOptionsContainer(optionsLayout, selectedMenuItemPrice, priceTextView);
			optionsLayout.setVisibility(View.VISIBLE);
		} else {
			optionsLayout.setVisibility(View.GONE);
		}

		LinearLayout minusesLayout = (LinearLayout)dialogView.findViewById(R.id.minuses_container);
		// The header text is set before the size check, so it is already in place if the section
		// is shown.
		TextView minusesTextView = (TextView)minusesLayout.findViewById(R.id.options_text_view);
		minusesTextView.setText(R.string.minuses_title);
		if(selectedMenuItemPrice.getMinuses().size() > 0){
			setupPlusOrMinusContainer(minusesLayout, selectedMenuItemPrice, selectedMenuItemPrice.getMinuses(), selectedMenuItemPrice.getSelectedMinuses(), priceTextView);
			minusesLayout.setVisibility(View.VISIBLE);
		} else {
			minusesLayout.setVisibility(View.GONE);
		}

		LinearLayout plusesLayout = (LinearLayout)dialogView.findViewById(R.id.pluses_container);
		TextView plusesTextView = (TextView)plusesLayout.findViewById(R.id.options_text_view);
		plusesTextView.setText(R.string.pluses_title);
		if(selectedMenuItemPrice.getPluses().size() > 0){
			setupPlusOrMinusContainer(plusesLayout, selectedMenuItemPrice, selectedMenuItemPrice.getPluses(), selectedMenuItemPrice.getSelectedPluses(), priceTextView);
			plusesLayout.setVisibility(View.VISIBLE);
		} else {
			plusesLayout.setVisibility(View.GONE);
		}

		// A closed restaurant gets only a Cancel button with no listener, and there is no way to
		// add to the cart.
		if (mRestaurantIsClosed){
			builder.setNegativeButton(R.string.cancel, null);
		} else {
			if(mMenuItemPriceIndex >= 0){
				builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final MenuItemDialogFragment fragment = MenuItemDialogFragment.newInstance(mMenuItemPrice.getMenuItem(), mRestaurantIsClosed, mMenuItemPriceIndex);
						fragment.show(getActivity().getSupportFragmentManager(), MenuItemDialogFragment.FRAGMENT_TAG);
					}
				});
			} else {
				builder.setNegativeButton(R.string.cancel, null);
			}

			builder.setPositiveButton(R.string.add_to_cart, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((DalvoVelApplication)getActivity().getApplicationContext()).getShoppingCart().addMenuItemPrice(getActivity(), selectedMenuItemPrice);
				}
			});
		}

		return builder.create();
	}

	private void setupSpicinessContainer(LinearLayout spicinessLayout, final MenuItemPrice selectedMenuItemPrice){
		Spinner spinner = (Spinner)spicinessLayout.findViewById(R.id.spiciness_spinner);
		// The listener below maps positions 0, 1 and 2 to MILD, MEDIUM and HOT, so the entries in
		// R.array.spiciness must keep that order. Any other position leaves the value unchanged.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.spiciness, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(1); // Preselect Medium
		// The value is also written directly so the model already holds MEDIUM before any
		// selection callback arrives. This replaces any spiciness the item arrived with.
		selectedMenuItemPrice.setSelectedSpiciness(MenuItemPrice.SpicinessType.MEDIUM);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				switch(position){
					case 0:
						selectedMenuItemPrice.setSelectedSpiciness(MenuItemPrice.SpicinessType.MILD); break;
					case 1:
						selectedMenuItemPrice.setSelectedSpiciness(MenuItemPrice.SpicinessType.MEDIUM); break;
					case 2:
						selectedMenuItemPrice.setSelectedSpiciness(MenuItemPrice.SpicinessType.HOT); break;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// When nothing is selected, the value falls back to the same MEDIUM default.
				selectedMenuItemPrice.setSelectedSpiciness(MenuItemPrice.SpicinessType.MEDIUM);
			}
		});
	}

	/**
	 * Adds one labelled spinner per option. Names are added in the order of getAdjustments(), so a
	 * spinner position equals the adjustment index stored on the option.
	 */
	private void setupOptionsContainer(LinearLayout optionsLayout, final MenuItemPrice menuItemPrice, final TextView priceTextView){
		for(final MenuItemPriceOption option : menuItemPrice.getOptions()){
			LinearLayout optionContainer = (LinearLayout)mInflater.inflate(R.layout.list_item_container, null);

			TextView nameTextView = (TextView)optionContainer.findViewById(R.id.spinner_text_view);
			nameTextView.setText(option.getName());

			Spinner spinner = (Spinner)optionContainer.findViewById(R.id.spinner);
			List<String> adjustmentsList = new ArrayList<String>();
			for(MenuItemPriceAdjustment adjustment : option.getAdjustments()){
				adjustmentsList.add(adjustment.getName());
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, adjustmentsList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			// Opens on the option's stored index; for example, index 2 shows the third adjustment
			// name.
			spinner.setSelection(option.getSelectedAdjustmentIndex()); // Select default adjust
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The position is stored as the option's selected index before the price is
					// recomputed, so the new text includes the new adjustment.
					option.setSelectedAdjustmentIndex(position);
					priceTextView.setText(menuItemPrice.displayPriceString());
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// With nothing selected, the option falls back to its first adjustment.
					option.setSelectedAdjustmentIndex(0);
				}
			});

			optionsLayout.addView(optionContainer);
		}
	}

	/**
	 * Adds one checkable row and one divider per adjustment directly into the given container,
	 * which already holds its header.
	 */
	private void setupPlusOrMinusContainer(LinearLayout plusesOrMinusLayout, final MenuItemPrice selectedMenuItemPrice, final List<MenuItemPriceAdjustment> plusesOrMinuses, final List<MenuItemPriceAdjustment> selectedPlusesOrMinuses, final TextView priceTextView){
		for(final MenuItemPriceAdjustment adjustment : plusesOrMinuses){
			final CheckableLinearLayout row = (CheckableLinearLayout)mInflater.inflate(R.layout.list_item_menu_item_price_option, null);

			TextView nameTextView = (TextView)row.findViewById(R.id.name_text_view);
			nameTextView.setText(adjustment.displayName());

			TextView priceTextViewField = (TextView)row.findViewById(R.id.price_text_view);
			priceTextViewField.setText(adjustment.displayPriceString());

			row.setChecked(selectedPlusesOrMinuses.contains(adjustment));
			row.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					// Each click toggles membership in the selected list and the check mark, then
					// redraws the whole price. For example, tapping twice leaves the list and the
					// price as they started.
					if(selectedPlusesOrMinuses.contains(adjustment)){
						selectedPlusesOrMinuses.remove(adjustment);
						row.setChecked(false);
					} else {
						selectedPlusesOrMinuses.add(adjustment);
						row.setChecked(true);
					}
					priceTextView.setText(selectedMenuItemPrice.displayPriceString());
				}
			});

			plusesOrMinusLayout.addView(row);

			View divider = mInflater.inflate(R.layout.divider_grey, null);
			plusesOrMinusLayout.addView(divider);
		}
	}
}
