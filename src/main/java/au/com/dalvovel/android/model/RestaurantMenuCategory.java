/*
 * Builds one menu category from a JSON object by reading its name and description and turning each
 * entry of the menuItems array into a MenuItem. It also gathers every HALF-portion price from
 * those items. If any half prices were found, a single MenuItemPortioned built from them is placed
 * first in the list. Callers then read the whole list or a filtered copy for one order type.
 */
package au.com.dalvovel.android.model;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestaurantMenuCategory {

    private static final String NAME_FIELD = "name";
    private static final String DESCRIPTION_FIELD = "description";
    private static final String MENU_ITEMS_FIELD = "menuItems";

    private String name;
    private String description;
    private List<MenuItemEntity> menuItemEntities = new ArrayList<>();

    public interface MenuItemEntity extends Cellable {
        boolean isAvailableForCollection();

        boolean isAvailableForDelivery();
    }

    /**
     * Missing name or description keys become empty strings. A missing menuItems array leaves the
     * category with no items and no portioned entry.
     */
    public RestaurantMenuCategory(JSONObject category, RestaurantSummary.OrderType orderType, String halfHalfPricing) {
        name = category.optString(NAME_FIELD, "");
        description = category.optString(DESCRIPTION_FIELD, "");

        List<MenuItemPrice> portionedMenuItemPrices = new LinkedList<>();

        JSONArray menuItems = category.optJSONArray(MENU_ITEMS_FIELD);
        if (menuItems != null) {
            for (int j = 0; j < menuItems.length(); j++) {
                MenuItem menuItem = new MenuItem(menuItems.optJSONObject(j), orderType);
                menuItemEntities.add(menuItem);

                for (MenuItemPrice menuItemPrice : menuItem.getMenuItemPricesPortioned()) {
                    // Only HALF portions are gathered. For example, two items that each offer a
                    // half price give the portioned entry a list of two prices.
                    if (menuItemPrice.getPortionType().equals(MenuItemPrice.PortionType.HALF)) {
                        portionedMenuItemPrices.add(menuItemPrice);
                    }
                }
            }
        }

        if (portionedMenuItemPrices.size() > 0) {
            // Inserting at index 0 puts the combined half entry ahead of the ordinary items and
            // shifts each of them along by one.
            menuItemEntities.add(0, new MenuItemPortioned(MenuItemPrice.PortionType.HALF, name, portionedMenuItemPrices, orderType, halfHalfPricing));
        }
    }

    public String getName() {
        return name;
    }

    public List<MenuItemEntity> getAllMenuItems() {
        return menuItemEntities;
    }

    /**
     * Builds a new list on each call. An order type other than PICK_UP or DELIVERY matches nothing
     * and yields an empty list.
     */
    public List<MenuItemEntity> getMenuItemsForOrderType(RestaurantSummary.OrderType orderType) {
        List<MenuItemEntity> menuItems = new ArrayList<>();

        for (MenuItemEntity menuItem : menuItemEntities) {
            if (menuItem.isAvailableForCollection() && orderType == RestaurantSummary.OrderType.PICK_UP) {
                menuItems.add(menuItem);
            } else if (menuItem.isAvailableForDelivery() && orderType == RestaurantSummary.OrderType.DELIVERY) {
                menuItems.add(menuItem);
            }
        }

        return menuItems;
    }

    public String getDescription() {
        return description;
    }
}
