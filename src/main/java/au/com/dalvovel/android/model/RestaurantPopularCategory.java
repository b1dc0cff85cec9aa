/*
 * Builds a menu category as its parent does, then clears the popular flag on each plain MenuItem;
 * the exact-class test skips the portioned entry and any MenuItem subclass.
 */
package au.com.dalvovel.android.model;

import org.json.JSONObject;

public class RestaurantPopularCategory extends RestaurantMenuCategory {

    public RestaurantPopularCategory(JSONObject category, RestaurantSummary.OrderType orderType, String halfHalfPricing) {
        super(category, orderType, halfHalfPricing);

        for (MenuItemEntity menuItemEntity : this.getAllMenuItems()) {
            if (menuItemEntity.getClass() == MenuItem.class) {
                ((MenuItem) menuItemEntity).setIsPopular(false);
            }
        }
    }
}
