/*
 * Drives the checkout screen end to end. Each test fills the app's shared cart from a loaded
 * restaurant, starts the checkout activity and, after any action that reprices the order, waits
 * for the cart to hold a new order review. The helpers build on one another. checkOut loads, fills
 * and waits for the first pricing. choose opens a row's list dialog, clicks an entry by its text
 * and waits for the repricing. The placing helpers wait for the activity to finish and then read
 * the stored order back from the server. placedOrders carries a count across the orders placed
 * within one test.
 */
package au.com.dalvovel.android.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import au.com.dalvovel.android.AppTestCase;
import au.com.dalvovel.android.R;
import au.com.dalvovel.android.model.MenuItem;
import au.com.dalvovel.android.model.MenuItemPortioned;
import au.com.dalvovel.android.model.MenuItemPrice;
import au.com.dalvovel.android.model.OrderReview;
import au.com.dalvovel.android.model.Restaurant;
import au.com.dalvovel.android.model.RestaurantMenuCategory;
import au.com.dalvovel.android.model.RestaurantSummary;
import au.com.dalvovel.android.model.ShoppingCart;
import au.com.dalvovel.android.model.Special;
import au.com.dalvovel.android.ui.DialogFragment.CreditCardDialogFragment;
import au.com.dalvovel.android.util.UserManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CheckoutTest extends AppTestCase {

    private ShoppingCartActivity checkout;
    private Restaurant restaurant;
    /**
     * Incremented inside waitForPlacedOrder just before it is compared with the length of the
     * fetched order list, so every placed order must be followed by exactly one call to that
     * method or later counts will not match.
     */
    private int placedOrders;

    /**
     * Scans every category of the loaded restaurant in order and returns the first entity whose
     * display name equals the argument. It throws an AssertionError carrying the name when nothing
     * matches, so a misspelt fixture fails loudly instead of yielding null. The cast expects a
     * plain MenuItem; an entity of another kind with that name would fail with ClassCastException.
     */
    private MenuItem item(String name) {
        for (RestaurantMenuCategory category : restaurant.getMenuCategories()) {
            for (RestaurantMenuCategory.MenuItemEntity entity : category.getAllMenuItems()) {
                if (entity.displayName().equals(name)) {
                    return (MenuItem) entity;
                }
            }
        }
        throw new AssertionError(name);
    }

    private ShoppingCart cart() {
        return app.getShoppingCart();
    }

    /** Fills the cart at a restaurant and opens the checkout, waiting for its first pricing. */
    private void checkOut(int restaurantId, RestaurantSummary.OrderType orderType, String itemName, int sizeIndex, int quantity) throws Exception {
        // restaurant must be assigned before item() is called, because item() searches this field.
        restaurant = loadRestaurant(restaurantId, orderType);
        // sizeIndex picks one entry of the item's price list, for example index 1 of "Margherita",
        // and quantity is the number of copies added.
        cart().addMenuItemPrice(app, item(itemName).getMenuItemPrices().get(sizeIndex), false, quantity);
        // isReorder false selects the ordinary checkout flow; signingInFirstThenCarriesOn passes
        // true to reach the reorder behaviour.
        checkout = start(ShoppingCartActivity.class, new Intent(app, ShoppingCartActivity.class).putExtra("isReorder", false));
        // Passing null accepts any non-null review, which is the first pricing of the freshly
        // opened checkout.
        waitForReview(null);
    }

    /**
     * Polls until the cart's last review is non-null and a different object from previous,
     * compared by identity, not equals. It then settles pending UI work and returns that review.
     * Callers pass the review they read before an action, so the wait ends only once that action's
     * repricing has arrived.
     */
    private OrderReview waitForReview(OrderReview previous) throws Exception {
        waitFor(() -> cart().getLastOrderReview() != null && cart().getLastOrderReview() != previous);
        settle();
        return cart().getLastOrderReview();
    }

    /** Picks an entry of the choice dialog that a row of the checkout opens. */
    private void choose(int rowId, String entry) throws Exception {
        // Read before the click so waitForReview can tell the repriced review apart from the one
        // already shown.
        OrderReview before = cart().getLastOrderReview();
        checkout.findViewById(rowId).performClick();
        // The row is expected to open a support AlertDialog backed by a list; any other dialog
        // fails the cast.
        AlertDialog dialog = (AlertDialog) latestDialog();
        // Entries are matched by the toString of each adapter item, so the expected text must
        // equal the label as displayed, e.g. "Visa ending 1111".
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            if (dialog.getListView().getAdapter().getItem(i).toString().equals(entry)) {
                // A null view and an id equal to the position are enough for the dialog's
                // item-click handling here.
                dialog.getListView().performItemClick(null, i, i);
                settle();
                // The new-card and new-address entries open a further form dialog and do not
                // reprice by themselves, so no new review is awaited for them; the test fills that
                // form and waits afterwards.
                if (!entry.equals(app.getString(R.string.new_credit_card)) && !entry.equals(app.getString(R.string.new_address))) {
                    waitForReview(before);
                }
                return;
            }
        }
        // Reached only when no adapter item's text equals entry.
        throw new AssertionError(entry + " is not offered");
    }

    private String total() {
        // All texts of the summary table are joined into one string, so assertions use contains on
        // amounts such as "$43.00".
        return texts(checkout.findViewById(R.id.summary_table)).toString();
    }

    /** Places the order and waits for the checkout to close on success. */
    private JSONObject placeAndGetStoredOrder() throws Exception {
        checkout.findViewById(R.id.place_order_button).performClick();
        settle();
        return waitForPlacedOrder();
    }

    private JSONObject waitForPlacedOrder() throws Exception {
        // A successful placement finishes the checkout and starts MainActivity; both must have
        // happened before the server's order list is read.
        waitFor(() -> checkout.isFinishing());
        nextStarted(MainActivity.class);
        JSONArray orders = fetchOrders();
        // Pre-increment: the first placement in a test expects one stored order, the second
        // expects two.
        assertEquals(++placedOrders, orders.length());
        // Index 0 is read as the order just placed. In
        // aSavedCardAsksForItsCvvOnlyWhereTheRestaurantWantsIt the second order's card details are
        // asserted through this call, which passes only if the newest order is first.
        JSONObject detail = orderDetail(orders.getJSONObject(0).getInt("orderId"));
        // Placing an order must leave the cart empty and keep an invoice for the user.
        assertEquals(0, cart().getTotalQuantityOfAllItems());
        assertNotNull(UserManager.get(app).getLastInvoice());
        return detail;
    }

    @Test
    public void aDeliveryOrderPaidInCash() throws Exception {
        signIn();
        // Restaurant 1 by delivery, two of Margherita at price index 1.
        checkOut(1, RestaurantSummary.OrderType.DELIVERY, "Margherita", 1, 2);
        assertTrue(screen(checkout).toString().contains("2 x Margherita"));
        assertTrue(((TextView) checkout.findViewById(R.id.address_text_view)).getText().toString().contains("1 Collins Street"));
        choose(R.id.payment_text_view, "Cash");
        // With the delivery fee of 5 that the minimum-order test counts for this restaurant, the
        // two pizzas make up 38 of the 43.
        assertTrue(total(), total().contains("$43.00"));

        JSONObject stored = placeAndGetStoredOrder();
        assertEquals("Cash", stored.getJSONObject("order").getJSONObject("paymentCredentials").getString("paymentType"));
        // The stored order keeps the address whose text the checkout displayed, stored with
        // address id 1.
        assertEquals(1, stored.getJSONObject("orderDetail").getInt("addressId"));
    }

    @Test
    public void aSavedCardAsksForItsCvvOnlyWhereTheRestaurantWantsIt() throws Exception {
        signIn();
        // At restaurant 2 the saved card goes straight through: no dialog is handled between the
        // click and the wait for the placed order.
        checkOut(2, RestaurantSummary.OrderType.PICK_UP, "Sydney Margherita", 0, 1);
        choose(R.id.payment_text_view, "Visa ending 1111");
        checkout.findViewById(R.id.place_order_button).performClick();
        JSONObject straight = waitForPlacedOrder().getJSONObject("order").getJSONObject("paymentCredentials");
        // The saved card is sent by its token alone, without any encrypted card data.
        assertEquals("11", straight.getString("token"));
        assertFalse(straight.has("adyenEncryptedData"));

        // The first order emptied the cart, so checkOut can refill it and open a fresh checkout on
        // another restaurant.
        checkOut(1, RestaurantSummary.OrderType.PICK_UP, "Margherita", 0, 1);
        // A pick-up order hides the delivery address row.
        assertEquals(View.GONE, checkout.findViewById(R.id.address_text_view).getVisibility());
        choose(R.id.payment_text_view, "Visa ending 1111");
        checkout.findViewById(R.id.place_order_button).performClick();
        settle();
        // The CVV prompt is a framework AlertDialog, not the support dialog that choose() handles.
        android.app.AlertDialog cvv = (android.app.AlertDialog) latestDialog();
        ((EditText) cvv.findViewById(R.id.cvv_input)).setText("123");
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        JSONObject stored = waitForPlacedOrder();
        JSONObject payment = stored.getJSONObject("order").getJSONObject("paymentCredentials");
        assertEquals("11", payment.getString("token"));
        assertEquals("1111", payment.getString("lastFourDigitsOfCC"));
        // The encrypted-data field is a JSON string here, parsed again to read the entered CVV
        // back.
        assertEquals("123", new JSONObject(payment.getString("adyenEncryptedData")).getString("cvc"));
        // Unlike the delivery order in theCartSendsEveryKindOfItemForTheServerToPrice, a pick-up
        // order carries no restaurantSuburbId.
        assertFalse(stored.getJSONObject("order").has("restaurantSuburbId"));
    }

    @Test
    public void aNewCardTypedInIsEncryptedAndSaved() throws Exception {
        signIn();
        checkOut(1, RestaurantSummary.OrderType.PICK_UP, "Margherita", 1, 1);
        choose(R.id.payment_text_view, app.getString(R.string.new_credit_card));
        android.app.AlertDialog card = (android.app.AlertDialog) latestDialog();
        ((EditText) card.findViewById(R.id.card_name_input)).setText("DANA DEMO");
        ((EditText) card.findViewById(R.id.card_number_input)).setText("4242424242424242");
        ((EditText) card.findViewById(R.id.expiry_month_input)).setText("09");
        ((EditText) card.findViewById(R.id.expiry_year_input)).setText("29");
        ((EditText) card.findViewById(R.id.cvv_input)).setText("456");
        // A month with a letter in it leaves the card unsaved.
        ((EditText) card.findViewById(R.id.expiry_month_input)).setText("0a");
        // The month is set again after the other fields, so only this invalid value explains the
        // disabled save button.
        assertFalse(card.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) card.findViewById(R.id.expiry_month_input)).setText("09");
        // The typed 16 digits are shown regrouped in blocks of four separated by spaces.
        assertEquals("4242 4242 4242 4242", ((EditText) card.findViewById(R.id.card_number_input)).getText().toString());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Saving the new card reprices the order, and that review must arrive before the order is
        // placed.
        waitForReview(null);

        checkout.findViewById(R.id.place_order_button).performClick();
        JSONObject stored = waitForPlacedOrder();
        JSONObject payment = stored.getJSONObject("order").getJSONObject("paymentCredentials");
        // A typed-in card reports its last four digits under ccLastFourDigits, while a saved card
        // uses lastFourDigitsOfCC.
        assertEquals("4242", payment.getString("ccLastFourDigits"));
        assertEquals("4242424242424242", new JSONObject(payment.getString("adyenEncryptedData")).getString("number"));
        // A one-element array lets the callback lambda hand its result out to the polling loop.
        final boolean[] saved = new boolean[1];
        UserManager.get(app).refreshUser(app, success -> saved[0] = success);
        waitFor(() -> saved[0]);
        // Two cards: the card already saved for the signed-in user plus the one just entered.
        assertEquals(2, UserManager.get(app).getUser().getCreditCards().size());
    }

    @Test
    public void aScannedCardKeepsTheLastTwoDigitsOfItsYear() throws Exception {
        signIn();
        checkOut(1, RestaurantSummary.OrderType.PICK_UP, "Margherita", 1, 1);
        choose(R.id.payment_text_view, app.getString(R.string.new_credit_card));
        CreditCardDialogFragment dialog = null;
        // Keeps the last CreditCardDialogFragment found among the activity's fragments; dialog
        // stays null if none is present.
        for (Fragment fragment : checkout.getSupportFragmentManager().getFragments()) {
            dialog = fragment instanceof CreditCardDialogFragment ? (CreditCardDialogFragment) fragment : dialog;
        }
        // A scan result with expiry month 3 and a four-digit year of 2027.
        io.card.payment.CreditCard scan = new io.card.payment.CreditCard("4111111111111111", 3, 2027, "789", null, "dana demo");
        // Fed straight into the fragment with the request code and extra key it handles, standing
        // in for the scanner activity returning.
        dialog.onActivityResult(1008, Activity.RESULT_OK, new Intent().putExtra("io.card.payment.scanResult", scan));
        // The four-digit 2027 is stored as "27", and the card still counts as valid.
        assertEquals("27", cart().getNewCreditCardInfo().getExpiryYear());
        assertTrue(cart().getNewCreditCardInfo().isValid());
    }

    @Test
    public void aPublicHolidayShowsItsSurchargeAndOffersItAsNoPromotion() throws Exception {
        // Today's date in yyyy-MM-dd form with a US locale, so it compares equal to the entries of
        // the server's holiday list.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Removed first so that the opening pricing is known to carry no surcharge.
        server.publicHolidays().remove(today);
        signIn();
        checkOut(2, RestaurantSummary.OrderType.PICK_UP, "Sydney Margherita", 0, 1);
        assertFalse(total().contains(app.getString(R.string.public_holiday_surcharge)));

        // Added after the checkout has opened; choosing Cash next forces a repricing that picks up
        // the holiday.
        server.publicHolidays().add(today);
        choose(R.id.payment_text_view, "Cash");
        assertTrue(total(), total().contains(app.getString(R.string.public_holiday_surcharge)));
        assertTrue(total().contains("$16.00"));
        checkout.findViewById(R.id.promotion_text_view).performClick();
        // During the holiday the promotion dialog offers a single entry.
        assertEquals(1, ((AlertDialog) latestDialog()).getListView().getAdapter().getCount());
    }

    @Test
    public void aCouponAndAPromotionLowerTheTotal() throws Exception {
        signIn();
        checkOut(1, RestaurantSummary.OrderType.DELIVERY, "Margherita", 1, 2);
        assertTrue(total().contains("$43.00"));

        OrderReview before = cart().getLastOrderReview();
        checkout.findViewById(R.id.coupon_text_view).performClick();
        // Runs the pending fragment transaction so the coupon dialog is showing before
        // latestDialog() is read.
        checkout.getSupportFragmentManager().executePendingTransactions();
        android.app.AlertDialog coupon = (android.app.AlertDialog) latestDialog();
        ((EditText) coupon.findViewById(R.id.coupon_input)).setText("SAVE5");
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForReview(before);
        // SAVE5 takes 5 off: 43 becomes 38.
        assertTrue(total(), total().contains("$38.00"));

        choose(R.id.promotion_text_view, "$5 off your first order");
        // The promotion takes a further 5 off: 38 becomes 33.
        assertTrue(total(), total().contains("$33.00"));

        before = cart().getLastOrderReview();
        checkout.findViewById(R.id.coupon_text_view).performClick();
        checkout.getSupportFragmentManager().executePendingTransactions();
        coupon = (android.app.AlertDialog) latestDialog();
        ((EditText) coupon.findViewById(R.id.coupon_input)).setText("NOPE");
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // A rejected coupon still yields a new review, and the message row names the rejected
        // code.
        waitForReview(before);
        assertTrue(((TextView) checkout.findViewById(R.id.message_text_view)).getText().toString().contains("NOPE"));
    }

    @Test
    public void anOrderUnderTheMinimumCanPayTheDifference() throws Exception {
        signIn();
        // A single Garlic Bread by delivery falls under the restaurant's minimum order.
        checkOut(1, RestaurantSummary.OrderType.DELIVERY, "Garlic Bread", 0, 1);
        OrderReview review = cart().getLastOrderReview();
        assertFalse(review.isValid());
        assertFalse(checkout.findViewById(R.id.place_order_button).isEnabled());
        CheckBox payDifference = (CheckBox) checkout.findViewById(R.id.pay_difference_toggle);
        assertEquals(View.VISIBLE, payDifference.getVisibility());

        // Ticking the toggle reprices the order, so the wait compares against the invalid review
        // read above.
        payDifference.setChecked(true);
        review = waitForReview(review);
        assertTrue(review.isValid());
        // 6 + 5 delivery + 14 to reach the 20 minimum.
        assertEquals(25.0, review.getGrandTotal(), 0.001);
        choose(R.id.payment_text_view, "Cash");
        JSONObject stored = placeAndGetStoredOrder();
        // The stored order records that the customer chose to pay the difference.
        assertTrue(stored.getJSONObject("order").getBoolean("payDifference"));
    }

    @Test
    public void anEmptyNewAddressIsRefused() throws Exception {
        signIn();
        checkOut(1, RestaurantSummary.OrderType.DELIVERY, "Margherita", 1, 2);
        choose(R.id.payment_text_view, "Cash");
        choose(R.id.address_text_view, app.getString(R.string.new_address));
        android.app.AlertDialog address = (android.app.AlertDialog) latestDialog();
        // A blank new-address form starts with its save button disabled.
        assertFalse(address.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void signingInFirstThenCarriesOn() throws Exception {
        // No sign-in here, so the checkout itself has to ask for one.
        restaurant = loadRestaurant(1, RestaurantSummary.OrderType.DELIVERY);
        cart().addMenuItemPrice(app, item("Margherita").getMenuItemPrices().get(1), false, 2);
        checkout = start(ShoppingCartActivity.class, new Intent(app, ShoppingCartActivity.class)
                .putExtra("isReorder", true).putExtra("message", "The promotion is not valid any more."));
        // The message passed in the intent is shown in a dialog when the checkout opens.
        assertTrue(dialogTexts().contains("The promotion is not valid any more."));
        // The checkout starts the forced sign-in for a result instead of pricing the cart.
        Intent signIn = shadowOf(checkout).getNextStartedActivityForResult().intent;
        assertEquals(ForceSignInActivity.class.getName(), signIn.getComponent().getClassName());

        ForceSignInActivity force = start(ForceSignInActivity.class, signIn);
        ((EditText) force.findViewById(R.id.email_field)).setText(SEEDED_EMAIL);
        ((EditText) force.findViewById(R.id.password_field)).setText(SEEDED_PASSWORD);
        force.findViewById(R.id.sign_in_button).performClick();
        waitFor(force::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(force).getResultCode());

        // The sign-in result is handed back to the checkout by hand; only after that does the
        // first review arrive.
        shadowOf(checkout).receiveResult(signIn, Activity.RESULT_OK, null);
        waitForReview(null);
        assertTrue(cart().getLastOrderReview().isValid());

        // In reorder mode, "add more" goes back to the restaurant's menu.
        checkout.findViewById(R.id.add_more_button).performClick();
        Intent menu = nextStarted(RestaurantActivity.class);
        // The restaurant screen is told it is in reorder mode and which restaurant to show.
        assertTrue(menu.getBooleanExtra("au.com.dalvovel.android.IS_REORDER", false));
        assertEquals(1, menu.getIntExtra("au.com.dalvovel.android.RESTAURANT_ID", -1));
    }

    @Test
    public void theCartSendsEveryKindOfItemForTheServerToPrice() throws Exception {
        signIn();
        restaurant = loadRestaurant(1, RestaurantSummary.OrderType.DELIVERY);
        MenuItemPrice calzone = item("Calzone").getMenuItemPrices().get(0);
        calzone.getOptions().get(0).setSelectedAdjustmentIndex(1);
        calzone.getSelectedPluses().add(calzone.getPluses().get(0));
        calzone.setSelectedSpiciness("Hot");
        cart().addMenuItemPrice(app, calzone, false, 1);
        MenuItemPortioned halves = (MenuItemPortioned) restaurant.getMenuCategories().get(0).getAllMenuItems().get(0);
        halves.getSelects().get(1).setSelectedMenuItemPriceId(item("Pepperoni").getMenuItemPricesPortioned().get(0).getId());
        cart().addMenuItemPortioned(app, halves, false, 1);
        Special deal = restaurant.getSpecialCategories().get(0).getAllSpecials().get(0);
        deal.getSelects().get(0).setSelectedItemIndex(1);
        cart().addSpecial(app, deal, false, 2);

        JSONObject order = cart().getFullOrder(app).getJSONObject("order");
        JSONObject line = order.getJSONArray("menuItems").getJSONObject(0);
        assertEquals(calzone.getId(), line.getInt("id"));
        assertEquals("Hot", line.getString("spiciness"));
        assertEquals(calzone.getOptions().get(0).getAdjustments().get(1).getId(), line.getJSONArray("selectedOptions").getJSONObject(0).getInt("adjustmentId"));
        assertEquals(calzone.getPluses().get(0).getId(), line.getJSONArray("selectedPluses").getInt(0));
        // The portioned line is sent as an array holding both halves.
        assertEquals(2, order.getJSONArray("menuItemsPortioned").getJSONArray(0).length());
        assertEquals(2, order.getJSONArray("specials").getJSONObject(0).getInt("quantity"));
        // A delivery order carries the restaurant suburb id, here 1.
        assertEquals(1, order.getInt("restaurantSuburbId"));
    }
}
