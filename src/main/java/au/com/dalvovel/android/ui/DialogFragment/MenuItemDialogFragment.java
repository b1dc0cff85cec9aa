/*
 * Shows a dialog listing the price variants of one menu item as a single-choice list, with a
 * description header when there is one, and lets the user add the checked variant to the shopping
 * cart or open a customise dialog for it. onCreateDialog reads the menu item, closed flag and
 * default index from the fragment arguments. A closed restaurant gets the list without radio
 * buttons and one warning button. An open one gets cancel, add-to-cart and, when any variant has
 * options, customise buttons. Those buttons follow the checked row: they are set when the dialog
 * is shown and again on every row click.
 */
package au.com.dalvovel.android.ui.DialogFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.dalvovel.android.DalvoVelApplication;
import au.com.dalvovel.android.R;
import au.com.dalvovel.android.model.MenuItem;
import au.com.dalvovel.android.model.MenuItemPrice;
import au.com.dalvovel.android.ui.widget.AbsoluteButtonsAlertDialog;

import java.util.List;

public class MenuItemDialogFragment extends DialogFragment {
	
	/**
	 * Also used as the prefix of the argument keys below, so the keys cannot clash with another
	 * fragment's keys.
	 */
	public static final String FRAGMENT_TAG = "au.com.dalvovel.android.ui.DialogFragment.MenuItemDialogFragment";

	private static final String ARG_KEY_MENU_ITEM = FRAGMENT_TAG + ".MenuItem";
	private static final String ARG_KEY_RESTAURANT_CLOSED = FRAGMENT_TAG + ".RestaurantClosed";
	private static final String ARG_KEY_SELECTED_INDEX = FRAGMENT_TAG + ".SelectedIndex";
	
	private LayoutInflater mInflater;
	private MenuItem mMenuItem;
	private boolean mRestaurantIsClosed;
    private int mDefaultSelectedIndex;
    
    /**
     * defaultSelectedIndex is a ListView position, so it counts the description header row when
     * there is one; a negative value means no row starts checked.
     */
    public static MenuItemDialogFragment newInstance(MenuItem menuItem, boolean restaurantIsClosed, int defaultSelectedIndex) {
    	MenuItemDialogFragment frag = new MenuItemDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_KEY_MENU_ITEM, menuItem);
        args.putBoolean(ARG_KEY_RESTAURANT_CLOSED, restaurantIsClosed);
        args.putInt(ARG_KEY_SELECTED_INDEX, defaultSelectedIndex);
        frag.setArguments(args);
        return frag;
    }
 
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// onAttach runs before onCreateDialog, so the inflater is ready when the header view is
    	// built.
    	mInflater = LayoutInflater.from(activity);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {    	    	    	

    	Bundle args = getArguments();
    	mMenuItem = (MenuItem)args.getSerializable(ARG_KEY_MENU_ITEM);
    	mRestaurantIsClosed = args.getBoolean(ARG_KEY_RESTAURANT_CLOSED);
        mDefaultSelectedIndex = args.getInt(ARG_KEY_SELECTED_INDEX);

        AbsoluteButtonsAlertDialog.Builder builder = new AbsoluteButtonsAlertDialog.Builder(getActivity());
        if (mMenuItem.displayName() != null) {
            builder.setTitle(mMenuItem.displayName());
        }

        //Create the list view that will sit inside the alert dialog.
        final ListView listView = new ListView(getActivity());
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        //Set up header view for description (in the case where a description is present).
        String description = mMenuItem.displayDescription();
        if(description != null && description.length() > 0) {
            View headerView = mInflater.inflate(R.layout.header_view_description, null);
            TextView descriptionTextView = (TextView)headerView.findViewById(R.id.description_text_view);
            descriptionTextView.setText(description);

            // Passing false makes the header unselectable. It still takes position 0, so every
            // price row moves down by one position.
            listView.addHeaderView(headerView, null, false);
        }

        //Populate list view with MenuItemPrices and put that inside the alert dialog builder.
        listView.setAdapter(new MenuItemPriceListAdapter(getActivity(), 0, mMenuItem.getMenuItemPrices(), mRestaurantIsClosed));
        builder.setView(listView);

        if(mRestaurantIsClosed) {
        	//If the restaurant is closed, only allow the user to view the selections
        	//without the ability to add to cart.
        	return createDialogForClosedRestaurant(builder);
        } else {
            //If the restaurant is open, allow the user to select for or customize their item as well as the
            //ability to add to cart.
            return createDialogForOpenRestaurant(builder, listView);
        }
    }

    /**
     * getAdapter returns the header-wrapping adapter, so getItem takes the raw checked position.
     * For example, with a description header, checked position 1 gives the first price.
     */
    private MenuItemPrice getSelectedMenuItemPrice(ListView listView) {
        return (MenuItemPrice)listView.getAdapter().getItem(listView.getCheckedItemPosition());
    }

    private AlertDialog createDialogForClosedRestaurant(AlertDialog.Builder builder) {
        // The only button shows the warning text, and its null listener just dismisses the dialog.
        builder.setPositiveButton(R.string.restaurant_unavailable_warning, null);
        return builder.create();
    }

    private AlertDialog createDialogForOpenRestaurant(
            final AbsoluteButtonsAlertDialog.Builder builder, final ListView listView) {
        builder.setAwayFromPositiveButton(R.string.cancel, null);

        // The customise button is created only if at least one variant has options;
        // configureDialogButtons later hides or relabels it for the checked variant.
        boolean hasOptions = false;
        for(MenuItemPrice mip : mMenuItem.getMenuItemPrices()) {
            if(mip.hasOptions()) {
                hasOptions = true;
                break;
            }
        }

        if(hasOptions) {
            builder.setNextToPositiveButton(R.string.customise, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Create and show the option customize dialog when the customize button is clicked.
                    MenuItemPriceDialogFragment dialogFragment = MenuItemPriceDialogFragment
                            .newInstance(getSelectedMenuItemPrice(listView), mRestaurantIsClosed, listView.getCheckedItemPosition());
                    // The checked position is passed on so the customise dialog can tell which row
                    // was chosen.
                    dialogFragment.show(getActivity().getSupportFragmentManager(), MenuItemPriceDialogFragment.FRAGMENT_TAG);
                }
            });
        }

        builder.setPositiveButton(R.string.add_to_cart, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MenuItemPrice mip = getSelectedMenuItemPrice(listView);
                DalvoVelApplication app = (DalvoVelApplication)getActivity().getApplicationContext();
                // The builder's context is passed to the cart rather than the application context
                // used to reach the cart.
                app.getShoppingCart().addMenuItemPrice(builder.getContext(), mip);
            }
        });

        //A list item click is used to determine which button is hidden and which is activated.
        final AlertDialog dialog = builder.create();

        // Buttons are configured in onShow because the dialog's buttons are only available once
        // the dialog has been shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // With no default index nothing is checked, and configureDialogButtons(null)
                // disables both action buttons until a row is clicked.
                if(mDefaultSelectedIndex >= 0) {
                    listView.setItemChecked(mDefaultSelectedIndex, true);
                    configureDialogButtons(dialog, getSelectedMenuItemPrice(listView));
                } else {
                    configureDialogButtons(dialog, null);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Writing the clicked position back into the arguments means a recreated fragment
                // reads it as mDefaultSelectedIndex and checks the same row again.
                getArguments().putInt(ARG_KEY_SELECTED_INDEX, position);
                configureDialogButtons(dialog, getSelectedMenuItemPrice(listView));
            }
        });

        return dialog;
    }

    //This configures the buttons of this dialog depending on the value of the selected menu item price.
    private void configureDialogButtons(AlertDialog dialog, MenuItemPrice mip) {
        Button customizeButton = AbsoluteButtonsAlertDialog.getNextToPositiveButton(dialog);
        Button addToCartButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // Cases, in order: nothing checked disables both buttons. A variant that must be
        // customised shows "select option" and disables add-to-cart. A variant with options
        // enables both buttons. Any other variant hides customise and enables only add-to-cart.
        if (mip == null) {
            //No item selected.
            customizeButton.setEnabled(false);
            addToCartButton.setEnabled(false);
        } else if (mip.forceCustomise()) {
            //Disable add to cart button, show customize button and change text to "Select Option"
            customizeButton.setText(R.string.select_option);
            customizeButton.setVisibility(View.VISIBLE);
            customizeButton.setEnabled(true);

            addToCartButton.setVisibility(View.VISIBLE);
            addToCartButton.setEnabled(false);
        } else if (mip.hasOptions()) {
            //Show both the customize and positive buttons.
            customizeButton.setText(R.string.customise);
            customizeButton.setVisibility(View.VISIBLE);
            customizeButton.setEnabled(true);

            addToCartButton.setVisibility(View.VISIBLE);
            addToCartButton.setEnabled(true);
        } else {
            //Hide customize button and only show add to cart button.
            customizeButton.setVisibility(View.GONE);

            customizeButton.setEnabled(false);
            addToCartButton.setVisibility(View.VISIBLE);
            addToCartButton.setEnabled(true);
        }
    }
    
    /**
     * Builds each row from a MenuItemPrice. It is an inner class so it can read the outer
     * mMenuItem for the diet icons.
     */
    private class MenuItemPriceListAdapter extends ArrayAdapter<MenuItemPrice> {

    	private LayoutInflater mInflater;
    	private boolean mRestaurantIsClosed;
    	
		private MenuItemPriceListAdapter(Context context, int textViewResourceId,
				List<MenuItemPrice> objects, boolean restaurantIsClosed) {
			// The resource id 0 is never used, because getView is overridden and inflates its own
			// row layout.
			super(context, textViewResourceId, objects);
			
			mInflater = LayoutInflater.from(context);
			mRestaurantIsClosed = restaurantIsClosed;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is. Every view's text and visibility is set below, so
			// no value from its previous item is left behind.
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_menu_item_price, parent, false);
			}
			
			MenuItemPrice mip = getItem(position);
			TextView textView = (TextView)convertView.findViewById(R.id.title_text_view);
			textView.setText(mip.getDescription());
			
			textView = (TextView)convertView.findViewById(R.id.subtitle_text_view);
			textView.setText(mip.displayDescription());
			// An empty subtitle is hidden so the row does not keep a blank line.
			if(TextUtils.isEmpty(mip.displayDescription())) {
				textView.setVisibility(View.GONE);
			} else {
				textView.setVisibility(View.VISIBLE);
			}
			
			textView = (TextView)convertView.findViewById(R.id.price_text_view);
			textView.setText(mip.displayPriceString());

			ImageView icon = (ImageView)convertView.findViewById(R.id.chilli_icon);
			// The chilli and vegetarian flags come from the enclosing menu item, so all rows show
			// the same icons.
			icon.setVisibility(mMenuItem.isChilli() ? View.VISIBLE : View.GONE);
			
			icon = (ImageView)convertView.findViewById(R.id.vegetarian_icon);
			icon.setVisibility(mMenuItem.isVegetarian() ? View.VISIBLE : View.GONE);

			CheckedTextView radioButton = (CheckedTextView)convertView.findViewById(R.id.radio_button);
			// Radio buttons are hidden when closed, matching the closed dialog, which has no
			// buttons that act on a selection.
			if(mRestaurantIsClosed) {
				radioButton.setVisibility(View.GONE);
			} else {
				radioButton.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}
    }
}
