/*
 * Holds one restaurant's summary, phone number, menu, special and popular categories and reviews,
 * and answers lookups by id over them. One constructor makes a bare record from a name and an id.
 * The other parses a full response for one order type and then points each special select item of
 * that type at its own copy of the matching menu item price. The find and get methods walk the
 * category lists in order and return the first match or null; PreviousOrderSummary.applyOrder
 * relies on them to rebuild a cart.
 */
package au.com.dalvovel.android.model;

import android.content.Context;

import au.com.dalvovel.android.util.SuburbManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Restaurant {

    private static final String SUMMARY_FIELD = "summary";
    private static final String RESTAURANT_PHONE_NUMBER = "restaurantPhoneNumber";
    private static final String HALF_HALF_PRICING = "halfHalfPricing";
    private static final String MENU_CATEGORIES_FIELD = "menuCategories";
    private static final String SPECIAL_CATEGORIES_FIELD = "specialCategories";
    private static final String POPULAR_CATEGORIES_FIELD = "popularItemCategories";
    private static final String REVIEWS_FIELD = "reviews";

    /**
     * Set by both constructors. The lists below start empty, so a bare restaurant has empty lists
     * rather than null ones.
     */
    private RestaurantSummary restaurantSummary;
    private String restaurantPhoneNumber;
    private List<RestaurantMenuCategory> restaurantMenuCategories = new ArrayList<RestaurantMenuCategory>();
    private List<RestaurantSpecialCategory> restaurantSpecialCategories = new ArrayList<RestaurantSpecialCategory>();
    private List<RestaurantPopularCategory> restaurantPopularCategories = new ArrayList<RestaurantPopularCategory>();
    private ArrayList<RestaurantReview> restaurantReviews = new ArrayList<RestaurantReview>();

    // Builds a restaurant holding only its name and id
    public Restaurant(JSONObject restaurantJSON) {
        restaurantSummary = new RestaurantSummary(restaurantJSON.optString("name"));
        restaurantSummary.setId(restaurantJSON.optInt("id"));
    }
    // Builds a restaurant with its full menu
    public Restaurant(JSONObject restaurantJSON, RestaurantSummary.OrderType orderType) {
        // Summary
        JSONObject summaryJson = restaurantJSON.optJSONObject(SUMMARY_FIELD);
        this.restaurantSummary = new RestaurantSummary(summaryJson);

        // Restaurant phone number
        restaurantPhoneNumber = restaurantJSON.optString(RESTAURANT_PHONE_NUMBER);

        // Half Half Pricing
        String halfHalfPricingType = restaurantJSON.optString(HALF_HALF_PRICING);

        // Menu Categories
        JSONArray menuCategoriesJson = restaurantJSON.optJSONArray(MENU_CATEGORIES_FIELD);
        if (menuCategoriesJson != null) {
            for (int i = 0; i < menuCategoriesJson.length(); i++) {
                JSONObject menuCategoryObject = menuCategoriesJson.optJSONObject(i);
                RestaurantMenuCategory restaurantMenuCategory = new RestaurantMenuCategory(menuCategoryObject, orderType, halfHalfPricingType);
                restaurantMenuCategories.add(restaurantMenuCategory);
            }
        }

        // Special Categories
        JSONArray specialCategoriesJson = restaurantJSON.optJSONArray(SPECIAL_CATEGORIES_FIELD);
        if (specialCategoriesJson != null) {
            for (int i = 0; i < specialCategoriesJson.length(); i++) {
                JSONObject specialCategoryObject = specialCategoriesJson.optJSONObject(i);
                RestaurantSpecialCategory restaurantSpecialCategory = new RestaurantSpecialCategory(specialCategoryObject,orderType);
                restaurantSpecialCategories.add(restaurantSpecialCategory);
            }
        }

        // Popular Categories
        JSONArray popularCategoriesJson = restaurantJSON.optJSONArray(POPULAR_CATEGORIES_FIELD);
        if (popularCategoriesJson != null) {
            for (int i = 0; i < popularCategoriesJson.length(); i++) {
                JSONObject popularCategoryObject = popularCategoriesJson.optJSONObject(i);
                RestaurantPopularCategory restaurantPopularCategory = new RestaurantPopularCategory(popularCategoryObject, orderType, halfHalfPricingType);
                restaurantPopularCategories.add(restaurantPopularCategory);
            }
        }

        // Reviews
        JSONArray reviewsJson = restaurantJSON.optJSONArray(REVIEWS_FIELD);
        if (reviewsJson != null) {
            for (int i = 0; i < reviewsJson.length(); i++) {
                JSONObject reviewObject = reviewsJson.optJSONObject(i);
                RestaurantReview review = new RestaurantReview(reviewObject);
                restaurantReviews.add(review);
            }
        }

        //Link special select items to their menu item prices
        for (RestaurantSpecialCategory category : restaurantSpecialCategories) {
            for (Special special : category.getSpecialsForOrderType(orderType)) {
                for (SpecialSelect select : special.getSelects()) {
                    for (SpecialSelectItem item : select.getItems()) {
                        MenuItemPrice menuItemPrice = this.getMenuItemPriceById(item.getMenuItemPriceId());
                        //point it to a fresh copy of the same menu item price
                        MenuItemPrice menuItemPriceCopy = new MenuItemPrice(menuItemPrice.toJSONObject(), orderType);
                        menuItemPriceCopy.setMenuItem(menuItemPrice.getMenuItem());
                        item.setMenuItemPrice(menuItemPriceCopy);
                    }
                }
            }
        }
    }

    /**
     * Uses an exact class test, so only entities whose class is MenuItem itself are checked, not
     * subclasses or portioned items.
     */
    public MenuItem getMenuItemFromId(int menuItemID) {
        for (RestaurantMenuCategory category : restaurantMenuCategories) {
            for (RestaurantMenuCategory.MenuItemEntity menuItemEntity : category.getAllMenuItems()) {
                if (menuItemEntity.getClass() == MenuItem.class) {
                    MenuItem menuItem = (MenuItem)menuItemEntity;
                    if (menuItem.getId() == menuItemID) {
                        return menuItem;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Searches both the plain and the portioned prices of each menu item, unlike
     * findMenuItemPriceById below.
     */
    public MenuItemPrice getMenuItemPriceById(int menuItemPriceId) {
        for (RestaurantMenuCategory category : restaurantMenuCategories) {
            for (RestaurantMenuCategory.MenuItemEntity menuItemEntity : category.getAllMenuItems()) {
                if (menuItemEntity.getClass() == MenuItem.class) {
                    MenuItem menuItem = (MenuItem)menuItemEntity;
                    for (MenuItemPrice menuItemPrice : menuItem.getMenuItemPrices()) {
                        if (menuItemPriceId == menuItemPrice.getId()) {
                            return menuItemPrice;
                        }
                    }
                    for (MenuItemPrice menuItemPrice : menuItem.getMenuItemPricesPortioned()) {
                        if (menuItemPriceId == menuItemPrice.getId()) {
                            return menuItemPrice;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Used for reorders of plain items; a price id found only among portioned prices gives null
     * here.
     */
    public MenuItemPrice findMenuItemPriceById(int menuItemPriceId) {
        for (RestaurantMenuCategory category : restaurantMenuCategories) {
            for (RestaurantMenuCategory.MenuItemEntity menuItemEntity : category.getAllMenuItems()) {
                if (menuItemEntity.getClass() == MenuItem.class) {
                    MenuItem menuItem = (MenuItem)menuItemEntity;
                    for (MenuItemPrice menuItemPrice : menuItem.getMenuItemPrices()) {
                        if (menuItemPriceId == menuItemPrice.getId()) {
                            return menuItemPrice;
                        }
                    }
                }
            }
        }
        return null;
    }
    /**
     * Finds the portioned item whose selects line up with the ids: the count must equal the number
     * of selects, and the id at position i must be among the items of select i. Example: ids 12
     * and 30 match an item with two selects where the first offers price 12 and the second offers
     * price 30, but not an item whose first select lacks price 12.
     */
    public MenuItemPortioned findMenuItemPortionedByIDs(List<Integer> menuItemPriceIds) {
        for (RestaurantMenuCategory category : getMenuCategories()) {
            for (Object obj : category.getAllMenuItems()) {
                if (obj.getClass() == MenuItemPortioned.class) {
                    MenuItemPortioned itemPortioned = (MenuItemPortioned) obj;
                    if (menuItemPriceIds.size() == itemPortioned.getSelects().size()) {
                        boolean isMatch = true;
                        for (int i = 0; i < menuItemPriceIds.size(); i++) {
                            MenuItemPortionedSelect portionedSelect = itemPortioned.getSelects().get(i);
                            int menuItemPriceId = menuItemPriceIds.get(i);
                            boolean isMenuItemPriceFound = false;
                            for (MenuItemPrice price : portionedSelect.getSelectItems()) {
                                // Stops at the first price with the id; one select without a match
                                // ends the check for this item.
                                isMenuItemPriceFound |= (price.getId() == menuItemPriceId);
                                if (isMenuItemPriceFound) {
                                    break;
                                }
                            }
                            isMatch = (isMatch && isMenuItemPriceFound);
                            if (!isMatch) {
                                break;
                            }
                        }
                        if (isMatch) {
                            return itemPortioned;
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Searches all specials of each category, not only those for one order type.
     */
    public Special getSpecialFromId(int specialID) {
        //look through special categories for special
        for (RestaurantSpecialCategory category : restaurantSpecialCategories) {
            for (Special special : category.getAllSpecials()) {
                if (special.getId() == specialID) {
                    return special;
                }
            }
        }
        
        return null;
    }

    /**
     * Ids unknown to SuburbManager are dropped, so the result can be shorter than the id list.
     */
    public ArrayList<Suburb> getDeliverySuburbs(Context context) {
        ArrayList<Suburb> suburbs = new ArrayList<>();
        for (Integer suburbId : getSummary().getDeliverySuburbIds()) {
            Suburb suburb = SuburbManager.get(context).getSuburbById(suburbId);
            if (suburb != null) {
                suburbs.add(suburb);
            }
        }
        return suburbs;
    }
    /**
     * Returns the first select with the id across all specials, or null when none has it.
     */
    public SpecialSelect getSpecialSelectById(int specialSelectID) {
        //look through special categories for specialselect
        for (RestaurantSpecialCategory category : restaurantSpecialCategories) {
            for (Special special : category.getAllSpecials()) {
                for (SpecialSelect select : special.getSelects()) {
                    if (select.getId() == specialSelectID) {
                        return select;
                    }
                }
            }
        }

        return null;
    }
    public RestaurantSummary getSummary() {
        return restaurantSummary;
    }

    public String getRestaurantPhoneNumber() {
        return restaurantPhoneNumber;
    }

    /**
     * These getters hand out the stored lists themselves, so callers that change them change this
     * restaurant.
     */
    public List<RestaurantMenuCategory> getMenuCategories() {
        return restaurantMenuCategories;
    }

    public List<RestaurantSpecialCategory> getSpecialCategories() {
        return restaurantSpecialCategories;
    }

    public List<RestaurantPopularCategory> getPopularCategories() {
        return restaurantPopularCategories;
    }

    public ArrayList<RestaurantReview> getReviews() {
        return restaurantReviews;
    }

    /**
     * Writes only the id and name, the same two fields the name-and-id constructor reads; returns
     * null if a put fails.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", this.getSummary().getId());
            jsonObject.put("name", this.getSummary().getName());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jsonObject;
    }
}
