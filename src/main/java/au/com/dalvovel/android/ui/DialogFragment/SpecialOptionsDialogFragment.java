/*
 * Shows the customisation step for a special. For each select group, the chosen item's minuses,
 * pluses, spiciness and named options are laid out as tappable rows and spinners. Every change is
 * written directly into the MenuItemPrice objects reached through the special, and the price line
 * is refreshed from the special after plus, minus and option changes. The special and closed flag
 * arrive through arguments set by newInstance. On an open restaurant, back reopens
 * SpecialDialogFragment and add-to-cart passes the same special to the application's shopping
 * cart.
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
import au.com.dalvovel.android.model.Special;
import au.com.dalvovel.android.model.SpecialSelect;
import au.com.dalvovel.android.model.SpecialSelectItem;
import au.com.dalvovel.android.ui.layout.CheckableLinearLayout;
import au.com.dalvovel.android.ui.widget.AbsoluteButtonsAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class SpecialOptionsDialogFragment extends DialogFragment {

    public static final String FRAGMENT_TAG = "au.com.dalvovel.android.ui.DialogFragment.SpecialOptionsDialogFragment";

    /**
     * Created in onCreateDialog before any of the setup methods run, since all of them inflate
     * rows with it.
     */
    private LayoutInflater mInflater;

    /**
     * Read from the arguments; every control mutates objects reached from it, so back and
     * add-to-cart both carry the user's choices.
     */
    private Special mSpecial;
    private boolean mRestaurantIsClosed;

    /**
     * Uses the same argument keys as SpecialDialogFragment, so either dialog can hand the special
     * and flag to the other unchanged.
     */
    public static SpecialOptionsDialogFragment newInstance(Special special, boolean restaurantIsClosed) {
        SpecialOptionsDialogFragment specialOptionsDialogFragment = new SpecialOptionsDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable("au.com.dalvovel.android.Special", special);
        args.putBoolean("au.com.dalvovel.android.RestaurantClosed", restaurantIsClosed);
        specialOptionsDialogFragment.setArguments(args);

        return specialOptionsDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        mSpecial = (Special) args.getSerializable("au.com.dalvovel.android.Special");
        mRestaurantIsClosed = args.getBoolean("au.com.dalvovel.android.RestaurantClosed");

        mInflater = LayoutInflater.from(getActivity());

        AbsoluteButtonsAlertDialog.Builder dialogBuilder = new AbsoluteButtonsAlertDialog.Builder(getActivity());

        // Inflate view
        View contentView = mInflater.inflate(R.layout.fragment_special_options_dialog, null);
        dialogBuilder.setView(contentView);

        // Set title
        dialogBuilder.setTitle(mSpecial.displayName());

        // Set description view
        TextView descriptionView = (TextView) contentView.findViewById(R.id.description_text_view);
        String description = mSpecial.displayDescription();
        // Falls back to the customise string when the special has no description, so this header
        // always has text.
        descriptionView.setText((description != null && description.length() > 0) ? description : getActivity().getString(R.string.customise));

        // Set price view
        TextView priceTextView = (TextView) contentView.findViewById(R.id.price_text_view);
        priceTextView.setVisibility(View.VISIBLE);
        priceTextView.setText(mSpecial.displayPriceString());

        // Populate special selects container with views for selected items
        LinearLayout specialSelectsContainer = (LinearLayout) contentView.findViewById(R.id.special_selects_container);
        // Each select adds at most one block, and only when its chosen item has options.
        for (SpecialSelect select : mSpecial.getSelects()) {
            populateSpecialSelectsContainer(specialSelectsContainer, select, priceTextView);
        }

        // Create dialog & setup dialog buttons according to whether the restaurant is open
        return mRestaurantIsClosed ? createDialogForClosedRestaurant(dialogBuilder) : createDialogForOpenRestaurant(dialogBuilder, false);
    }

    /**
     * Create & setup dialog when restaurant is closed
     */
    private AlertDialog createDialogForClosedRestaurant(AlertDialog.Builder dialogBuilder) {
        // Add "restaurant is unavailable" warning
        dialogBuilder.setPositiveButton(R.string.restaurant_unavailable_warning, null);

        // Create dialog
        return dialogBuilder.create();
    }

    /**
     * Create & setup dialog when restaurant is open
     */
    private AlertDialog createDialogForOpenRestaurant(final AbsoluteButtonsAlertDialog.Builder dialogBuilder, boolean hasCustomise) {
        // Add "back" button
        dialogBuilder.setAwayFromPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
            // Back shows a new SpecialDialogFragment built from mSpecial, so the selects screen
            // reopens with the current choices and options.
            @Override public void onClick(DialogInterface dialog, int which) {
                // Return to SpecialDialogFragment for this special
                SpecialDialogFragment fragment = SpecialDialogFragment.newInstance(mSpecial, mRestaurantIsClosed);
                fragment.show(getActivity().getSupportFragmentManager(), SpecialDialogFragment.FRAGMENT_TAG);
            }
        });

        if (hasCustomise) {
            // ** Add "Customise" button
            dialogBuilder.setNextToPositiveButton(R.string.customise, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // Launch SpecialOptionsDialogFragment so user can choose options for this special
                    SpecialOptionsDialogFragment fragment = SpecialOptionsDialogFragment.newInstance(mSpecial, mRestaurantIsClosed);
                    fragment.show(getActivity().getSupportFragmentManager(), SpecialOptionsDialogFragment.FRAGMENT_TAG);
                }
            });
        }

        // Add "add to cart" button
        dialogBuilder.setPositiveButton(R.string.add_to_cart, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // Add item to shopping cart
                ((DalvoVelApplication) getActivity().getApplicationContext()).getShoppingCart().addSpecial(dialogBuilder.getContext(), mSpecial);
            }
        });

        // Create dialog
        return dialogBuilder.create();
    }

    /**
     * Populate special select container with views for selected items
     * @param specialSelectsContainer container for selected options
     * @param selectedSpecialSelect current selected item to fetch options for
     * @param descriptionPriceTextView price to update when selections are made
     */
    private void populateSpecialSelectsContainer(LinearLayout specialSelectsContainer, SpecialSelect selectedSpecialSelect, TextView descriptionPriceTextView) {
        // Fetch current selected item details from which to create container
        SpecialSelectItem selectedItem = selectedSpecialSelect.getItems().get(selectedSpecialSelect.getSelectedItemIndex());
        MenuItemPrice selectedMenuItemPrice = selectedItem.getMenuItemPrice();

        // Items without options add nothing, so a special with no customisable choices leaves the
        // container empty.
        if (selectedMenuItemPrice.hasOptions()) {
            LinearLayout optionsContainer = (LinearLayout) mInflater.inflate(R.layout.container_options, null);

            // Set up title for container
            TextView optionsTextView = (TextView) optionsContainer.findViewById(R.id.options_text_view);
            optionsTextView.setText(selectedMenuItemPrice.displayName());

            // Set up optional minuses
            if (selectedMenuItemPrice.getMinuses().size() > 0) {
                setupSpecialSelectContainerWithPlusesOrMinuses(optionsContainer, selectedMenuItemPrice.getMinuses(), selectedMenuItemPrice.getSelectedMinuses(), descriptionPriceTextView, getString(R.string.minuses_title));
            }

            // Set up optional pluses
            if (selectedMenuItemPrice.getPluses().size() > 0) {
                setupSpecialSelectContainerWithPlusesOrMinuses(optionsContainer, selectedMenuItemPrice.getPluses(), selectedMenuItemPrice.getSelectedPluses(), descriptionPriceTextView, getString(R.string.pluses_title));
            }

            // Set up optional spiciness
            if (selectedMenuItemPrice.getMenuItem().canSelectSpiciness()) {
                setupSpecialSelectContainerWithSpiciness(optionsContainer, selectedMenuItemPrice);
            }

            // Set up optional options
            if (selectedMenuItemPrice.getOptions().size() > 0) {
                setupSpecialSelectContainerWithOptions(optionsContainer, selectedMenuItemPrice, descriptionPriceTextView);
            }

            // Add container to the parent container
            specialSelectsContainer.addView(optionsContainer);
        }
    }

    /**
     * Builds a titled block of checkable rows, one per adjustment, whose checked state mirrors
     * membership in selectedPlusesOrMinuses. The list passed in is mutated directly, so changes
     * land on whatever object owns that list.
     */
    private void setupSpecialSelectContainerWithPlusesOrMinuses(LinearLayout specialSelectContainer, List<MenuItemPriceAdjustment> plusesOrMinuses, final List<MenuItemPriceAdjustment> selectedPlusesOrMinuses, final TextView descriptionPriceTextView, String title) {
        LinearLayout optionsContainer = (LinearLayout) mInflater.inflate(R.layout.container_options, null);

        // Setup title
        TextView titleTextView = (TextView) optionsContainer.findViewById(R.id.options_text_view);
        // Forces a normal typeface on this section title, which shares its layout with the item
        // heading.
        titleTextView.setTypeface(null, Typeface.NORMAL);
        titleTextView.setText(title);

        // Add views for each plus or minus
        for (final MenuItemPriceAdjustment plusOrMinus : plusesOrMinuses) {
            final CheckableLinearLayout listItemView = (CheckableLinearLayout) mInflater.inflate(R.layout.list_item_menu_item_price_option, null);

            // Set label
            TextView nameTextView = (TextView) listItemView.findViewById(R.id.option_text_view);
            nameTextView.setText(plusOrMinus.displayName());

            // Set price
            TextView priceTextView = (TextView) listItemView.findViewById(R.id.price_text_view);
            priceTextView.setText(plusOrMinus.displayPriceString());

            // Set checked state
            listItemView.setChecked(selectedPlusesOrMinuses.contains(plusOrMinus));

            // Handle on click to apply plus or minus
            listItemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Toggle: tapping an unselected adjustment adds it and checks the row, and a
                    // second tap removes it and unchecks the row. The contains check keeps
                    // duplicates out of the list; contains and remove compare with equals.
                    if (selectedPlusesOrMinuses.contains(plusOrMinus)) {
                        selectedPlusesOrMinuses.remove(plusOrMinus);
                        listItemView.setChecked(false);
                    } else {
                        selectedPlusesOrMinuses.add(plusOrMinus);
                        listItemView.setChecked(true);
                    }

                    // The price is recomputed from the whole special after every toggle.
                    descriptionPriceTextView.setText(mSpecial.displayPriceString());
                }
            });

            // Add to container
            optionsContainer.addView(listItemView);
            // A grey divider follows every row, including the last.
            optionsContainer.addView(mInflater.inflate(R.layout.divider_grey, null));
        }

        // Add container to parent container
        specialSelectContainer.addView(optionsContainer);
    }

    private void setupSpecialSelectContainerWithSpiciness(LinearLayout specialSelectContainer, final MenuItemPrice selectedMenuItemPrice) {
        LinearLayout spicinessContainer = (LinearLayout) mInflater.inflate(R.layout.spiciness_container, null);

        Spinner spicinessSpinner = (Spinner) spicinessContainer.findViewById(R.id.spiciness_spinner);
        ArrayAdapter<CharSequence> spicinessArrayAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.spiciness, android.R.layout.simple_spinner_item);
        spicinessArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spicinessSpinner.setAdapter(spicinessArrayAdapter);
        // Every build starts at position 1 and writes MEDIUM into the item, replacing any
        // spiciness chosen before, so reopening the dialog resets it.
        spicinessSpinner.setSelection(1);
        selectedMenuItemPrice.setSelectedSpiciness(MenuItemPrice.SpicinessType.MEDIUM);
        spicinessSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions 0, 1 and 2 map to MILD, MEDIUM and HOT; any other position leaves the
                // stored value unchanged. Unlike the other controls, no price refresh happens
                // here.
                switch (position) {
                    case 0:
                        selectedMenuItemPrice.setSelectedSpiciness(MenuItemPrice.SpicinessType.MILD);
                        break;
                    case 1:
                        selectedMenuItemPrice.setSelectedSpiciness(MenuItemPrice.SpicinessType.MEDIUM);
                        break;
                    case 2:
                        selectedMenuItemPrice.setSelectedSpiciness(MenuItemPrice.SpicinessType.HOT);
                        break;
                }
            }
            @Override public void onNothingSelected(AdapterView<?> adapterView) {
                // Nothing selected falls back to MEDIUM, matching the default set above.
                selectedMenuItemPrice.setSelectedSpiciness(MenuItemPrice.SpicinessType.MEDIUM);
            }
        });

        // Add container to parent container
        specialSelectContainer.addView(spicinessContainer);
    }

    /**
     * One spinner per named option, each listing its adjustments by name. Adapter positions line
     * up with the adjustments list, so a position is used directly as the adjustment index.
     */
    private void setupSpecialSelectContainerWithOptions(LinearLayout specialSelectContainer, final MenuItemPrice selectedMenuItemPrice, final TextView descriptionPriceTextView) {
        for (final MenuItemPriceOption option : selectedMenuItemPrice.getOptions()) {
            LinearLayout spinnerLayout = (LinearLayout) mInflater.inflate(R.layout.list_item_container, null);

            // Setup header for spinner
            TextView spinnerTextView = (TextView) spinnerLayout.findViewById(R.id.spinner_text_view);
            spinnerTextView.setText(option.getName());

            // Setup spinner with option adjustments
            Spinner spinner = (Spinner) spinnerLayout.findViewById(R.id.spinner);
            List<String> optionAdjustmentNames = new ArrayList<String>();
            for (MenuItemPriceAdjustment adjustment : option.getAdjustments()) {
                optionAdjustmentNames.add(adjustment.getName());
            }
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, optionAdjustmentNames);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerArrayAdapter);
            // Starts from the stored index so an earlier choice survives a reopen.
            spinner.setSelection(option.getSelectedAdjustmentIndex());
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Stores the position and recomputes the price; choosing the second adjustment
                    // stores 1.
                    option.setSelectedAdjustmentIndex(position);
                    descriptionPriceTextView.setText(mSpecial.displayPriceString());
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // With nothing selected the first adjustment becomes the choice, and the price
                    // label is left as it was.
                    option.setSelectedAdjustmentIndex(0);
                }
            });

            // Add spinner to parent container
            specialSelectContainer.addView(spinnerLayout);
        }
    }

}
