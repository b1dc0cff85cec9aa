/*
 * Robolectric tests of the signed-in user's pages on MainActivity: order history, order details,
 * writing a review, reordering, and the list of restaurants the user has ordered from. Each test
 * signs in and then calls placeOrder, which fills the app-wide ShoppingCart and sends the order
 * straight through DalvoVelApiClient, then clears the cart. homeOnTab opens MainActivity on a
 * ViewPager page, page finds the fragment of a given type, and ordersList waits for the orders
 * list to load. Tests that leave the screen keep its ActivityController so they can pause and
 * destroy it.
 */
package au.com.dalvovel.android.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import au.com.dalvovel.android.AppTestCase;
import au.com.dalvovel.android.R;
import au.com.dalvovel.android.model.MenuItem;
import au.com.dalvovel.android.model.OrderReview;
import au.com.dalvovel.android.model.PreviousOrderSummary;
import au.com.dalvovel.android.model.Restaurant;
import au.com.dalvovel.android.model.RestaurantMenuCategory;
import au.com.dalvovel.android.model.RestaurantSummary;
import au.com.dalvovel.android.model.ShoppingCart;
import au.com.dalvovel.android.network.DalvoVelApiClient;
import au.com.dalvovel.android.ui.activity.MainActivity;
import au.com.dalvovel.android.ui.activity.RestaurantActivity;
import au.com.dalvovel.android.ui.activity.ShoppingCartActivity;
import au.com.dalvovel.android.ui.activity.WriteReviewActivity;
import au.com.dalvovel.android.ui.widget.MutableStarsView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PastOrdersTest extends AppTestCase {

    /**
     * Searches every category in order, and the first entry whose display name matches wins. The
     * entry is cast to MenuItem, and an AssertionError carrying the name is thrown when nothing
     * matches.
     */
    private static MenuItem item(Restaurant restaurant, String name) {
        for (RestaurantMenuCategory category : restaurant.getMenuCategories()) {
            for (RestaurantMenuCategory.MenuItemEntity entity : category.getAllMenuItems()) {
                if (entity.displayName().equals(name)) {
                    return (MenuItem) entity;
                }
            }
        }
        throw new AssertionError(name);
    }

    /** Places an order through the cart and the API client, as the checkout does. */
    private void placeOrder(int restaurantId, String itemName, int quantity, int paymentIndex) throws Exception {
        // Needs signIn first, because the cart's address is the signed-in user's first saved
        // address. Only the item's first price is added, and paymentIndex is an index into the
        // cart's payment methods.
        Restaurant restaurant = loadRestaurant(restaurantId, RestaurantSummary.OrderType.DELIVERY);
        ShoppingCart cart = app.getShoppingCart();
        cart.addMenuItemPrice(app, item(restaurant, itemName).getMenuItemPrices().get(0), false, quantity);
        cart.setSelectedAddress(au.com.dalvovel.android.util.UserManager.get(app).getUser().getAddresses().get(0));
        cart.setSelectedPaymentMethodIndex(paymentIndex);
        final boolean[] placed = new boolean[1];
        // No error listener is passed, so a failed order leaves placed false and the wait does not
        // end.
        DalvoVelApiClient.get(app).placeOrder(app, cart.getFullOrder(app), response -> placed[0] = true, null);
        waitFor(() -> placed[0]);
        // The cart is cleared because it belongs to the application, which keeps the next screen
        // from starting with this order in it.
        cart.clearCart();
    }

    /**
     * The tab is an index into the ViewPager. The tests use 1 for past orders and 2 for the user's
     * restaurants.
     */
    private MainActivity homeOnTab(int tab) throws Exception {
        MainActivity main = start(MainActivity.class, null);
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(tab);
        settle();
        return main;
    }

    /**
     * Returns the first fragment of the type, or throws AssertionError with the type's simple
     * name.
     */
    private <T extends NetworkFragment> T page(MainActivity main, Class<T> type) {
        for (android.support.v4.app.Fragment fragment : homePages(main).getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    private ListView ordersList(MainActivity main) throws Exception {
        UserOrdersFragment orders = page(main, UserOrdersFragment.class);
        // The list is built after an asynchronous fetch, so the helper waits until the view
        // exists.
        waitFor(() -> orders.getLoadedView() != null);
        return (ListView) orders.getLoadedView();
    }

    @Test
    public void theOrderHistoryListsPastOrdersAndARowShowsItsDetails() throws Exception {
        signIn();
        // Two Margheritas paid with payment method 2. The row must show the restaurant's name and
        // a total of "$33.00".
        placeOrder(1, "Margherita", 2, 2);
        MainActivity main = homeOnTab(1);
        ListView list = ordersList(main);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(texts(row).contains("Luigi's Pizzeria"));
        assertTrue(texts(row).contains("$33.00"));

        // A click on the row opens a dialog whose text lists each line as quantity x name.
        list.performItemClick(row, 0, 0);
        assertTrue(dialogTexts().toString(), dialogTexts().toString().contains("2 x Margherita"));
    }

    @Test
    public void aReviewNeedsARatingThenJoinsTheRestaurantsReviews() throws Exception {
        signIn();
        placeOrder(1, "Margherita", 2, 2);
        MainActivity main = homeOnTab(1);
        ListView list = ordersList(main);
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.review_button).performClick();
        // The review screen is started for a result from main. The recorded intent is then started
        // as a real activity, so the review runs on its own screen.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(WriteReviewActivity.class.getName(), request.intent.getComponent().getClassName());

        WriteReviewActivity review = start(WriteReviewActivity.class, request.intent);
        // Without a rating, continue shows the prompt and the screen stays open.
        review.findViewById(R.id.continue_button).performClick();
        assertTrue(dialogTexts().contains("Please select a rating."));
        assertFalse(review.isFinishing());

        MutableStarsView stars = (MutableStarsView) review.findViewById(R.id.review_stars);
        // The stars get no layout pass in Robolectric, so they are laid out by hand. Child i spans
        // x from i*100 to i*100+100, so a touch at x=350 lands in the child at index 3, the fourth
        // star, and the rating reads 4.
        stars.layout(0, 0, 500, 100);
        for (int i = 0; i < stars.getChildCount(); i++) {
            stars.getChildAt(i).layout(i * 100, 0, i * 100 + 100, 100);
        }
        long now = SystemClock.uptimeMillis();
        // Only a DOWN event is sent, and the rating must already be set from it.
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 350, 50, 0));
        assertEquals(4, stars.getUserRating());
        ((android.widget.EditText) review.findViewById(R.id.review_edit_text)).setText("Lovely crust");
        review.findViewById(R.id.continue_button).performClick();
        // Finishing waits for the review to be sent, and the result must be RESULT_OK.
        waitFor(review::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());

        UserOrdersFragment orders = page(main, UserOrdersFragment.class);
        View before = orders.getLoadedView();
        // Robolectric does not pass a result back to the calling activity by itself, so it is
        // handed to main here. The orders page must then rebuild its list and show the rating.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(review).getResultIntent());
        waitFor(() -> orders.getLoadedView() != null && orders.getLoadedView() != before);
        ListView reloaded = (ListView) orders.getLoadedView();
        assertTrue(texts(reloaded.getAdapter().getView(0, null, reloaded)).contains("Reviewed: 4/5"));

        // The new review must be the last entry in the server's review list for restaurant 1.
        JSONArray reviews = fetch("api/restaurants/1/reviews/10").getJSONArray("data");
        assertEquals("Lovely crust", reviews.getJSONObject(reviews.length() - 1).getString("text"));
    }

    @Test
    public void reorderingRebuildsTheCartAndOpensTheCheckout() throws Exception {
        signIn();
        placeOrder(1, "Margherita", 2, 0);
        MainActivity main = homeOnTab(1);
        ListView list = ordersList(main);
        list.getAdapter().getView(0, null, list).findViewById(R.id.details_button).performClick();
        shadowOf(app).clearNextStartedActivities();
        // The positive button of the details dialog starts the reorder, which loads before the
        // checkout opens, hence the wait.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent checkout = nextStarted(ShoppingCartActivity.class);
        assertTrue(checkout.getBooleanExtra("isReorder", false));
        ShoppingCart cart = app.getShoppingCart();
        assertEquals(2, cart.getTotalQuantityOfAllItems());
        assertEquals(RestaurantSummary.OrderType.DELIVERY, cart.getOrderType());
        // The saved card ending in the order's last digits is chosen again.
        assertEquals(0, cart.getSelectedPaymentMethodIndex());
        assertEquals("Luigi's Pizzeria", app.getRestaurant().getSummary().getName());
    }

    @Test
    public void aReorderThatLoadsAfterLeavingIsDropped() throws Exception {
        signIn();
        placeOrder(1, "Margherita", 2, 0);
        // The controller is kept so the screen can be destroyed while the reorder is still
        // loading.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) home.get().findViewById(R.id.viewpager)).setCurrentItem(1);
        settle();
        ListView list = ordersList(home.get());
        list.getAdapter().getView(0, null, list).findViewById(R.id.details_button).performClick();
        shadowOf(app).clearNextStartedActivities();
        // The test relies on the server not answering while this lock is held. The button press
        // and the destroy therefore both happen before any reply can arrive.
        synchronized (server.lock()) {
            pressDialogButton(DialogInterface.BUTTON_POSITIVE);
            home.pause().stop().destroy();

        }
        // Once the lock is released, settle lets the late reply be handled on the destroyed
        // screen.
        settle();
        // No error dialog on the closed screen, and no checkout.
        assertFalse(latestDialog().isShowing());
        // null means the late reply started no activity.
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
    }

    /** applyOrder's rules, on the order as the server hands it back for a reorder. */
    @Test
    public void applyOrderMatchesTheCardOrCashAndReportsWhatIsMissing() throws Exception {
        signIn();
        placeOrder(1, "Margherita", 2, 2);
        // The order is rebuilt from the server's data: the first summary in the history, then its
        // detail.
        JSONObject summaryJson = fetchOrders().getJSONObject(0);
        PreviousOrderSummary summary = new PreviousOrderSummary(summaryJson);
        JSONObject detail = orderDetail(summary.getOrderId());
        Restaurant restaurant = new Restaurant(detail.getJSONObject("restaurant"), RestaurantSummary.OrderType.DELIVERY);
        app.setRestaurant(restaurant);
        OrderReview review = new OrderReview(detail.getJSONObject("orderReview"));

        // The cart is cleared and the order type set before each applyOrder, so both calls start
        // from the same state.
        app.getShoppingCart().clearCart();
        app.getShoppingCart().setOrderType(RestaurantSummary.OrderType.DELIVERY);
        // null means the order was applied with nothing missing.
        assertNull(summary.applyOrder(app, restaurant, review, detail.getJSONObject("order"), detail.getJSONObject("orderDetail")));
        // Cash comes after the one saved card and the restaurant's "Credit Card".
        assertEquals(2, app.getShoppingCart().getSelectedPaymentMethodIndex());

        JSONObject order = detail.getJSONObject("order");
        // getJSONObject returns the nested object itself, so these edits change the order that is
        // passed next. The menu item id 999999 matches nothing on the menu, and "Bitcoin" matches
        // no payment type.
        order.getJSONArray("menuItems").getJSONObject(0).put("id", 999999);
        order.getJSONObject("paymentCredentials").put("paymentType", "Bitcoin");
        app.getShoppingCart().clearCart();
        app.getShoppingCart().setOrderType(RestaurantSummary.OrderType.DELIVERY);
        String message = summary.applyOrder(app, restaurant, review, order, detail.getJSONObject("orderDetail"));
        // The message must ask for a payment method, and no item may reach the cart.
        assertTrue(message, message.contains("Please select a payment method."));
        assertEquals(0, app.getShoppingCart().getTotalQuantityOfAllItems());
    }

    @Test
    public void myRestaurantsListsWhereTheUserOrderedAndOpensItsMenu() throws Exception {
        signIn();
        placeOrder(1, "Margherita", 2, 2);
        MainActivity main = homeOnTab(2);
        UserRestaurantsFragment restaurants = page(main, UserRestaurantsFragment.class);
        waitFor(() -> restaurants.getLoadedView() != null);
        ListView list = (ListView) restaurants.getLoadedView();
        assertEquals(1, list.getAdapter().getCount());
        // A click asks for the order type first. The negative button must open the menu for
        // DELIVERY, passed as the ordinal in the ORDER_TYPE extra.
        list.performItemClick(null, 0, 0);
        assertTrue(dialogTexts().contains(app.getString(R.string.select_order_type_prompt)));
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        Intent menu = nextStarted(RestaurantActivity.class);
        assertEquals(1, menu.getIntExtra("au.com.dalvovel.android.RESTAURANT_ID", -1));
        assertEquals(RestaurantSummary.OrderType.DELIVERY.ordinal(), menu.getIntExtra("au.com.dalvovel.android.ORDER_TYPE", -1));
    }
}
