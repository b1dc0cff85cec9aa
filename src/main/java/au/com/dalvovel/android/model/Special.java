/*
 * Models a special as a base price, a list of choice groups (SpecialSelect) and optional
 * comma-separated fixed items. Each group offers items (SpecialSelectItem) that wrap a
 * MenuItemPrice. The constructor parses the whole tree from JSON and passes orderType down to
 * every item. toJSONObject writes the tree back, while generateOrderJSON sends only ids, the
 * quantity and each group's chosen item. configureWithReorderJSON reads that order shape back to
 * restore choices. Price and description methods read each group's selectedItemIndex, so they
 * reflect whatever choices are set when they are called.
 */
package au.com.dalvovel.android.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Special implements Cellable, Orderable, Serializable {

	private static final String ID_FIELD = "id";
	private static final String NAME_FIELD = "name";
	private static final String PRICE_FIELD = "price";
	private static final String SELECTS_FIELD = "selects";
	private static final String DESCRIPTION_FIELD = "description";
	private static final String FIXED_ITEMS_FIELD = "fixedItems";
	private static final String COLLECTION = "collection";
	private static final String DELIVERY = "delivery";
	private static final String IMAGE_URL = "menuItemImageUrl";

	/**
	 * Used only by generateOrderJSON; the stored form written by toJSONObject carries no quantity.
	 */
	private static final String QUANTITY_FIELD = "quantity";
	
	private int id;
	private String name;
	private String description;
	private double price;
	/**
	 * Null when the JSON value was null; otherwise a comma-separated list, possibly empty, that
	 * orderableDescription splits into separate lines.
	 */
	private String fixedItems;

	private boolean isAvailableForDelivery = true;
	private boolean isAvailableForCollection = true;

	private String imageUrl;

	/**
	 * Never null after construction; stays empty when the JSON has no selects array.
	 */
	private List<SpecialSelect> specialSelects;

	public Special(JSONObject jsonObject, RestaurantSummary.OrderType orderType) {
		this.id = jsonObject.optInt(ID_FIELD);
		this.name = jsonObject.optString(NAME_FIELD, "");
		this.description = jsonObject.optString(DESCRIPTION_FIELD, "");
		// optDouble without a fallback gives NaN when the price key is missing or not numeric, and
		// that NaN then flows into orderablePrice.
		this.price = jsonObject.optDouble(PRICE_FIELD);
		this.fixedItems = jsonObject.optString(FIXED_ITEMS_FIELD, "");
		// Android's org.json returns a JSON null as the text "null" from optString, so it is
		// mapped back to null here; a missing key stays "".
		if (this.fixedItems.equals("null")) {
			this.fixedItems = null;
		}

		this.isAvailableForCollection = jsonObject.optBoolean(COLLECTION, true);
		this.isAvailableForDelivery = jsonObject.optBoolean(DELIVERY, true);

		// A missing key gives "" and a JSON null gives "null"; both become null, so
		// displayImageURL returns either a real value or null.
		this.imageUrl = jsonObject.optString(IMAGE_URL);
		if (this.imageUrl.equals("null") || this.imageUrl.equals("")) {
			this.imageUrl = null;
		}

		this.specialSelects = new ArrayList<SpecialSelect>();
		JSONArray jsonArray = jsonObject.optJSONArray(SELECTS_FIELD);
		// Each element goes through optJSONObject, so an element that is not an object is passed
		// to SpecialSelect as null.
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				specialSelects.add(new SpecialSelect(
						jsonArray.optJSONObject(i), orderType));
			}
		}
	}

	/**
	 * Each select writes its items and its selectedItemIndex, so the current choices survive a
	 * round trip through the constructor.
	 */
	public JSONObject toJSONObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(ID_FIELD, this.id);
			jsonObject.put(NAME_FIELD, this.name);
			jsonObject.put(DESCRIPTION_FIELD, this.description);
			jsonObject.put(PRICE_FIELD, this.price);
			jsonObject.put(FIXED_ITEMS_FIELD, this.fixedItems);

			JSONArray jsonArray = new JSONArray();
			for (SpecialSelect specialSelect : this.specialSelects) {
				jsonArray.put(specialSelect.toJSONObject());
			}
			jsonObject.put(SELECTS_FIELD, jsonArray);

		} catch (JSONException e) {
			// On JSONException the partly filled object is still returned; for example, a NaN
			// price makes put throw, which leaves out that key and everything after it.
			e.printStackTrace();
		}
		return jsonObject;
	}

	public JSONObject generateOrderJSON(int quantity) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(ID_FIELD, this.id);
			jsonObject.put(QUANTITY_FIELD, quantity);

			// The selects key is left out, not sent as an empty array, when the special has no
			// groups.
			if (this.specialSelects.size() > 0) {
				JSONArray jsonArray = new JSONArray();

				for (SpecialSelect select : this.specialSelects) {
					jsonArray.put(select.generateOrderJSON());
				}
				jsonObject.put(SELECTS_FIELD, jsonArray);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;

	}

	/**
	 * This must match what is sent by SpecialSelect generateOrderJSON
	 * 
	 * @param jsonObject
	 */
	public void configureWithReorderJSON(JSONObject jsonObject) {
		// Entries that are not objects, or that lack a non-negative id or itemId, are skipped.
		// Only the first select with a matching id and its first item with a matching itemId are
		// used. Ids with no match leave the current selection unchanged.
		JSONArray jsonArray = jsonObject.optJSONArray(SELECTS_FIELD);
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonSelect = jsonArray.optJSONObject(i);
				if (jsonSelect == null) {
					continue;
				}
				int id = jsonSelect.optInt("id", -1);
				if (id < 0) {
					continue;
				}
				int itemId = jsonSelect.optInt("itemId", -1);
				if (itemId < 0) {
					continue;
				}
				for (SpecialSelect select : getSelects()) {
					if (select.getId() == id) {
						for (int j = 0; j < select.getItems().size(); j++) {
							SpecialSelectItem item = select.getItems().get(j);
							if (item.getId() == itemId) {
								select.setSelectedItemIndex(j);
								// The same entry, carrying the option arrays copied by
								// SpecialSelect.generateOrderJSON, is handed to the item's price
								// so that it can restore its options.
								MenuItemPrice menuItemPrice = item
										.getMenuItemPrice();
								menuItemPrice
										.configureWithReorderJSON(jsonSelect);
								break;
							}
						}
						break;
					}
				}
			}
		}
	}

	@Override
	public String orderableName() {
		return name;
	}

	@Override
	public String orderableDescription() {
		// Example: a select named "Main" that chose Burger gives a line starting "Main: Burger";
		// an unnamed select gives only its description; fixedItems "Chips,Drink" adds the lines
		// "Chips" and "Drink", with spaces left untrimmed.
		List<String> itemDescriptions = new LinkedList<String>();
		for (SpecialSelect select : specialSelects) {
			itemDescriptions.add((select.getName().length() > 0 ? select
							.getName() + ": " : "")
					+ select.orderableDescription());
		}
		if (fixedItems != null && !fixedItems.equals("null")) {
			Collections.addAll(itemDescriptions,
					TextUtils.split(fixedItems, ","));
		}
		return TextUtils.join("\n", itemDescriptions);
	}

	@Override
	public double orderablePrice() {
		// Example: a price of 20.00 and one select whose chosen item has a 2.50 surcharge and no
		// option costs give 22.50.
		double customisedPrice = price;
		customisedPrice += priceOfOptions();
		return customisedPrice;
	}

	@Override
	public boolean hasOptions() {
		return false;
	}

	@Override
	public MenuItemPrice getEditableItemPrice() {
		return null;
	}

	/**
	 * Links each select item's MenuItemPrice to the MenuItem held by the
	 * restaurant's price with the same id.
	 * 
	 * @param restaurant
	 */
	public void fixMenuItemReference(Restaurant restaurant) {
		// Items whose own price is null, or whose menuItemPriceId has no match in the restaurant,
		// are left unchanged.
		for (SpecialSelect select : specialSelects) {
			for (SpecialSelectItem item : select.getItems()) {
				MenuItemPrice selectMenuItemPrice = item.getMenuItemPrice();
				MenuItemPrice menuItemPrice = restaurant
						.getMenuItemPriceById(item.getMenuItemPriceId());
				if (selectMenuItemPrice != null && menuItemPrice != null) {
					selectMenuItemPrice.setMenuItem(menuItemPrice
							.getMenuItem());
				}
			}
		}
	}

	@Override
	public String displayName() {
		return name;
	}

	@Override
	public String displayDescription() {
		return description;
	}

	@Override
	public String displayPriceString() {
		// With the 20.00 + 2.50 example this returns "$22.50*", and the asterisk marks added
		// option costs. A zero or negative option total shows only the base price, such as
		// "$20.00".
		if (priceOfOptions() > 0) {
			return String.format("$%.2f*", orderablePrice());
		} else {
			return String.format("$%.2f", price);
		}
	}

	@Override
	public List<? extends Cellable> children() {
		// Returns the live list, so changes made through it affect this special's price and order
		// JSON.
		return specialSelects;
	}

	private double priceOfOptions() {
		double priceOfOptions = 0;
		// Each select adds the cost of its currently chosen item only.
		for (SpecialSelect select : specialSelects) {
			priceOfOptions += select.priceOfOptions();
		}
		return priceOfOptions;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public List<SpecialSelect> getSelects() {
		return specialSelects;
	}

	public boolean isAvailableForDelivery() {
		return isAvailableForDelivery;
	}

	public boolean isAvailableForCollection() {
		return isAvailableForCollection;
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
		return imageUrl;
	}
}
