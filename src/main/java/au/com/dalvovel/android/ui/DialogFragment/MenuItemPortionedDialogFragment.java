package au.com.dalvovel.android.ui.DialogFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
import au.com.dalvovel.android.model.MenuItemPortioned;
import au.com.dalvovel.android.model.MenuItemPortionedSelect;
import au.com.dalvovel.android.model.MenuItemPrice;
import au.com.dalvovel.android.ui.widget.AbsoluteButtonsAlertDialog;
import au.com.dalvovel.android.util.DalvoVelUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Builds one spinner per select of a portioned item. The first spinner picks from every item, and
 * the others show only items sharing the first spinner's size type.
 */
public class MenuItemPortionedDialogFragment extends DialogFragment {

	public static final String FRAGMENT_TAG = "au.com.dalvovel.android.ui.DialogFragment.MenuItemPortionedDialogFragment";
	
	private LayoutInflater mInflater;
	private MenuItemPortioned mMenuItemPortioned;
	private boolean mRestaurantIsClosed;
	
	//The first spinner lists all items; the other spinners list only the items
	//matching the size type selected in the first spinner.
	private List<MenuItemPrice> mAllMenuItemPrices = new ArrayList<MenuItemPrice>();		//Master list of all possible types of items.
	/**
	 * Every spinner after the first uses this one list instance as its adapter data, so refilling
	 * it changes all of them at once.
	 */
	private List<MenuItemPrice> mSizeFilteredMenuItemPrices = new ArrayList<MenuItemPrice>();
	private List<Spinner> mSizeFilteredSpinners = new ArrayList<Spinner>();
	private List<TextView> mDescriptionTextViews = new ArrayList<TextView>();
	
	private TextView mDescriptionPriceTextView;
	
	public static MenuItemPortionedDialogFragment newInstance(MenuItemPortioned portioned, boolean restaurantIsClosed) {
		MenuItemPortionedDialogFragment dialogFragment = new MenuItemPortionedDialogFragment();
		Bundle args = new Bundle();
		// These keys are literals and must match the ones read in onCreateDialog.
		args.putSerializable("au.com.dalvovel.android.menu_item_portioned", portioned);
		args.putBoolean("au.com.dalvovel.android.RestaurantClosed", restaurantIsClosed);
		dialogFragment.setArguments(args);
		return dialogFragment;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		mMenuItemPortioned = (MenuItemPortioned)args.getSerializable("au.com.dalvovel.android.menu_item_portioned");
		mRestaurantIsClosed = args.getBoolean("au.com.dalvovel.android.RestaurantClosed");
		mInflater = LayoutInflater.from(getActivity());
		
		return createMenuItemPortionedDialog();
	}

	private AlertDialog createDialogForClosedRestaurant(AlertDialog.Builder builder) {
		builder.setPositiveButton(R.string.restaurant_unavailable_warning, null);
		return builder.create();
	}
	
	private AlertDialog createDialogForOpenRestaurant(final AbsoluteButtonsAlertDialog.Builder builder, boolean customiseButton) {
		builder.setAwayFromPositiveButton(R.string.cancel, null);

        if(customiseButton) {
            //Only create a customize button if there is actually an option to be made
            //Iterate through the selects to check for any MenuItemPrice that has options making it customizable.
            boolean hasOptions = false;
            // break leaves only the inner loop. The outer loop keeps going, but hasOptions stays
            // true.
            for(MenuItemPortionedSelect select : mMenuItemPortioned.getSelects()) {
                for(MenuItemPrice mip : select.getSelectItems()) {
                    if(mip.hasOptions()) {
                        hasOptions = true;
                        break;
                    }
                }
            }

            if(hasOptions) {
                builder.setNextToPositiveButton(R.string.customise, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Create and show the option customize dialog when the customize button is clicked.
                        MenuItemPortionedOptionsDialogFragment dialogFragment = MenuItemPortionedOptionsDialogFragment
                                .newInstance(mMenuItemPortioned, mRestaurantIsClosed);
                        dialogFragment.show(getActivity().getSupportFragmentManager(), MenuItemPortionedOptionsDialogFragment.FRAGMENT_TAG);
                    }
                });
            }
        }

		builder.setPositiveButton(R.string.add_to_cart, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DalvoVelApplication app = (DalvoVelApplication)getActivity().getApplicationContext();
				app.getShoppingCart().addMenuItemPortioned(builder.getContext(), mMenuItemPortioned);
			}
		});
		
		return builder.create();
	}
	
	private AlertDialog createMenuItemPortionedDialog() {
		Context context = getActivity();
		AbsoluteButtonsAlertDialog.Builder builder = new AbsoluteButtonsAlertDialog.Builder(context);
		builder.setTitle(mMenuItemPortioned.displayName());
		
		View contentView = mInflater.inflate(R.layout.dialog_menu_item_portioned, null);
		builder.setView(contentView);
		
		//Bind description and item price to text views.
		TextView descriptionTextView = (TextView)contentView.findViewById(R.id.description_text_view);
		descriptionTextView.setVisibility(View.GONE);
		
		mDescriptionPriceTextView = (TextView)contentView.findViewById(R.id.price_text_view);
		mDescriptionPriceTextView.setVisibility(View.VISIBLE);
		// This is the price before any spinner callback runs; the callbacks below refresh it.
		mDescriptionPriceTextView.setText(DalvoVelUtils.priceToString(mMenuItemPortioned.orderablePrice()));
		
		//Container for all views that are dynamically generated to allow selection of
		//preparation choices and add-ons. (e.g. size, meat choice, add-ons etc).
		LinearLayout selectsContainer = (LinearLayout)contentView.findViewById(R.id.selects_container);
		// With no selects, the container is hidden and no spinner is built.
		if(mMenuItemPortioned.getSelects().size() > 0) {
			setupSelectsContainer(selectsContainer);
			selectsContainer.setVisibility(View.VISIBLE);
		} else {
            //Hide option.
            selectsContainer.setVisibility(View.GONE);
		}
		
		if(mRestaurantIsClosed) {
			return createDialogForClosedRestaurant(builder);
		} else {
			// The customise check is always requested here.
			return createDialogForOpenRestaurant(builder, true);
		}
	}
	
	private void setupSelectsContainer(LinearLayout selectsContainer) {
		//Dynamically generate views for preparation selections for portioned items.
		
		//Use a linked list to keep references in the order of creation and use for binding spinners to save index.
		List<Spinner> spinners = new LinkedList<Spinner>();
		
		Spinner spinner;
		for(int i=0;i<mMenuItemPortioned.getSelects().size();i++) {
			MenuItemPortionedSelect select = mMenuItemPortioned.getSelects().get(i);
			
			//Inflate the view containing a text view and spinner and fill data.
			LinearLayout selectContainer = (LinearLayout)mInflater.inflate(R.layout.list_item_container, null);
			TextView textView = (TextView)selectContainer.findViewById(R.id.spinner_text_view);
			textView.setText(select.displayDescription() + ":");
			
			spinner = (Spinner)selectContainer.findViewById(R.id.spinner);
			final TextView descriptionTextView = (TextView)selectContainer.findViewById(R.id.select_description_text_view);
			mDescriptionTextViews.add(descriptionTextView);
			
			//Bind item listener for text views.
			ArrayAdapter<MenuItemPrice> adapter;
			
			final int index = i;
			
			// The first select is the size selector. It alone lists every item, and until a size
			// is chosen its items also fill the list shared by the other spinners.
			if(i == 0) {
				mAllMenuItemPrices.clear();
				mAllMenuItemPrices.addAll(select.getSelectItems());
				
				mSizeFilteredMenuItemPrices.clear();
				mSizeFilteredMenuItemPrices.addAll(select.getSelectItems());
				
				adapter = new ArrayAdapter<MenuItemPrice>(getActivity(), android.R.layout.simple_spinner_item, mAllMenuItemPrices);
				
				//Changing the selection in the first spinner updates the data set of the
				//other spinners to match the size selected here.
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {				
						MenuItemPrice mip = (MenuItemPrice)parent.getItemAtPosition(position);
						
						MenuItemPortionedSelect select = mMenuItemPortioned.getSelects().get(index);
						// The choice is stored on the model select, where orderablePrice() and the
						// cart read it.
						select.setSelectedMenuItemPriceId(mip.getId());

						// The other spinners are refiltered first. Their listeners store the new
						// selected ids, so the price set below already reflects them.
						updateSpinnersDataSet(mip);
						
						String description = mip.getMenuItem().displayDescription();
						if(description != null && description.length() > 0) {
							descriptionTextView.setText(description);
							descriptionTextView.setVisibility(View.VISIBLE);
						} else {
							descriptionTextView.setVisibility(View.GONE);
						}
						
						mDescriptionPriceTextView.setText(DalvoVelUtils.priceToString(mMenuItemPortioned.orderablePrice()));
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						
					}
				});
			
			} else {
				adapter = new ArrayAdapter<MenuItemPrice>(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<MenuItemPrice>(mSizeFilteredMenuItemPrices));
						
				mSizeFilteredSpinners.add(spinner);
				
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						MenuItemPrice mip = (MenuItemPrice)parent.getItemAtPosition(position);
						
						MenuItemPortionedSelect select = mMenuItemPortioned.getSelects().get(index);
						select.setSelectedMenuItemPriceId(mip.getId());

						String description = mip.getMenuItem().displayDescription();
						if(description != null && description.length() > 0) {
							descriptionTextView.setText(description);
							descriptionTextView.setVisibility(View.VISIBLE);
						} else {
							descriptionTextView.setVisibility(View.GONE);
						}
						
						mDescriptionPriceTextView.setText(DalvoVelUtils.priceToString(mMenuItemPortioned.orderablePrice()));
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						
					}
				});
			}
			
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);			
			spinner.setAdapter(adapter);
			
			selectsContainer.addView(selectContainer);
			spinners.add(spinner);
		}
		
		//Apply the previously selected selection index.
		for(int i=spinners.size()-1;i>=0;i--) {
			spinner = spinners.get(i);
			MenuItemPortionedSelect select = mMenuItemPortioned.getSelects().get(i);
			List<MenuItemPrice> itemPriceList;
			if(i == 0) {
				itemPriceList = mAllMenuItemPrices;
			} else {
				itemPriceList = mSizeFilteredMenuItemPrices;
			}
			
			if(select.getSelectedItem() != null) {
				for(int j=0;j<itemPriceList.size();j++) {
					// Items are matched by id. If no id matches, the spinner stays at its first
					// item.
					if(itemPriceList.get(j).getId() == select.getSelectedItem().getId()) {
						spinner.setSelection(j);
						break;
					}
				}
			}
		}
	}
	
	private void updateSpinnersDataSet(MenuItemPrice mip) {
		//Update all other spinners to use a dataset of the 
		//MenuItemPrice objects matching the size type name.
		String sizeType = mip.getSizeType();

		//Filter the data set.
		List<MenuItemPrice> filteredItems = new ArrayList<MenuItemPrice>();
		for(MenuItemPrice item : mAllMenuItemPrices) {
			// The selected item's size type must be non-null. Items with a null size type never
			// match.
			if(sizeType.equals(item.getSizeType())) {
				filteredItems.add(item);
			}
		}
		
		MenuItemPrice previousSelection;
		for(Spinner spinner : mSizeFilteredSpinners) {
			// getSelectedItem looks up the spinner's position in its own list, so it is read
			// before that list is replaced below.
			previousSelection = (MenuItemPrice)spinner.getSelectedItem();
			
			// Defaults to index 0 when the spinner has nothing selected.
			int indexToSelect = 0;
			if(previousSelection != null) {
				indexToSelect = indexToBestMatch(filteredItems, previousSelection);
			}
			
			//Update this spinner's own data set.
			mSizeFilteredMenuItemPrices.clear();
			mSizeFilteredMenuItemPrices.addAll(filteredItems);
			@SuppressWarnings("unchecked")
			ArrayAdapter<MenuItemPrice> adapter = (ArrayAdapter<MenuItemPrice>)spinner.getAdapter();
			adapter.clear();
			adapter.addAll(filteredItems);
			
			//Change the selection.
			spinner.setSelection(indexToSelect);
			// onItemSelected fires only when the position changes, so it is called directly here.
			// The index may stay the same while the item at it is now a different size, and the
			// select's stored id must follow that item.
			if(spinner.getOnItemSelectedListener() != null) {
				spinner.getOnItemSelectedListener().onItemSelected(spinner, spinner.getSelectedView(), indexToSelect, 0);
			}
		}
	}
	
	/**
	 * Returns the index of the first filtered item whose menu item name equals the previous
	 * selection's, or 0 when none does. For example, a previous "Beef" against a filtered list
	 * ["Chicken", "Beef"] gives 1, and against ["Chicken", "Lamb"] gives 0.
	 */
	private int indexToBestMatch(List<MenuItemPrice> filteredItems, MenuItemPrice previousSelection) {
		//Attempt to find close match based on food name. If no match, choose the first item.
		String previousName = previousSelection.getMenuItem().getName();
		
		for(int i=0; i < filteredItems.size(); i++) {
			String menuItemName = filteredItems.get(i).getMenuItem().getName();
			if(menuItemName.equals(previousName)) {
				return i;
			}
		}
		return 0;
	}
}
