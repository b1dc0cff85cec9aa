package au.com.dalvovel.android.model;

import android.text.TextUtils;

import au.com.dalvovel.android.util.DalvoVelUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SpecialSelectItem implements Cellable, Serializable {

	private static final String MENU_ITEM_PRICE = "menuItemPrice";
	private static final String ID_FIELD = "id";
	private static final String SURCHARGE_FIELD = "surcharge";
	private static final String MENU_ITEM_PRICE_ID = "menuItemPriceId";

	private int id;
	/**
	 * Matched against Restaurant.getMenuItemPriceById; it is not used to build menuItemPrice.
	 */
	private int menuItemPriceId;

	private double surcharge;

	/**
	 * Null when the JSON had no menuItemPrice object. priceOfOptions allows for that, but the
	 * display and option methods call this field directly.
	 */
	private MenuItemPrice menuItemPrice;

	public SpecialSelectItem(JSONObject jsonObject, RestaurantSummary.OrderType orderType) {
		this.id = jsonObject.optInt(ID_FIELD);
		this.menuItemPriceId = jsonObject.optInt(MENU_ITEM_PRICE_ID);
		// A missing surcharge counts as 0.
		this.surcharge = jsonObject.optDouble(SURCHARGE_FIELD, 0);

		JSONObject jsonMenuItemPriceObject = jsonObject
				.optJSONObject(MENU_ITEM_PRICE);
		if (jsonMenuItemPriceObject != null) {
			menuItemPrice = new MenuItemPrice(jsonMenuItemPriceObject,
					orderType);
		}
	}

	public JSONObject toJSONObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(ID_FIELD, this.id);
			jsonObject.put(MENU_ITEM_PRICE_ID, this.menuItemPriceId);
			jsonObject.put(SURCHARGE_FIELD, this.surcharge);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// This separate try catches any Exception, so a null menuItemPrice leaves out only the
		// menuItemPrice key while the id, price id and surcharge stay.
		try {
			jsonObject.put(MENU_ITEM_PRICE, menuItemPrice.toJSONObject());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return jsonObject;
	}

	@Override
	public String displayName() {
		String displayName = getMenuItemPrice().displayName();
		// The surcharge text from getSurchargeString is appended in brackets only when the
		// surcharge is positive.
		if (this.surcharge > 0) {
			displayName += String.format(" (%s)", getSurchargeString());
		}
		return displayName;
	}

	@Override
	public String displayDescription() {
		String rawDescription = getMenuItemPrice().displayDescription();
		// The menu item's own description comes first, then a newline and the price's description;
		// an empty menu item description leaves only the price's.
		String displayDescription = getMenuItemPrice().getMenuItem()
				.getDescription();
		if (!TextUtils.isEmpty(displayDescription)) {
			displayDescription = displayDescription + "\n" + rawDescription;
		} else {
			displayDescription = rawDescription;
		}
		return displayDescription;
	}

	@Override
	public String displayPriceString() {
		double priceOfOptions = priceOfOptions();
		// Any nonzero cost is shown, unlike SpecialSelect, which shows only positive ones.
		// Example: a 1.5 surcharge plus 2.0 in option costs gives "+$3.50".
		if (priceOfOptions != 0) {
			return String.format("+$%.2f", priceOfOptions);
		} else {
			return "";
		}
	}

	@Override
	public boolean hasOptions() {
		return menuItemPrice.hasOptions();
	}

	@Override
	public MenuItemPrice getEditableItemPrice() {
		return menuItemPrice.getEditableItemPrice();
	}

	public double priceOfOptions() {
		double priceOfOptions = 0;
		if (menuItemPrice != null) {
			priceOfOptions += menuItemPrice.priceOfOptions();
		}
		priceOfOptions += this.getSurcharge();
		return priceOfOptions;
	}

	public int getId() {
		return id;
	}

	public int getMenuItemPriceId() {
		return menuItemPriceId;
	}

	public MenuItemPrice getMenuItemPrice() {
		return menuItemPrice;
	}

	public void setMenuItemPrice(MenuItemPrice menuItemPrice) {
		// Assigning the same reference again has no effect.
		if (menuItemPrice != this.menuItemPrice) {
			this.menuItemPrice = menuItemPrice;
		}
	}

	public double getSurcharge() {
		return surcharge;
	}
	
	public String getSurchargeString() {
		return "+" + DalvoVelUtils.priceToString(surcharge);
	}

	@Override
	public List<? extends Cellable> children() {
		// Items are leaves in the cell tree, so there are no children.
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
