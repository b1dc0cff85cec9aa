/*
 * Checks cart pricing on restaurants loaded from the API replacement. It covers option, plus and
 * minus adjustments, half-and-half pricing under two restaurant rules, special surcharges and
 * descriptions, and how the cart merges repeated lines. Helpers find items in a loaded
 * restaurant's menu by display name or by type. Each test then changes the selections on those
 * model objects before reading orderablePrice, so each setter must run before the read it affects.
 */
package au.com.dalvovel.android.model;

import au.com.dalvovel.android.AppTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The pricing and merging rules the cart rests on, on restaurants as the server serves them. */
public class CartRulesTest extends AppTestCase {

    /**
     * Walks every category and returns the first plain MenuItem whose display name matches
     * exactly. A missing name fails the test with that name as the message.
     */
    private static MenuItem item(Restaurant restaurant, String name) {
        for (RestaurantMenuCategory category : restaurant.getMenuCategories()) {
            for (RestaurantMenuCategory.MenuItemEntity entity : category.getAllMenuItems()) {
                if (entity instanceof MenuItem && entity.displayName().equals(name)) {
                    return (MenuItem) entity;
                }
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Only the first category is searched, and the first portioned item in it is returned, so the
     * half-and-half item must sit in that category.
     */
    private static MenuItemPortioned halves(Restaurant restaurant) {
        for (RestaurantMenuCategory.MenuItemEntity entity : restaurant.getMenuCategories().get(0).getAllMenuItems()) {
            if (entity instanceof MenuItemPortioned) {
                return (MenuItemPortioned) entity;
            }
        }
        throw new AssertionError("no halves");
    }

    /**
     * Takes the first portioned price of the named item; its id is what a half-and-half select is
     * set to.
     */
    private static MenuItemPrice half(Restaurant restaurant, String name) {
        return item(restaurant, name).getMenuItemPricesPortioned().get(0);
    }

    @Test
    public void optionsPlusesAndMinusesAddToTheLinePrice() throws Exception {
        Restaurant restaurant = loadRestaurant(1, RestaurantSummary.OrderType.DELIVERY);
        MenuItemPrice calzone = item(restaurant, "Calzone").getMenuItemPrices().get(0);
        assertEquals(12.5, calzone.orderablePrice(), 0.001);
        // Option index 2 adds 3.0, the first plus adds 2.0 and the first minus adds nothing, so
        // the line comes to 12.5 + 3.0 + 2.0 = 17.5.
        calzone.getOptions().get(0).setSelectedAdjustmentIndex(2);
        calzone.getSelectedPluses().add(calzone.getPluses().get(0));
        calzone.getSelectedMinuses().add(calzone.getMinuses().get(0));
        assertEquals(12.5 + 3.0 + 2.0 + 0.0, calzone.orderablePrice(), 0.001);
    }

    @Test
    public void halfAndHalfIsPricedByTheRestaurantsRule() throws Exception {
        // Sum of halves: 9 + 11.
        Restaurant luigis = loadRestaurant(1, RestaurantSummary.OrderType.DELIVERY);
        MenuItemPortioned sum = halves(luigis);
        sum.getSelects().get(0).setSelectedMenuItemPriceId(half(luigis, "Margherita").getId());
        sum.getSelects().get(1).setSelectedMenuItemPriceId(half(luigis, "Pepperoni").getId());
        assertEquals(20.0, sum.orderablePrice(), 0.001);

        // Most expensive half: 2 x 11.
        Restaurant slice = loadRestaurant(2, RestaurantSummary.OrderType.DELIVERY);
        MenuItemPortioned dearest = halves(slice);
        dearest.getSelects().get(0).setSelectedMenuItemPriceId(half(slice, "Sydney Margherita").getId());
        dearest.getSelects().get(1).setSelectedMenuItemPriceId(half(slice, "Sydney Pepperoni").getId());
        // The same kind of choice that summed to 20 at restaurant 1 costs 22 here, because this
        // restaurant charges twice the dearer half.
        assertEquals(22.0, dearest.orderablePrice(), 0.001);
    }

    @Test
    public void aSpecialAddsTheSurchargeOfTheChosenItemAndDescribesItOnce() throws Exception {
        Restaurant restaurant = loadRestaurant(1, RestaurantSummary.OrderType.DELIVERY);
        Special deal = restaurant.getSpecialCategories().get(0).getAllSpecials().get(0);
        // With the default selection the special costs its base of 18.0. Choosing item 1 adds a
        // 1.5 surcharge, giving 19.5.
        assertEquals(18.0, deal.orderablePrice(), 0.001);
        SpecialSelect pizza = deal.getSelects().get(0);
        pizza.setSelectedItemIndex(1);
        assertEquals(19.5, deal.orderablePrice(), 0.001);

        // A chosen item with options: its description, then the options, once.
        pizza.setSelectedItemIndex(3);
        SpecialSelectItem calzone = pizza.getItems().get(3);
        // The expected text is built from the chosen price's own description. The test therefore
        // holds for whatever options the server serves, and fails if they are repeated or left
        // out.
        String options = calzone.getMenuItemPrice().displayDescription();
        assertFalse(options.isEmpty());
        assertEquals("Built your way\n" + options, calzone.displayDescription());
    }

    @Test
    public void identicalLinesMergeAndDifferentOnesDoNot() throws Exception {
        Restaurant restaurant = loadRestaurant(1, RestaurantSummary.OrderType.DELIVERY);
        ShoppingCart cart = app.getShoppingCart();
        MenuItemPrice calzone = item(restaurant, "Calzone").getMenuItemPrices().get(0);
        // Quantities 1 and 2 of the same unchanged price merge into one line of quantity 3.
        cart.addMenuItemPrice(app, calzone, false, 1);
        cart.addMenuItemPrice(app, calzone, false, 2);
        assertEquals(1, cart.getCartItems().size());
        assertEquals(3, cart.getItem(0).getQuantity());

        // Selecting the second plus on the same price object makes it differ from the stored line,
        // so the next add opens a second line. The expected total 3 x 12.5 + 14.0 = 51.5 requires
        // the first line to keep its 12.5 price after the object changed.
        calzone.getSelectedPluses().add(calzone.getPluses().get(1));
        cart.addMenuItemPrice(app, calzone, false, 1);
        assertEquals(2, cart.getCartItems().size());
        assertEquals(3 * 12.5 + 14.0, cart.getTotalPriceOfAllItems(), 0.001);
    }
}
