/*
 * Holds one portion's choice among copies of a menu item's prices and tracks which price is
 * selected for that portion. It is built either from a price list, which fills the choices and
 * selects the first, or from JSON, which restores only the selected price.
 * setSelectedMenuItemPriceId switches the selection among the choices.
 */
package au.com.dalvovel.android.model;

import au.com.dalvovel.android.util.DalvoVelUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuItemPortionedSelect implements Cellable, Serializable {

    /**
     * Choices offered for this portion; package-visible and read directly by
     * MenuItemPortioned.displayPriceString.
     */
    List<MenuItemPrice> mSelectItems = new ArrayList<MenuItemPrice>();
    private MenuItemPrice menuItemPrice; // the selected menu item
    private String portionType;
    private String displayDescription;

    /**
     * The list must be non-empty, because the first copy becomes the initial selection.
     */
    public MenuItemPortionedSelect(List<MenuItemPrice> menuItemPrices, int index, String portionType, RestaurantSummary.OrderType orderType) {

        for(MenuItemPrice menuItemPrice : menuItemPrices ) {
            // Each price is copied through its JSON so that every portion keeps its own spiciness,
            // options and extras. The menu item is set again because the JSON does not hold it.
            // Since collectionPrice is not written, the copy keeps the source's already resolved
            // price.
            MenuItemPrice menuItemPriceCopy = new MenuItemPrice(menuItemPrice.toJSONObject(), orderType);
            menuItemPriceCopy.setMenuItem(menuItemPrice.getMenuItem());

            mSelectItems.add(menuItemPriceCopy);
        }

        this.portionType = portionType;
        // Index 0 gives the ordinal for 1, and index 1 the ordinal for 2.
        displayDescription = "Please Select " + DalvoVelUtils.stringOrdinalForNumber(index + 1) + " " + DalvoVelUtils.capitalizeString(portionType);
        menuItemPrice = mSelectItems.get(0);

    }

    public MenuItemPortionedSelect(JSONObject jsonObject, RestaurantSummary.OrderType orderType) {
        portionType = jsonObject.optString("portionType", "");
        displayDescription = jsonObject.optString("displayDescription", "");
        menuItemPrice = new MenuItemPrice(jsonObject.optJSONObject("selectedItem"), orderType);

    }

    public JSONObject toJSONObject(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put ("portionType", portionType);
            jsonObject.put("displayDescription", displayDescription);
            // Only the selected price is written; the choice list is not, so a select restored
            // from this JSON has no choices.
            jsonObject.put("selectedItem", menuItemPrice.toJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String displayName() {
        return menuItemPrice.orderableName();
    }

    @Override
    public String displayDescription() {
        return displayDescription;
    }

    @Override
    public String displayPriceString() {
        return DalvoVelUtils.priceToString(menuItemPrice.orderablePrice());
    }

    @Override
    public String displayImageURL() {
        return null;
    }

    @Override
    public List<? extends Cellable> children() {
        return mSelectItems;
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
    public boolean isSignatureDish() {
        return false;
    }

    @Override
    public boolean isPopular() {
        return false;
    }

    @Override
    public boolean isGlutenFree() {
        return false;
    }

    @Override
    public boolean hasOptions() {
        return false;
    }

    @Override
    public MenuItemPrice getEditableItemPrice() {
        return null;
    }

    public List<MenuItemPrice> getSelectItems() {
        return mSelectItems;
    }

    /**
     * Matches by id against the choices; when no choice has that id, the selection becomes null.
     */
    public void setSelectedMenuItemPriceId(int id) {
        for(MenuItemPrice menuItemPrice : mSelectItems){
            if(menuItemPrice.getId() == id) {
                this.menuItemPrice = menuItemPrice;
                return;
            }
        }

        // no price with that id
        menuItemPrice = null;
    }

    public MenuItemPrice getSelectedItem() {
        return menuItemPrice;
    }
}
