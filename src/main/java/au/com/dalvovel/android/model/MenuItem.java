/*
 * Menu entry built from JSON for a given order type, holding dietary flags, delivery and
 * collection availability, an image URL and two price lists, regular and portioned, whose entries
 * point back to this item. The display methods derive description, price text and the option flag
 * from the regular list only. Ids come from a static counter, so each item built in the process
 * gets the next integer rather than a server id.
 */
package au.com.dalvovel.android.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MenuItem implements RestaurantMenuCategory.MenuItemEntity, Serializable {
    private static final String NAME_FIELD = "name";
    private static final String DESCRIPTION_FIELD = "description";
    private static final String IS_VEGETARIAN_FIELD = "isVegetarian";
    private static final String IS_CHILLI_FIELD = "isChilli";
    private static final String IS_GLUTEN_FREE_FIELD = "isGlutenFree";
    private static final String IS_SIGNATURE_DISH_FIELD = "isSignatureDish";
    private static final String IS_POPULAR_FIELD = "isPopular";
    private static final String CAN_SELECT_SPICINESS_FIELD = "canSelectSpiciness";
    private static final String IMAGE_URL = "menuItemImageUrl";
    private static final String DELIVERY = "delivery";
    private static final String COLLECTION = "collection";
    private static final String MENU_ITEM_PRICES_FIELD = "menuItemPrices";
    private static final String MENU_ITEM_PRICES_PORTIONED_FIELD = "menuItemPricesPortioned";

    /**
     * Shared by all instances and never reset, so ids are unique only within one process run and
     * differ each time menus are rebuilt.
     */
    private static int sIdAccumulator = 0;  // used as local id for menu items

    private int id;
    private String name;
    private String description;
    private boolean isVegetarian;
    private boolean isChilli;
    private boolean isGlutenFree;
    private boolean isSignatureDish;
    private boolean isPopular;
    private boolean canSelectSpiciness;
    /**
     * The constructor keeps true as the default when the keys are absent.
     */
    private boolean availableForDelivery = true;
    private boolean availableForCollection = true;
    private String imageUrl;
    private ArrayList<MenuItemPrice> menuItemPrices = new ArrayList<MenuItemPrice>();
    private ArrayList<MenuItemPrice> menuItemPricesPortioned = new ArrayList<MenuItemPrice>();

    public MenuItem(JSONObject menuItemJSONObject, RestaurantSummary.OrderType orderType) {

        name = menuItemJSONObject.optString(NAME_FIELD, "");
        description = menuItemJSONObject.optString(DESCRIPTION_FIELD, "");
        isVegetarian = menuItemJSONObject.optBoolean(IS_VEGETARIAN_FIELD);
        isChilli = menuItemJSONObject.optBoolean(IS_CHILLI_FIELD);
        canSelectSpiciness = menuItemJSONObject.optBoolean(CAN_SELECT_SPICINESS_FIELD);
        availableForCollection = menuItemJSONObject.optBoolean(COLLECTION, true);
        availableForDelivery = menuItemJSONObject.optBoolean(DELIVERY, true);
        isGlutenFree = menuItemJSONObject.optBoolean(IS_GLUTEN_FREE_FIELD, false);
        isSignatureDish = menuItemJSONObject.optBoolean(IS_SIGNATURE_DISH_FIELD, false);
        isPopular = menuItemJSONObject.optBoolean(IS_POPULAR_FIELD, false);
        // A missing key gives an empty string, not null.
        imageUrl = menuItemJSONObject.optString(IMAGE_URL);
        // A JSON null comes back from optString as the text "null", which is turned into a real
        // null here.
        if (imageUrl.equals("null"))
            imageUrl = null;

        JSONArray menuItemPriceJSONArray = menuItemJSONObject.optJSONArray(MENU_ITEM_PRICES_FIELD);
        if (menuItemPriceJSONArray != null) {
            for (int i = 0; i < menuItemPriceJSONArray.length(); i++) {
                // Each price is parsed with the order type, then given a back-reference to this
                // item.
                MenuItemPrice menuItemPrice = new MenuItemPrice(menuItemPriceJSONArray.optJSONObject(i), orderType);
                menuItemPrice.setMenuItem(this);
                menuItemPrices.add(menuItemPrice);
            }

            // With two or more prices, any unnamed one is labelled "Standard" so the choices can
            // be told apart; a lone price keeps its empty description.
            if (menuItemPriceJSONArray.length() > 1) {
                for (MenuItemPrice m : menuItemPrices) {
                    if (m.getDescription().length() == 0)
                        m.setDescription("Standard");
                }
            }
        }

        JSONArray menuItemPricePortionedJSONArray = menuItemJSONObject.optJSONArray(MENU_ITEM_PRICES_PORTIONED_FIELD);
        if (menuItemPricePortionedJSONArray != null) {
            for (int i = 0; i < menuItemPricePortionedJSONArray.length(); i++) {
                MenuItemPrice menuItemPricePortioned = new MenuItemPrice(menuItemPricePortionedJSONArray.optJSONObject(i), orderType);
                menuItemPricePortioned.setMenuItem(this);
                menuItemPricesPortioned.add(menuItemPricePortioned);
            }

            // Same labelling rule for the portioned list.
            if (menuItemPricePortionedJSONArray.length() > 1) {
                for (MenuItemPrice m : menuItemPricesPortioned) {
                    if (m.getDescription().length() == 0)
                        m.setDescription("Standard");
                }
            }
        }

        // Assigned last, after both lists are built.
        id = sIdAccumulator++;
    }

    @Override
    public String displayName() {
        return name;
    }

    @Override
    public String displayDescription() {
        // With several prices only the item description is returned, since the prices appear as
        // children; with no prices the result is empty.
        if (menuItemPrices.size() > 1) {
            return description;

        } else if (menuItemPrices.size() == 1) {
            MenuItemPrice menuItemPrice = menuItemPrices.get(0);
            // Joins the item text and the price text with a newline: "Curry" and "Mild" give
            // "Curry\nMild", while an empty item description gives "\nMild".
            if (menuItemPrice.hasOptions()) {
                String string = "";
                if (!TextUtils.isEmpty(description.trim()))
                    string += description;
                if (!TextUtils.isEmpty(menuItemPrice.displayDescription()))
                    string += "\n" + menuItemPrice.displayDescription();
                return string;
            }

            return description;
        }

        return "";
    }

    @Override
    public String displayPriceString() {
        // With several prices the lowest is shown, followed by "+" when any is higher: prices
        // 12.5, 14 and 12.5 give "$12.50+", and all prices equal at 12.5 give "$12.50".
        if (menuItemPrices.size() > 1) {
            double minPrice = Double.MAX_VALUE;
            // -Double.MAX_VALUE is used because Double.MIN_VALUE is the smallest positive double,
            // not the most negative.
            double maxPrice = -Double.MAX_VALUE;
            for (MenuItemPrice menuItemPrice : menuItemPrices) {
                double price = menuItemPrice.getPrice();
                if (price < minPrice) {
                    minPrice = price;
                }
                if (price > maxPrice) {
                    maxPrice = price;
                }
            }

            return String.format("$%.2f", minPrice) + (minPrice == maxPrice ? "" : "+");

        } else if (menuItemPrices.size() == 1) {
            // A single price formats its own text; no prices give an empty string.
            return menuItemPrices.get(0).displayPriceString();
        }

        return "";
    }

    @Override
    public String displayImageURL() {
        return imageUrl;
    }

    @Override
    public ArrayList<? extends Cellable> children() {
        // Returns the live list rather than a copy, and only regular prices, never portioned ones.
        return menuItemPrices;
    }

    @Override
    public boolean hasOptions() {
        // With one price there are options if spiciness can be chosen or the price has any
        // options, pluses or minuses. With more than one price the result is always true, and with
        // none it is false.
        if (menuItemPrices.size() == 1) {
            MenuItemPrice menuItemPrice = menuItemPrices.get(0);
            return canSelectSpiciness || menuItemPrice.getOptions().size() > 0 || menuItemPrice.getPluses().size() > 0 || menuItemPrice.getMinuses().size() > 0;
        }

        return menuItemPrices.size() > 1;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean isVegetarian() {
        return isVegetarian;
    }

    @Override
    public boolean isChilli() {
        return isChilli;
    }

    @Override
    public boolean isGlutenFree() {
        return isGlutenFree;
    }

    @Override
    public boolean isSignatureDish() {
        return isSignatureDish;
    }

    @Override
    public boolean isPopular() {
        return isPopular;
    }

    public void setIsPopular(boolean isPopular) {
        this.isPopular = isPopular;
    }

    public boolean canSelectSpiciness() {
        return canSelectSpiciness;
    }

    public ArrayList<MenuItemPrice> getMenuItemPrices() {
        return menuItemPrices;
    }

    public ArrayList<MenuItemPrice> getMenuItemPricesPortioned() {
        return menuItemPricesPortioned;
    }

    @Override
    public boolean isAvailableForDelivery() {
        return availableForDelivery;
    }

    @Override
    public boolean isAvailableForCollection() {
        return availableForCollection;
    }

    @Override
    public MenuItemPrice getEditableItemPrice() {
        // Always null for a menu item.
        return null;
    }
}
