/*
 * Builds a dialog for a portioned menu item that shows the item's title and current orderable
 * price, plus checkable minus and plus rows for the chosen item of each of its selects. Tapping a
 * row adds the adjustment to, or removes it from, the list returned by getSelectedMinuses or
 * getSelectedPluses, then redraws the price from orderablePrice(). newInstance packs the item and
 * a closed flag into the arguments, and onCreateDialog unpacks them and sets the inflater before
 * any view is built. A closed restaurant gets a single warning button. An open one gets Back,
 * which reopens MenuItemPortionedDialogFragment, and Add to cart, which hands the item to the
 * application's shopping cart.
 */
package au.com.dalvovel.android.ui.DialogFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.dalvovel.android.DalvoVelApplication;
import au.com.dalvovel.android.R;
import au.com.dalvovel.android.model.MenuItemPortioned;
import au.com.dalvovel.android.model.MenuItemPortionedSelect;
import au.com.dalvovel.android.model.MenuItemPrice;
import au.com.dalvovel.android.model.MenuItemPriceAdjustment;
import au.com.dalvovel.android.ui.layout.CheckableLinearLayout;
import au.com.dalvovel.android.ui.widget.AbsoluteButtonsAlertDialog;
import au.com.dalvovel.android.util.DalvoVelUtils;

import java.util.List;

public class MenuItemPortionedOptionsDialogFragment extends DialogFragment {

	/**
	 * Tag under which callers show this fragment, built from its fully qualified class name.
	 */
	public final static String FRAGMENT_TAG = "au.com.dalvovel.android.ui.DialogFragment.MenuItemPortionedOptionsDialogFragment";

	private boolean mRestaurantIsClosed;
	private MenuItemPortioned mMenuItemPortioned;

	private LayoutInflater mInflater;

	/**
	 * The argument keys written here must match the ones onCreateDialog reads back, or the item
	 * will be null and the flag false.
	 */
	public static MenuItemPortionedOptionsDialogFragment newInstance(MenuItemPortioned menuItemPortioned, boolean restaurantIsClosed) {
		MenuItemPortionedOptionsDialogFragment fragment = new MenuItemPortionedOptionsDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable("au.com.dalvovel.android.menu_item_portioned", menuItemPortioned);
		args.putBoolean("au.com.dalvovel.android.RestaurantClosed", restaurantIsClosed);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		mMenuItemPortioned = (MenuItemPortioned)arguments.getSerializable("au.com.dalvovel.android.menu_item_portioned");
		mRestaurantIsClosed = arguments.getBoolean("au.com.dalvovel.android.RestaurantClosed");
		// mInflater must be set before createMenuItemPortionedOptionsDialog runs, because every
		// inflate below goes through it.
		mInflater = getActivity().getLayoutInflater();
		return createMenuItemPortionedOptionsDialog();
	}

	private AlertDialog createMenuItemPortionedOptionsDialog(){
		final AbsoluteButtonsAlertDialog.Builder builder = new AbsoluteButtonsAlertDialog.Builder(getActivity());

		builder.setTitle(mMenuItemPortioned.displayName());

		final View dialogView = mInflater.inflate(R.layout.dialog_menu_item_portioned_select, null);
		builder.setView(dialogView);

		TextView descriptionTextView = (TextView)dialogView.findViewById(R.id.description_text_view);
		// The description line is hidden so that the price line stands alone under the title.
		descriptionTextView.setVisibility(View.GONE);

		final TextView priceTextView = (TextView)dialogView.findViewById(R.id.price_text_view);
		priceTextView.setVisibility(View.VISIBLE);
		// This uses the same orderablePrice() call as the row click handlers, so the opening text
		// and later refreshes are computed the same way.
		priceTextView.setText(DalvoVelUtils.priceToString(mMenuItemPortioned.orderablePrice()));

		LinearLayout selectsOptionsLayout = (LinearLayout)dialogView.findViewById(R.id.selects_options_container);
		// The price view is passed in so that each toggle in the options container can rewrite it.
		setupSelectsOptionsContainer(selectsOptionsLayout, priceTextView);

		// With allowCustomise passed as false, an open restaurant gets only Back and Add to cart.
		return mRestaurantIsClosed ? createDialogForClosedRestaurant(builder) : createDialogForOpenRestaurant(builder, false);
	}

	private AlertDialog createDialogForClosedRestaurant(AlertDialog.Builder builder){
		// The single button has a null listener, so pressing it only closes the dialog and nothing
		// is added to the cart.
		builder.setPositiveButton(R.string.restaurant_unavailable_warning, null);
		return builder.create();
	}

	private AlertDialog createDialogForOpenRestaurant(final AbsoluteButtonsAlertDialog.Builder builder, boolean allowCustomise){
		builder.setAwayFromPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Back builds a new fragment from the same item and closed flag, so any toggles
				// already made on the item travel with it.
				final MenuItemPortionedDialogFragment fragment = MenuItemPortionedDialogFragment.newInstance(mMenuItemPortioned, mRestaurantIsClosed);
				fragment.show(getActivity().getSupportFragmentManager(), MenuItemPortionedDialogFragment.FRAGMENT_TAG);
			}
		});

		// hasOptions becomes true as soon as any option of any select reports hasOptions(); it
		// then stays true.
		if(allowCustomise){
			boolean hasOptions = false;
			for(MenuItemPortionedSelect select : mMenuItemPortioned.getSelects()){
				for(MenuItemPrice option : select.getSelectItems()){
					if(option.hasOptions()){
						hasOptions = true;
						break;
					}
				}
			}
			if(hasOptions){
				builder.setNextToPositiveButton(R.string.customise, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						createMenuItemPortionedOptionsDialog().show();
					}
				});
			}
		}

		// The cart receives mMenuItemPortioned with whatever adjustments were toggled in this
		// dialog.
		builder.setPositiveButton(R.string.add_to_cart, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((DalvoVelApplication)getActivity().getApplicationContext()).getShoppingCart().addMenuItemPortioned(builder.getContext(), mMenuItemPortioned);
			}
		});

		return builder.create();
	}

	/**
	 * Only each select's currently selected item is shown, and only when it has at least one minus
	 * or plus. For example, select A with one minus and no plus gets a header plus a minus block
	 * without a spacer, while select B with neither gets nothing.
	 */
	private void setupSelectsOptionsContainer(LinearLayout selectsOptionsLayout, final TextView descriptionPriceTextView){
		for (MenuItemPortionedSelect select : mMenuItemPortioned.getSelects()) {
			MenuItemPrice selectedItem = select.getSelectedItem();

			if(selectedItem.getMinuses().size() > 0 || selectedItem.getPluses().size() > 0) {
				LinearLayout currentSelectOptionsLayout = (LinearLayout)mInflater.inflate(R.layout.container_options, null);

				TextView textView = (TextView) currentSelectOptionsLayout.findViewById(R.id.options_text_view);
                textView.setText(selectedItem.displayName());

                if(selectedItem.getMinuses().size() > 0){
                    setupPlusesOrMinusesContainer(currentSelectOptionsLayout, selectedItem, selectedItem.getMinuses(), selectedItem.getSelectedMinuses(), descriptionPriceTextView, R.string.minuses_title);
                }
                if(selectedItem.getPluses().size() > 0){
                    // The spacer is added only in the plus branch, so a section that has only
                    // minuses ends without one.
                    setupPlusesOrMinusesContainer(currentSelectOptionsLayout, selectedItem, selectedItem.getPluses(), selectedItem.getSelectedPluses(), descriptionPriceTextView, R.string.pluses_title);

                    // Spacer to separate from next selectOptionsLayout
                    currentSelectOptionsLayout.addView(mInflater.inflate(R.layout.list_item_spacer, null));
                }

                selectsOptionsLayout.addView(currentSelectOptionsLayout);
            }
		}
	}

	/**
	 * Creates a nested block with a subheading from titleResId, then one checkable row and one
	 * grey divider for each adjustment, and appends the block to the select's section.
	 */
	private void setupPlusesOrMinusesContainer(LinearLayout currentSelectOptionsLayout, MenuItemPrice option, final List<MenuItemPriceAdjustment> plusesOrMinuses, final List<MenuItemPriceAdjustment> selectedPlusesOrMinuses, final TextView descriptionPriceTextView, int titleResId){
		LinearLayout plusesOrMinusesLayout = (LinearLayout)mInflater.inflate(R.layout.container_options, null);

		TextView optionsTextView = (TextView)plusesOrMinusesLayout.findViewById(R.id.options_text_view);
		// A normal typeface is forced here because this subheading reuses the same layout as the
		// select-name header.
		optionsTextView.setTypeface(null, Typeface.NORMAL);
		optionsTextView.setText(titleResId);

		for (final MenuItemPriceAdjustment adjustment : plusesOrMinuses) {
			final CheckableLinearLayout row = (CheckableLinearLayout) mInflater.inflate(R.layout.list_item_menu_item_price_option, null);

			TextView nameTextView = (TextView)row.findViewById(R.id.name_text_view);
			nameTextView.setText(adjustment.displayName());

			TextView priceTextView = (TextView)row.findViewById(R.id.price_text_view);
			priceTextView.setText(adjustment.displayPriceString());

			// The starting check state comes from membership in the selected list, tested with
			// contains(), which relies on the adjustment's equals().
			row.setChecked(selectedPlusesOrMinuses.contains(adjustment));
			row.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					// Each click flips membership: the first click adds the adjustment and checks
					// the row, and the next click removes it and unchecks the row. After that the
					// whole item's price is recomputed.
					if(selectedPlusesOrMinuses.contains(adjustment)){
						selectedPlusesOrMinuses.remove(adjustment);
						row.setChecked(false);
					} else {
						selectedPlusesOrMinuses.add(adjustment);
						row.setChecked(true);
					}
					descriptionPriceTextView.setText(DalvoVelUtils.priceToString(mMenuItemPortioned.orderablePrice()));
				}
			});
			plusesOrMinusesLayout.addView(row);

			View divider = mInflater.inflate(R.layout.divider_grey, null);
			plusesOrMinusesLayout.addView(divider);
		}

		currentSelectOptionsLayout.addView(plusesOrMinusesLayout);
	}
}
