package au.com.dalvovel.android.model;

import au.com.dalvovel.android.util.DalvoVelUtils;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuItemPortioned implements RestaurantMenuCategory.MenuItemEntity, Orderable, Serializable {

    /**
     * Pricing rule for the whole item, compared against the two k constants in orderablePrice;
     * null or any other value makes that price 0.
     */
    private String halfHalfPricing;
    /**
     * One entry per portion; stays empty unless the portion type is HALF or the JSON carried
     * selects.
     */
    private List<MenuItemPortionedSelect> menuItemPortionedSelects = new LinkedList<MenuItemPortionedSelect>();

    private String portionType;
    private String portionName;
    private String name;

    /**
     * Values of halfHalfPricing that orderablePrice recognises; the comparison uses equals, so it
     * is exact and case-sensitive.
     */
    public static final String kHalfHalfPricingSumOfHalves            = "SUM_OF_HALVES";
    public static final String kHalfHalfPricingMostExpensiveHalf      = "MOST_EXPENSIVE_HALF";

    public MenuItemPortioned(String portionType, String name, List<MenuItemPrice> prices, RestaurantSummary.OrderType orderType, String halfHalfPricing) {
        this.portionType = portionType;
        this.halfHalfPricing = halfHalfPricing;

        // For a non-WHOLE type, portionName is the capitalized type written twice, and it is
        // prefixed to the given name; for WHOLE, neither name nor portionName is assigned here.
        if(!portionType.equals(MenuItemPrice.PortionType.WHOLE)) {
            String capitalized = DalvoVelUtils.capitalizeString(portionType);
            portionName = capitalized + " " + capitalized;
            if(portionName.length() > 0) {
                this.name = portionName + " " + name;
            } else {
                this.name = name;
            }
        }

        // only halves get one select per portion
        if(this.portionType.equals(MenuItemPrice.PortionType.HALF)) {
            // Each half gets its own select built from the same price list, and the index 0 or 1
            // drives the ordinal in its prompt.
            for(int i=0; i < 2; ++i) {
                menuItemPortionedSelects.add(new MenuItemPortionedSelect(prices, i, this.portionType, orderType));
            }
        }
    }

    public MenuItemPortioned(JSONObject jsonObject, RestaurantSummary.OrderType orderType) {
        portionType = jsonObject.optString("portionType", "");
        portionName = jsonObject.optString("portionName", "");
        name = jsonObject.optString("name", "");
        // Read with a null fallback so an absent key restores null, matching toJSONObject, which
        // omits the key when the rule is null.
        halfHalfPricing = jsonObject.optString("hafHalfPricing", null);

        // Each select restores only its selected price, because
        // MenuItemPortionedSelect.toJSONObject writes no choice list.
        JSONArray selectEntryArray = jsonObject.optJSONArray("selects");
        if(selectEntryArray != null) {
            for(int index = 0; index < selectEntryArray.length(); ++index) {
                JSONObject selectEntryJSON = selectEntryArray.optJSONObject(index );
                menuItemPortionedSelects.add(new MenuItemPortionedSelect(selectEntryJSON, orderType));
            }
        }

    }

    /**
     * Needed after the JSON constructor, because MenuItemPrice JSON carries no menu item while its
     * names, descriptions and order JSON all call getMenuItem(). Every selected price id must be
     * found by the restaurant, and each select must have a selected price.
     */
    public void fixMenuItemReference(Restaurant restaurant) {
        // re-link each selected price to the restaurant's current menu item

        for (MenuItemPortionedSelect portionedSelect : menuItemPortionedSelects) {
            MenuItemPrice menuItemPrice = portionedSelect.getSelectedItem();
            menuItemPrice.setMenuItem(restaurant.getMenuItemPriceById(menuItemPrice.getId()).getMenuItem());
        }
    }

    public JSONObject toJSONObject(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("portionType", portionType);
            jsonObject.put("portionName", portionName);
            jsonObject.put("name", name);

            if(halfHalfPricing != null) {
                jsonObject.put("hafHalfPricing", halfHalfPricing);
            }

            JSONArray selectEntryArray = new JSONArray();
            for (MenuItemPortionedSelect menuItemPortionedSelect : menuItemPortionedSelects) {
                selectEntryArray.put(menuItemPortionedSelect.toJSONObject());
            }
            jsonObject.put("selects", selectEntryArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Produces one order entry per select, in select order, each with the same quantity; for two
     * halves and qty 3, the array holds two objects, each with quantity 3.
     */
    public JSONArray generateOrderJSON(int qty) {
        JSONArray orderJSONArray = new JSONArray();
        for(MenuItemPortionedSelect portionedSelect : menuItemPortionedSelects) {
            orderJSONArray.put(portionedSelect.getSelectedItem().generateOrderJSON(qty));
        }
        return orderJSONArray;
    }

    public void configureWithReorderJSON(JSONArray jsonArray){
        // Entries are matched to selects by position, so the whole array is ignored unless its
        // length equals the number of selects.
        if(jsonArray.length() == getSelects().size()) {
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject selectedPortionJSON = jsonArray.optJSONObject(i);
                if(selectedPortionJSON != null) {
                    MenuItemPortionedSelect menuItemPortionedSelect = getSelects().get(i);
                    int selectedItemId = selectedPortionJSON.optInt("id", -1);
                    // Entries with no id (read as -1), or whose id is not among the select's
                    // choices, leave that select unchanged.
                    if(selectedItemId >= 0) {
                        for(int j = 0; j < menuItemPortionedSelect.getSelectItems().size(); j++) {
                            MenuItemPrice menuItemPrice = menuItemPortionedSelect.getSelectItems().get(j);
                            if (menuItemPrice.getId() == selectedItemId) {
                                // The selection is switched before the options are applied, so the
                                // options land on the price that is now selected.
                                menuItemPortionedSelect.setSelectedMenuItemPriceId(selectedItemId);
                                menuItemPrice.configureWithReorderJSON(selectedPortionJSON);
                                break;
                            }
                        }
                    }
                }
            }
        }

    }

    // ----------------------------------------------------------------------------
    // Cellable

    @Override
    public String displayName() {
        return name;
    }

    @Override
    public String displayDescription() {
        return null;
    }

    @Override
    public String displayPriceString() {
        // Stays empty when there are no selects.
        String priceString = "";
        // With several selects, the figure is the cheapest choice times the number of selects,
        // with + appended when any choice costs more. Example: choices 10 and 14 over two halves
        // give priceToString(20.0) followed by +.
        if(menuItemPortionedSelects.size() > 1) {

            // These start values ensure the first price replaces both bounds.
            double smallestPricedItem = Double.MAX_VALUE;
            double largestPricedItem = -Double.MAX_VALUE;

            for (MenuItemPortionedSelect portionedSelect : menuItemPortionedSelects) {
                for (MenuItemPrice menuItemPrice : portionedSelect.mSelectItems) {
                    smallestPricedItem = Math.min(smallestPricedItem, menuItemPrice.getPrice());
                    largestPricedItem  = Math.max(largestPricedItem, menuItemPrice.getPrice());
                }
            }

            priceString = DalvoVelUtils.priceToString(menuItemPortionedSelects.size() * smallestPricedItem);
            if(smallestPricedItem != largestPricedItem) {
                priceString +="+";
            }

        } else if (menuItemPortionedSelects.size() == 1) {
            priceString = menuItemPortionedSelects.get(0).displayPriceString();
        }

        return priceString;
    }

    @Override
    public String displayImageURL() {
        return null;
    }

    @Override
    public List<? extends Cellable> children() {
        // Returns the select list field itself, not a copy.
        return menuItemPortionedSelects;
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
    public boolean hasOptions() { return false; }

    @Override
    public MenuItemPrice getEditableItemPrice() {
        return null;
    }

    @Override
    public boolean isAvailableForCollection() {
        return true;
    }

    @Override
    public boolean isAvailableForDelivery() {
        return true;
    }


    // ----------------------------------------------------------------------------
    // Orderable

    @Override
    public String orderableName() {
        return displayName();
    }

    @Override
    public String orderableDescription() {
        String orderableDescription = "";

        for(MenuItemPortionedSelect portionedSelect : menuItemPortionedSelects) {
            // Each selected price adds its name line and its description line; a price with
            // nothing to describe still adds an empty line.
            orderableDescription += portionedSelect.getSelectedItem().orderableName();
            orderableDescription += "\n";
            orderableDescription += portionedSelect.getSelectedItem().orderableDescription();
            orderableDescription += "\n";
        }

        return orderableDescription;
    }

    @Override
    public double orderablePrice() {

        // sum of halves
        if(halfHalfPricing != null && halfHalfPricing.equals(kHalfHalfPricingSumOfHalves)) {
            // Example: halves priced 12 and 16, with 1 of options on the second, give 12 + 17 =
            // 29.
            double total = 0;
            for(MenuItemPortionedSelect menuItemPortionedSelect: menuItemPortionedSelects) {
                total += menuItemPortionedSelect.getSelectedItem().orderablePrice();
            }
            return total;
        }

        // most expensive half + options
        if(halfHalfPricing != null && halfHalfPricing.equals(kHalfHalfPricingMostExpensiveHalf)) {
            // Only base prices compete for the most expensive half; option costs of every half are
            // added on top. Same example: 16 × 2 + 1 = 33. Starting at 0 means a negative base
            // price never wins.
            double mostExpensive = 0;
            double totalOptionsPrice = 0;

            for(MenuItemPortionedSelect menuItemPortionedSelect: menuItemPortionedSelects) {

                if(menuItemPortionedSelect.getSelectedItem().getPrice() > mostExpensive) {
                    mostExpensive = menuItemPortionedSelect.getSelectedItem().getPrice();
                }

                totalOptionsPrice += menuItemPortionedSelect.getSelectedItem().priceOfOptions();
            }
            return mostExpensive * menuItemPortionedSelects.size() + totalOptionsPrice;

        }

        // Reached when the rule is null or not one of the two constants.
        return 0;
    }

    /**
     * Returns the field list itself, which configureWithReorderJSON also indexes into.
     */
    public List<MenuItemPortionedSelect> getSelects() {
        return menuItemPortionedSelects;
    }

    public void setHalfHalfPricing(String halfHalfPricing) {
        this.halfHalfPricing = halfHalfPricing;
    }
}
