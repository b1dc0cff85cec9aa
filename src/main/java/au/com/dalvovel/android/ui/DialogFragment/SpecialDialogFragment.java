/*
 * Shows a dialog for one special: title, description, price and one spinner per select group, each
 * choosing which item fills that group. newInstance puts the special and a restaurant-closed flag
 * into the fragment arguments, and onCreateDialog reads them back. When the restaurant is closed
 * the only button is an unavailable warning. Otherwise there are cancel and add-to-cart buttons,
 * plus a customise button that opens SpecialOptionsDialogFragment when the special has selects.
 * Each spinner change writes the chosen index into its select and calls updateUI, which shows
 * customise only when some chosen item has options and refreshes the price text.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.dalvovel.android.DalvoVelApplication;
import au.com.dalvovel.android.R;
import au.com.dalvovel.android.model.Special;
import au.com.dalvovel.android.model.SpecialSelect;
import au.com.dalvovel.android.model.SpecialSelectItem;
import au.com.dalvovel.android.ui.widget.AbsoluteButtonsAlertDialog;
import au.com.dalvovel.android.util.DalvoVelUtils;

import java.util.ArrayList;
import java.util.List;

public class SpecialDialogFragment extends DialogFragment {

    public static final String FRAGMENT_TAG = "au.com.dalvovel.android.ui.DialogFragment.SpecialDialogFragment";

    /**
     * Kept after creation so the spinner callbacks can reach the dialog's buttons and price view;
     * null until onCreateDialog assigns it.
     */
    private AlertDialog dialog;
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateDialog, so it is ready
     * when the content and select rows are inflated.
     */
    private LayoutInflater layoutInflater;

    private Special special;
    private boolean isRestaurantClosed;

    /**
     * Packs the special as a Serializable, together with the closed flag, into the arguments
     * bundle, so onCreateDialog can rebuild the same dialog if the fragment is recreated.
     */
    public static SpecialDialogFragment newInstance(Special special, boolean isRestaurantClosed) {
        SpecialDialogFragment specialDialogFragment = new SpecialDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable("au.com.dalvovel.android.Special", special);
        args.putBoolean("au.com.dalvovel.android.RestaurantClosed", isRestaurantClosed);
        specialDialogFragment.setArguments(args);

        return specialDialogFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        layoutInflater = LayoutInflater.from(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // These keys must match the ones written by newInstance; a fragment created without
        // arguments would fail here.
        special = (Special) args.getSerializable("au.com.dalvovel.android.Special");
        isRestaurantClosed = args.getBoolean("au.com.dalvovel.android.RestaurantClosed");

        AbsoluteButtonsAlertDialog.Builder dialogBuilder = new AbsoluteButtonsAlertDialog.Builder(getActivity());

        // Set title
        if (special.displayName() != null) {
            dialogBuilder.setTitle(special.displayName());
        }

        // Inflate view
        View contentView = layoutInflater.inflate(R.layout.dialog_special, null);
        dialogBuilder.setView(contentView);

        // Set menu item description view
        TextView descriptionView = (TextView) contentView.findViewById(R.id.description_text_view);
        String description = special.displayDescription();
        // A null or empty description leaves whatever text the layout already holds.
        if (description != null && description.length() > 0) {
            descriptionView.setText(description);
        }

        // Set price view
        TextView priceTextView = (TextView) contentView.findViewById(R.id.price_text_view);
        priceTextView.setText(special.displayPriceString());
        priceTextView.setVisibility(View.VISIBLE);

        // Populate selects container
        LinearLayout selectsContainer = (LinearLayout) contentView.findViewById(R.id.selects_container);
        // The select rows are built before dialog is assigned below, so spinner callbacks that
        // arrive early see a null dialog and the update methods skip their work.
        if (special.getSelects().size() > 0) {
            setupSelectsContainer(selectsContainer);

            selectsContainer.setVisibility(View.VISIBLE);
        } else {
            selectsContainer.setVisibility(View.GONE);
        }

        // Create dialog & setup dialog buttons according to whether the restaurant is open
        dialog = isRestaurantClosed ? createDialogForClosedRestaurant(dialogBuilder) : createDialogForOpenRestaurant(dialogBuilder, special.getSelects().size() > 0);

        return dialog;
    }

    /**
     * Update user interface
     */
    private void updateUI() {
        updateDialogButtons();
        updatePriceLabel();
    }

    /**
     * Update which dialog buttons (eg. "Customise" button) to display according to selected special selects
     */
    private void updateDialogButtons() {
        // Does nothing while dialog is still null, that is, before onCreateDialog has assigned it.
        if (dialog != null) {
            // "Customise" button
            Button nextToPositiveButton = AbsoluteButtonsAlertDialog.getNextToPositiveButton(dialog);

            // First check if selected items have options
            boolean selectedItemsHaveOptions = false;
            // Only the currently chosen item of each select is checked, and the loop stops at the
            // first one with options; with two selects where only the second's chosen item has
            // options, the button is shown.
            for (SpecialSelect select : special.getSelects()) {
                // Relies on each select's stored index lying within its item list.
                SpecialSelectItem selectedItem = select.getItems().get(select.getSelectedItemIndex());
                if (selectedItem.getMenuItemPrice().hasOptions()) {
                    selectedItemsHaveOptions = true;
                    break;
                }
            }

            if (selectedItemsHaveOptions) {
                nextToPositiveButton.setVisibility(View.VISIBLE);
            } else {
                nextToPositiveButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Update text label for price
     */
    private void updatePriceLabel() {
        if (dialog != null) {
            // Looked up through the dialog rather than kept from onCreateDialog; the text is
            // recomputed from the special, whose selections a spinner has just changed.
            TextView priceTextView = (TextView) dialog.findViewById(R.id.price_text_view);
            priceTextView.setText(special.displayPriceString());
            priceTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Create & setup dialog for closed restaurant
     */
    private AlertDialog createDialogForClosedRestaurant(AlertDialog.Builder dialogBuilder) {
        // Add "restaurant is unavailable" warning
        dialogBuilder.setPositiveButton(R.string.restaurant_unavailable_warning, null);

        // Create dialog
        return dialogBuilder.create();
    }

    /**
     * Create & setup dialog for open restaurant
     */
    private AlertDialog createDialogForOpenRestaurant(final AbsoluteButtonsAlertDialog.Builder dialogBuilder, boolean hasCustomise) {
        // Add "cancel" button
        dialogBuilder.setAwayFromPositiveButton(R.string.cancel, null);

        // Customise opens the options dialog with the same special and flag, so the options screen
        // starts from the selections made here.
        if (hasCustomise) {
            // Add "customise" button
            dialogBuilder.setNextToPositiveButton(R.string.customise, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    // Launch SpecialOptionsDialogFragment so user can choose options for this special select
                    SpecialOptionsDialogFragment fragment = SpecialOptionsDialogFragment.newInstance(special, isRestaurantClosed);
                    fragment.show(getActivity().getSupportFragmentManager(), SpecialOptionsDialogFragment.FRAGMENT_TAG);
                }
            });
        }

        // Add "add to cart" button
        dialogBuilder.setPositiveButton(R.string.add_to_cart, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // Add item to shopping cart
                ((DalvoVelApplication) getActivity().getApplicationContext()).getShoppingCart().addSpecial(dialogBuilder.getContext(), special);
            }
        });

        // Create dialog
        return dialogBuilder.create();
    }

    /**
     * Set up the selects container with views (TextView and Spinner) to enable selecting items
     */
    private void setupSelectsContainer(LinearLayout selectsContainer) {
        // One labelled spinner per select, added to the container in the order getSelects returns
        // them.
        for (final SpecialSelect select : special.getSelects()) {
            LinearLayout selectLayout = (LinearLayout) layoutInflater.inflate(R.layout.list_item_container, null);

            TextView spinnerTextView = (TextView) selectLayout.findViewById(R.id.spinner_text_view);
            // The label is "Select", then a space and the capitalised name when the name is
            // non-empty, then a colon; an empty name gives "Select:".
            spinnerTextView.setText("Select" + (select.getName().length() > 0 ? " " + DalvoVelUtils.capitalizeString(select.getName()) : "") + ":");

            Spinner spinner = (Spinner) selectLayout.findViewById(R.id.spinner);
            List<String> itemNames = new ArrayList<String>();
            for (SpecialSelectItem item : select.getItems()) {
                itemNames.add(item.displayName());
            }
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_special_select, itemNames);
            spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_special_select);
            spinner.setAdapter(spinnerArrayAdapter);
            // Preselects the stored index so a reopened dialog shows the earlier choice.
            spinner.setSelection(select.getSelectedItemIndex());
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Writes the chosen position into the model before updateUI, so button
                    // visibility and price are computed from the new choice.
                    select.setSelectedItemIndex(position);
                    updateUI();
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    // With nothing selected, the select falls back to its first item.
                    select.setSelectedItemIndex(0);
                    updateUI();
                }
            });

            selectsContainer.addView(selectLayout);
        }
    }

}
