/*
 * A choice group inside a special that holds its candidate items and the index of the chosen one.
 * The constructor and toJSONObject both carry that index. The display, description, price and
 * order methods all read the item at selectedItemIndex. setSelectedItemIndex, which
 * Special.configureWithReorderJSON calls, therefore changes what each of them reports.
 */
package au.com.dalvovel.android.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialSelect implements Cellable, Serializable {

	private static final String ITEMS_FIELD = "items";

	private static final String ID_FIELD = "id";
	private static final String NAME_FIELD = "name";

	private static final String SELECTED_ITEM_INDEX_FIELD = "selectedItemIndex";

	private List<SpecialSelectItem> specialSelectItems;

	private int id;
	private String name;

	/**
	 * Nothing here checks this against the list size. Callers must keep it in range for
	 * generateOrderJSON and orderableDescription, which index the list directly.
	 */
	private int selectedItemIndex = 0;

	public SpecialSelect(JSONObject jsonObject, RestaurantSummary.OrderType orderType) {

		this.specialSelectItems = new ArrayList<SpecialSelectItem>();

		this.id = jsonObject.optInt(ID_FIELD);
		this.name = jsonObject.optString(NAME_FIELD, "");

		JSONArray jsonArray = jsonObject.optJSONArray(ITEMS_FIELD);
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				specialSelectItems.add(new SpecialSelectItem(jsonArray
						.optJSONObject(i), orderType));
			}
		}
		// optInt gives 0 when the key is missing, so a freshly parsed group chooses its first
		// item.
		this.selectedItemIndex = jsonObject.optInt(SELECTED_ITEM_INDEX_FIELD);
	}

	public JSONObject toJSONObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(ID_FIELD, this.id);
			jsonObject.put(NAME_FIELD, this.name);

			JSONArray jsonArray = new JSONArray();
			for (SpecialSelectItem specialSelectItem : this.specialSelectItems) {
				jsonArray.put(specialSelectItem.toJSONObject());
			}
			jsonObject.put(ITEMS_FIELD, jsonArray);

			jsonObject.put(SELECTED_ITEM_INDEX_FIELD, this.selectedItemIndex);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	public JSONObject generateOrderJSON() {
		JSONObject jsonObject = new JSONObject();

		try {
			// Requires a valid index and a non-null menuItemPrice; an IndexOutOfBoundsException
			// from get is not a JSONException, so the catch below does not handle it.
			SpecialSelectItem item = getItems().get(getSelectedItemIndex());
			MenuItemPrice menuItemPrice = item.getMenuItemPrice();

			jsonObject.put(ID_FIELD, this.getId());
			jsonObject.put("itemId", item.getId());

			// The price's order JSON is built for quantity 1 only to borrow its arrays. Only
			// selectedOptions, selectedPluses and selectedMinuses are copied, and each is left out
			// when absent. Special.configureWithReorderJSON reads back this same shape.
			JSONObject shallowOrderObject = menuItemPrice.generateOrderJSON(1);
			if (shallowOrderObject.optJSONArray("selectedOptions") != null) {
				jsonObject.put("selectedOptions", shallowOrderObject.optJSONArray(
						"selectedOptions"));
			}
			if (shallowOrderObject.optJSONArray("selectedPluses") != null) {
				jsonObject.put("selectedPluses", shallowOrderObject.optJSONArray(
						"selectedPluses"));
			}
			if (shallowOrderObject.optJSONArray("selectedMinuses") != null) {
				jsonObject.put("selectedMinuses", shallowOrderObject.optJSONArray(
						"selectedMinuses"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<SpecialSelectItem> getItems() {
		return specialSelectItems;
	}

	public int getSelectedItemIndex() {
		return selectedItemIndex;
	}

	public void setSelectedItemIndex(int selectedItemIndex) {
		this.selectedItemIndex = selectedItemIndex;
	}

	@Override
	public String displayName() {
		// Unlike orderableDescription, this checks the index against the size and returns "" when
		// the index is past the end.
		if (specialSelectItems.size() > selectedItemIndex) {
			return specialSelectItems.get(selectedItemIndex).displayName();
		} else {
			return "";
		}
	}

	@Override
	public String displayDescription() {
		return name;
	}

	@Override
	public String displayPriceString() {
		double priceOfOptions = priceOfOptions();
		// Only a positive extra cost is shown, so 2.5 formats as "+$2.50"; zero or a negative cost
		// shows nothing.
		if (priceOfOptions > 0) {
			return String.format("+$%.2f", priceOfOptions);
		} else {
			return "";
		}
	}

	@Override
	public List<? extends Cellable> children() {
		return specialSelectItems;
	}

	public String orderableDescription() {
		String orderableDescription = "";

		// Gives the chosen item's menu item name, then a newline and its options text when that is
		// non-empty. This needs the item's price and that price's MenuItem to be non-null.
		SpecialSelectItem item = specialSelectItems
				.get(getSelectedItemIndex());
		String itemName = item.getMenuItemPrice().getMenuItem().displayName();
		if (!TextUtils.isEmpty(itemName)) {
			orderableDescription += itemName;
		}
		String optionsDescription = item.getMenuItemPrice()
				.orderableDescription();
		if (!TextUtils.isEmpty(optionsDescription)) {
			orderableDescription += "\n" + optionsDescription;
		}
		return orderableDescription;
	}

	public double priceOfOptions() {
		// An index past the end counts as zero extra cost instead of throwing.
		if (this.selectedItemIndex < this.specialSelectItems.size()) {
			return this.specialSelectItems.get(this.selectedItemIndex)
					.priceOfOptions();
		} else {
			return 0;
		}
	}

	@Override
	public boolean hasOptions() {
		return false;
	}

	@Override
	public MenuItemPrice getEditableItemPrice() {
		return null;
	}

	@Override
	public boolean isSignatureDish() {
		return false;
	}

	@Override
	public boolean isGlutenFree() {
		return false;
	}

	@Override
	public boolean isVegetarian() {
		return false;
	}

	@Override
	public boolean isChilli() {
		return false;
	}

	@Override
	public boolean isPopular() {
		return false;
	}

	@Override
	public String displayImageURL() {
		return null;
	}
}
