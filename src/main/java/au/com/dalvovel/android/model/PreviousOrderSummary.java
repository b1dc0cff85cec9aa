/*
 * Holds one past order read from server JSON and turns it into display text or back into a live
 * cart. The constructor fills every field once and throws ParseException when the restaurant, the
 * item list or any item object is missing, so a built instance always has a restaurant summary and
 * an item list. getDetailsString renders the items as styled text, and isClosed asks the
 * restaurant summary about this order's type. applyOrder copies the items, promotion, time,
 * contact details and payment choice into the application's shared ShoppingCart. After
 * construction only the rating and reviewed state change, through their setters.
 */
package au.com.dalvovel.android.model;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import au.com.dalvovel.android.DalvoVelApplication;
import au.com.dalvovel.android.R;
import au.com.dalvovel.android.util.UserManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreviousOrderSummary {

    /**
     * Keys read from the order JSON; kTitle, kQuantity and kDescription are read from each element
     * of the items array instead.
     */
    private static final String kOrderId = "orderId";
    private static final String kIsReviewed = "isReviewed";
    private static final String kStarRating = "starRating";
    private static final String kOrderDate = "orderDate";
    private static final String kGrandTotal = "grandTotal";
    private static final String kIsDelivery = "isDelivery";
    private static final String kRestaurant = "restaurant";
    private static final String kTitle = "title";
    private static final String kQuantity = "quantity";
    private static final String kDescription = "description";
    private static final String kItems = "items";
    private static final String kCanReview = "canReview";

    private int mOrderId;
    private Date mOrderDate;
    private RestaurantSummary mRestaurantSummary;
    private double mGrandTotal;
    private boolean mIsDelivery;
    private int mRating;
    private boolean mIsReviewed;
    /**
     * Read from canReview and kept apart from mIsReviewed, which only records whether a review
     * exists.
     */
    private boolean canReview;

    /**
     * Non-static inner class holding one line of the order; getDetailsString reads its fields
     * directly. A missing quantity gives 0 and missing text gives empty strings.
     */
    public class SimpleOrderItem {

        private int mQuantity;
        private String mTitle;
        private String mDescription;

        public SimpleOrderItem(JSONObject jsonObject) {
            mQuantity = jsonObject.optInt(kQuantity, 0);
            mDescription = jsonObject.optString(kDescription, "");
            mTitle = jsonObject.optString(kTitle, "");
        }
    }

    /**
     * Never null once the constructor returns, and keeps the order of the items array.
     */
    private List<SimpleOrderItem> mItems;

    public PreviousOrderSummary(JSONObject jsonObject) throws ParseException {

        // Missing scalar fields fall back to 0 or false rather than failing the parse.
        mOrderId = jsonObject.optInt(kOrderId, 0);
        mIsReviewed = jsonObject.optBoolean(kIsReviewed, false);
        canReview = jsonObject.optBoolean(kCanReview, false);
        mGrandTotal = jsonObject.optDouble(kGrandTotal, 0);
        mIsDelivery = jsonObject.optBoolean(kIsDelivery, false);
        mRating = jsonObject.optInt(kStarRating, 0);

        // A missing or empty date leaves mOrderDate null, which orderTimeString turns into an
        // empty string. A present date that does not match the pattern throws ParseException out
        // of the constructor.
        String dateString = jsonObject.optString(kOrderDate);
        if (!TextUtils.isEmpty(dateString)) {
            mOrderDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ").parse(dateString);
        }

        // The restaurant is required because isClosed and getRestaurantSummary depend on it, so an
        // order without one is rejected with error offset 0.
        JSONObject restaurantObject = jsonObject.optJSONObject(kRestaurant);
        if (restaurantObject != null) {
            mRestaurantSummary = new RestaurantSummary(restaurantObject);
        } else {
            throw new ParseException("Restaurant should present in order + \"" + mOrderId + "\"", 0);
        }

        JSONArray listItems = jsonObject.optJSONArray(kItems);
        if (listItems != null) {
            mItems = new ArrayList<>(listItems.length());
        } else {
            throw new ParseException("Order items should present in order + \"" + mOrderId + "\"", 0);
        }

        // A single non-object entry rejects the whole order rather than being skipped.
        for (int i = 0; i < listItems.length(); i++) {
            JSONObject orderItemJson = listItems.optJSONObject(i);
            if (orderItemJson != null) {
                mItems.add(new SimpleOrderItem(orderItemJson));
            } else {
                throw new ParseException("Order item is in bad format in order + \"" + mOrderId + "\"", 0);
            }
        }
    }

    public int getOrderId() {
        return mOrderId;
    }

    public void setIsReviewed(boolean isReviewed) {
        mIsReviewed = isReviewed;
    }
    public void setRating(int rating) {
        mRating = rating;
    }

    /**
     * Formats with the default locale and time zone, so the day shown can differ from the one sent
     * in the order string. An order without a date gives an empty string.
     */
    public String orderTimeString() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE dd MMM yyyy");
        return mOrderDate == null ? "" : simpleDateFormat.format(mOrderDate);
    }

    public RestaurantSummary getRestaurantSummary() {
        return mRestaurantSummary;
    }

    public double getGrandTotal() {
        return mGrandTotal;
    }

    public boolean isDelivery() {
        return mIsDelivery;
    }

    public boolean isClosed() {
        // Maps the stored flag to DELIVERY or PICK_UP, so the restaurant is asked about the same
        // kind of order as this one.
        RestaurantSummary.OrderType orderType = isDelivery() ? RestaurantSummary.OrderType.DELIVERY : RestaurantSummary.OrderType.PICK_UP;
        return mRestaurantSummary.isClosedForOrderType(orderType);
    }

    public CharSequence getDetailsString(Context context) {
        SpannableStringBuilder spannable = new SpannableStringBuilder();

        // Each item adds a bold heading followed by a smaller grey description, in list order;
        // with no items the builder comes back empty. Start and end are taken just before each
        // append, so every span covers only the text appended. Example: quantity 2, title Pizza
        // and description Large give the heading "2 x Pizza" plus newline on 0 to 10, then "Large"
        // plus two newlines on 10 to 17.
        for (SimpleOrderItem simpleItem : mItems) {

            int start;
            int end;
            String itemString = simpleItem.mQuantity + " x " + simpleItem.mTitle + "\n";
            start = spannable.length();
            end = start + itemString.length();
            spannable.append(itemString);
            // EXCLUSIVE_EXCLUSIVE keeps text appended later from taking on this styling.
            spannable.setSpan(new RelativeSizeSpan(0.9f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.eat_dark_grey_color)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // An empty string, a single space or the literal text null counts as no description.
            // Only one newline is then added, so the next heading follows directly instead of
            // after a blank line.
            String descriptionString = (TextUtils.isEmpty(simpleItem.mDescription) || " ".equals(simpleItem.mDescription) || "null".equals(simpleItem.mDescription)) ? "\n" : simpleItem.mDescription + "\n\n";
            start = spannable.length();
            end = start + descriptionString.length();
            spannable.append(descriptionString);
            spannable.setSpan(new RelativeSizeSpan(0.8f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.eat_grey_color)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannable;
    }

    /**
     * Fills the shared ShoppingCart from this past order and returns null when everything carried
     * over and orderReview is valid; otherwise it returns a newline-joined message. Steps run in
     * this order: items, promotion, time, mobile and comments, then payment method. Items stay in
     * the cart even when a later step fails. jsonObjectOrder supplies the items, promotion and
     * payment, and jsonObjectOrderDetails supplies the time, mobile and comment. The cart's order
     * type must already be set, because it chooses the list of times and the wording of the time
     * message.
     */
    public String applyOrder(Context context, Restaurant restaurant, OrderReview orderReview, JSONObject jsonObjectOrder, JSONObject jsonObjectOrderDetails) {
        boolean isSuccess = true;
        List<String> messages = new ArrayList<>();
        String returnString = null;
        // The cart comes from the application object, so every change below alters state shared
        // across the app.
        ShoppingCart shoppingCart = ((DalvoVelApplication)context.getApplicationContext()).getShoppingCart();
        JSONArray jsonArray;
        JSONArray portionedArray;
        JSONObject jsonObjectPortionedPartJSON;

        // Items that can no longer be found are skipped without failing the reorder
        jsonArray = jsonObjectOrder.optJSONArray("menuItems");
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObjectMenuItemJSON = jsonArray.optJSONObject(i);
                // Each entry names a menu item price by id; findMenuItemPriceById searches only
                // plain prices, not portioned ones, and an id it cannot find is skipped.
                int menuItemPriceId = jsonObjectMenuItemJSON.optInt("id", 0);
                int quantity = jsonObjectMenuItemJSON.optInt("quantity", 0);
                MenuItemPrice menuItemPrice = restaurant.findMenuItemPriceById(menuItemPriceId);
                if (menuItemPrice != null) {
                    // The price object taken from the restaurant's menu is configured with the
                    // reorder options, then added with the entry's quantity.
                    menuItemPrice.configureWithReorderJSON(jsonObjectMenuItemJSON);
                    shoppingCart.addMenuItemPrice(context, menuItemPrice, false, quantity);
                }
            }
        }

        jsonArray = jsonObjectOrder.optJSONArray("specials");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                // The -1 defaults make entries with no id or no quantity drop out silently, and a
                // quantity of 0 is skipped the same way.
                int specialId = jsonObject.optInt("id", -1);
                if (specialId >= 0) {
                    int quantity = jsonObject.optInt("quantity", -1);
                    if (quantity > 0) {
                        Special special = restaurant.getSpecialFromId(specialId);
                        if (special != null) {
                            special.configureWithReorderJSON(jsonObject);
                            shoppingCart.addSpecial(context, special, false, quantity);
                        }
                    }
                }
            }
        }

        portionedArray = jsonObjectOrder.optJSONArray("menuItemsPortioned");
        if (portionedArray != null) {
            for (int i = 0; i < portionedArray.length(); i++) {
                // Each element is itself an array of parts, one object per portion.
                jsonArray = portionedArray.optJSONArray(i);
                if (jsonArray != null) {
                    int partsCount = jsonArray.length();
                    if (partsCount > 0) {
                        LinkedList<Integer> partsIds = new LinkedList<Integer>();
                        int itemQuantity = 0;
                        for (int j = 0; j < partsCount; j++) {
                            jsonObjectPortionedPartJSON = jsonArray.optJSONObject(j);
                            if (jsonObjectPortionedPartJSON != null) {
                                int itemPartId = jsonObjectPortionedPartJSON.optInt("id", -1);
                                // This is overwritten on every part, so the quantity used is the
                                // one on the last part object.
                                itemQuantity = jsonObjectPortionedPartJSON.optInt("quantity", 0);
                                // Parts without an id are left out, which shortens partsIds; the
                                // lookup then needs a portioned item with that many selects.
                                if (itemPartId >= 0) {
                                    partsIds.add(itemPartId);
                                }
                            }
                        }
                        // Ids are matched by position, the first id against the first select and
                        // so on.
                        MenuItemPortioned menuItemPortioned = restaurant.findMenuItemPortionedByIDs(partsIds);
                        if (menuItemPortioned != null) {
                            menuItemPortioned.configureWithReorderJSON(jsonArray);
                            shoppingCart.addMenuItemPortioned(context, menuItemPortioned, false, itemQuantity);
                        }
                    }
                }
            }
        }

        //Try to copy the promotion over first, if fail, will use none as default
        String orderPromotionName = jsonObjectOrder.optString("selectedPromotionType", "");
        // The literal text null is treated as no promotion, so nothing is checked or reported.
        if (!TextUtils.isEmpty(orderPromotionName) && !orderPromotionName.equals("null")) {
            List<Promotion> promotions = restaurant.getSummary().getPromotions();
            for (Promotion promotion : promotions) {
                 // The type is compared ignoring case, and the first matching promotion wins.
                 if (promotion.getType().equalsIgnoreCase(orderPromotionName)) {
                     shoppingCart.setSelectedPromotion(promotion);
                     break;
                 }
            }
            // A type that none of the restaurant's current promotions carries adds a message and
            // fails the reorder.
            if (shoppingCart.getSelectedPromotion() == null) {
                messages.add("The promotion is not valid any more.");
                isSuccess = false;
            }
        }

        //Try ordered delivery/collect time
        String orderDetailsTime = jsonObjectOrderDetails.optString("time", "");
        int index = -1;
        // An empty time skips the lookup and leaves index at -1, so it is reported as invalid as
        // well.
        if (!TextUtils.isEmpty(orderDetailsTime)) {
            List<String> times;
            // The cart's order type, not this order's isDelivery flag, chooses which list of times
            // is searched.
            if (shoppingCart.getOrderType() == RestaurantSummary.OrderType.DELIVERY) {
                times = restaurant.getSummary().getDeliveryTimes();
            }
            else {
                times = restaurant.getSummary().getCollectionTimes();
            }
            // Needs an exact string match; the position found becomes the cart's selected time
            // index.
            index = times.indexOf(orderDetailsTime);
        }
        if (index >= 0) {
            shoppingCart.setSelectedTimeIndex(index);
        }
        else {
            //didn't find it in the Times list
            String deliveryOrCollection = RestaurantSummary.orderTypeName(shoppingCart.getOrderType()).toLowerCase();
            messages.add(String.format("The %s time \"%s\" is not valid any more, please review the %s time.", deliveryOrCollection, orderDetailsTime, deliveryOrCollection));
            isSuccess = false;
        }

        //Copy the mobile number and comments, empty if missing
        shoppingCart.setNewMobile(jsonObjectOrderDetails.optString("mobile", ""));
        shoppingCart.setComments(jsonObjectOrderDetails.optString("comment", ""));

        //Try paymentmethod, fail if not found
        JSONObject paymentCredentialsJSON = jsonObjectOrder.optJSONObject("paymentCredentials");
        if (paymentCredentialsJSON != null) {
            String paymentType = paymentCredentialsJSON.optString("paymentType", "");
            int paymentMethodIndex;

            // The payment method index counts valid credit cards first and the restaurant's
            // payment types after them, and a cash-only restaurant counts no cards. Example: with
            // two valid cards and payment types Credit Card then Cash, Cash is at 1 + 2 = 3.
            int creditCardsCount = (restaurant.getSummary().isCashOnly() ? 0 : UserManager.get(context).getUser().getValidCreditCards().size());
            // The stored type is matched ignoring case, but it must appear in the restaurant's
            // list with exactly this spelling.
            if (paymentType.equalsIgnoreCase("Cash") && restaurant.getSummary().getPaymentTypes().contains("Cash")) {
                paymentMethodIndex = restaurant.getSummary().getPaymentTypes().indexOf("Cash");
                shoppingCart.setSelectedPaymentMethodIndex(paymentMethodIndex + creditCardsCount);
            }
            else if (paymentType.equalsIgnoreCase("PayPal") && restaurant.getSummary().getPaymentTypes().contains("PayPal")) {
                paymentMethodIndex = restaurant.getSummary().getPaymentTypes().indexOf("PayPal");
                shoppingCart.setSelectedPaymentMethodIndex(paymentMethodIndex + creditCardsCount);
            }
            else if (paymentType.equalsIgnoreCase("Credit Card") && restaurant.getSummary().getPaymentTypes().contains("Credit Card")) {
                //Find card
                String lastDigits = paymentCredentialsJSON.optString("lastFourDigitsOfCC", "");
                paymentMethodIndex = -1;
                List<CreditCard> creditCards = UserManager.get(context).getUser().getValidCreditCards();
                for (index = 0; index < creditCards.size(); index++) {
                    // The first valid card whose display name ends with the stored last digits is
                    // chosen. Its list position is used as the index directly, because cards come
                    // first in the combined list.
                    if (creditCards.get(index).getDisplayName().endsWith(lastDigits)) {
                        paymentMethodIndex = index;
                        break;
                    }
                }
                if (paymentMethodIndex >= 0) {
                    shoppingCart.setSelectedPaymentMethodIndex(paymentMethodIndex);
                }
                else {
                    // With no matching card, the reorder still succeeds if the user's credit
                    // covers this order's grand total. Otherwise it fails, and this branch adds no
                    // message.
                    if (UserManager.get(context).getUser().getCredit() < getGrandTotal()) {
                        //no known card, and credit is not enough to cover!
                        isSuccess = false;
                    }
                    //no card, but user has enough credit, so let it continue
                }
            }
            else {
                // A payment type that the restaurant no longer offers ends up here.
                messages.add("Please select a payment method.");
                isSuccess = false;
            }
        }
        else {
            messages.add("Please select a payment method.");
            isSuccess = false;
        }

        //Sum up
        if (!orderReview.isValid()) {
            returnString = orderReview.getInvalidMessage();
        }

        if (!isSuccess) {
            String joinedMessages = TextUtils.join("\n", messages.toArray());
            returnString = (returnString != null ? returnString + "\n" + joinedMessages : joinedMessages);
        }

        // null means the cart was filled and nothing needs the user's attention.
        return returnString;
    }

    public boolean isReviewed() {
        return mIsReviewed;
    }

    public int getRating() {
        return mRating;
    }

    public boolean canReview() {
        return canReview;
    }
}
