/*
 * Holds a user's profile as read from a JSON object: contact details, preference flags, stored
 * addresses and cards, badges, recent orders and restaurants, and order metrics. The constructor
 * fills every field once. Afterward only the names, email, mobile and three preference flags can
 * change, and their setters set a dirty flag only when the value really differs. toJSONObject
 * writes back just those editable values plus check, so a caller can test isDirty, send the
 * result, then call clearDirtyFlag. Until that clear, getEmailForHttpHeader keeps returning the
 * email from before the first change.
 */
package au.com.dalvovel.android.model;

import android.content.Context;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {


    // JSON info
    private static final String FIRST_NAME_FIELD = "firstName";
    private static final String LAST_NAME_FIELD = "lastName";
    private static final String EMAIL_FIELD = "email";
    private static final String MOBILE_FIELD = "mobile";
    private static final String CHECK_FIELD = "check";
    private static final String REPUTATION_FIELD = "reputation";
    private static final String CREDIT_FIELD = "credit";
    private static final String RECEIVE_NEWSLETTER_FIELD = "receiveNewsletter";
    private static final String RECEIVE_REVIEW_REMINDER_FIELD = "receiveReviewReminder";
    private static final String SHOW_GRAVATAR_FIELD = "showGravatar";
    private static final String GRAVATAR_URL_FIELD = "gravatarUrl";
    private static final String ADDRESSES_FIELD = "addresses";
    private static final String CREDIT_CARDS_FIELD = "creditCards";
    private static final String ACHIEVEMENT_FIELD = "badges";
    private static final String IS_NEW_USER_FIELD = "isNewUser";
    private static final String IS_FACEBOOK_FIELD = "isFacebookUser";
    private static final String kHasMoreRecentOrders = "hasMoreRecentOrders";
    private static final String kHasMoreRecentRestaurants = "hasMoreRecentRestaurants";
    private static final String kRecentOrders = "recentOrders";
    private static final String kRecentRestaurants = "recentRestaurants";

    private String firstName;
    private String lastName;
    private String email;
    private String mobile;
    private String check;
    private int reputation;
    /**
     * NaN when the credit key is missing or not a number, because optDouble is called without a
     * fallback.
     */
    private double credits;
    private boolean shouldReceiveNewsletter;
    private boolean shouldReceiveReviewReminder;
    private boolean shouldShowGravatar;
    /**
     * Both lists are created unconditionally in the constructor, so they are never null, only
     * empty.
     */
    private ArrayList<Address> addresses;
    private ArrayList<CreditCard> creditCards;

    // These cannot be changed for this object, so they are read only.
    private String gravatarUrl;
    /**
     * The achievement and recent-order/restaurant lists are created only when their keys hold
     * arrays, so each may stay null.
     */
    private ArrayList<Achievement> achievements;
    private boolean mHasMoreRecentOrders;
    private boolean mHasMoreRecentRestaurants;
    private List<PreviousOrderSummary> mRecentOrders;
    private List<RestaurantSummary> mRecentRestaurants;
    
    // check if any of user attributes have been changed
    private boolean mDirty = false;
    /**
     * Null when the email has not changed since the last clear; otherwise the email from before
     * the first change.
     */
    private String oldEmail;


    // User metrics.
    private String userId;
    /**
     * Null (or 0) when userMetrics is absent; an empty string when the object exists but the key
     * is missing.
     */
    private String firstPurchase;
    private String daysSinceLastOrder;
    private int ordersLast28Days;
    private int ordersLast90Days;
    private int ordersLast365Days;
    private String tier;


    public User(JSONObject json) throws ParseException {
        // Starts the object clean, so values read from JSON never count as unsaved changes.
        clearDirtyFlag();
        firstName = json.optString(FIRST_NAME_FIELD, "");
        lastName = json.optString(LAST_NAME_FIELD, "");
        email = json.optString(EMAIL_FIELD, "");
        mobile = json.optString(MOBILE_FIELD, "");
        check = json.optString(CHECK_FIELD, "");
        credits = json.optDouble(CREDIT_FIELD);
        reputation = json.optInt(REPUTATION_FIELD, 0);
        shouldReceiveNewsletter = json.optBoolean(RECEIVE_NEWSLETTER_FIELD);
        shouldReceiveReviewReminder = json.optBoolean(RECEIVE_REVIEW_REMINDER_FIELD);
        shouldShowGravatar = json.optBoolean(SHOW_GRAVATAR_FIELD);
        // optString without a fallback yields an empty string, not null, when the key is missing.
        gravatarUrl = json.optString(GRAVATAR_URL_FIELD);

        // Addresses.
        JSONArray arr = json.optJSONArray(ADDRESSES_FIELD);
        addresses = new ArrayList<Address>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); ++i) {
                JSONObject obj = arr.optJSONObject(i);
                // optJSONObject returns null for an element that is not an object, and that null
                // is passed on as is.
                addresses.add(new Address(obj));
            }
        }

        // Credit cards.
        arr = json.optJSONArray(CREDIT_CARDS_FIELD);
        creditCards = new ArrayList<CreditCard>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); ++i) {
                JSONObject obj = arr.optJSONObject(i);
                creditCards.add(new CreditCard(obj));
            }
        }


        // Achievement.
        arr = json.optJSONArray(ACHIEVEMENT_FIELD);
        // Unlike addresses and cards, the list is allocated only here, so a missing key leaves it
        // null.
        if (arr != null) {
            achievements = new ArrayList<Achievement>();
            for (int i = 0; i < arr.length(); ++i) {
                achievements.add(new Achievement(arr.optJSONObject(i)));
            }
        }

        mHasMoreRecentOrders = json.optBoolean(kHasMoreRecentOrders, false);
        mHasMoreRecentRestaurants = json.optBoolean(kHasMoreRecentRestaurants, false);

        arr = json.optJSONArray(kRecentOrders);
        if (arr != null) {
            // Presized to the array length, since exactly one entry is added per element.
            mRecentOrders = new ArrayList<PreviousOrderSummary>(arr.length());
            for (int i = 0; i < arr.length(); ++i) {
                PreviousOrderSummary order = new PreviousOrderSummary(arr.optJSONObject(i));
                mRecentOrders.add(order);
            }
        }

        arr = json.optJSONArray(kRecentRestaurants);
        if (arr != null) {
            mRecentRestaurants = new ArrayList<RestaurantSummary>(arr.length());
            for (int i = 0; i < arr.length(); ++i) {
                RestaurantSummary restaurant = new RestaurantSummary(arr.optJSONObject(i));
                mRecentRestaurants.add(restaurant);
            }
        }


        // User Metrics
        JSONObject metrics = json.optJSONObject("userMetrics");
        if (metrics != null) {
            userId = metrics.optString("userId");
            firstPurchase = metrics.optString("firstPurchase");
            daysSinceLastOrder = metrics.optString("daysSinceLastOrder");
            ordersLast28Days = metrics.optInt("ordersLast28Days");
            ordersLast90Days = metrics.optInt("ordersLast90Days");
            ordersLast365Days = metrics.optInt("ordersLast365Days");
            tier = metrics.optString("tier");
        }

    }


    /**
     * Serialises only the editable fields plus check. Credit, reputation, addresses, cards and
     * everything read-only are left out.
     */
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();

        try {

            json.put(FIRST_NAME_FIELD, firstName);
            json.put(LAST_NAME_FIELD, lastName);
            json.put(EMAIL_FIELD, email);
            json.put(MOBILE_FIELD, mobile);
            json.put(CHECK_FIELD, check);
            json.put(RECEIVE_NEWSLETTER_FIELD, shouldReceiveNewsletter);
            json.put(RECEIVE_REVIEW_REMINDER_FIELD, shouldReceiveReviewReminder);
            json.put(SHOW_GRAVATAR_FIELD, shouldShowGravatar);

        } catch (JSONException e) {
            e.printStackTrace();
            // On failure the caller gets null instead of a partially filled object and must handle
            // it.
            json = null;
        }

        return json;
    }


    // Get the valid address (with same suburb as the delivery restaurant) for delivery ordering.
    public List<Address> getValidDeliveryAddressForRestaurant(Context context, Restaurant restaurant) {
        List<Suburb> deliverySuburbs = restaurant.getDeliverySuburbs(context);

        // Delegates the suburb matching, so both methods give the same result for the same suburb
        // list.
        return getValidateDeliveryAddressForSuburbs(deliverySuburbs);
    }

    /**
     * Keeps the user's addresses whose suburb id appears in the list, in the user's order. For
     * example, addresses in suburbs 5, 7 and 5 against suburbs {5, 9} give the first and third. An
     * empty suburb list gives an empty result.
     */
    public List<Address> getValidateDeliveryAddressForSuburbs(List<Suburb> deliverySuburbs) {
        List<Address> validAddresses = new LinkedList<Address>();
        for (Address address : getAddresses()) {
            for (Suburb suburb : deliverySuburbs) {
                if (address.getSuburbId() == suburb.getId()) {
                    validAddresses.add(address);
                    // Stops at the first match, so an address is added once even if its suburb id
                    // appears twice in the list.
                    break;
                }
            }
        }

        return validAddresses;
    }

    // Tells if there are any changes made to the user info.
    public boolean isDirty() {
        return mDirty;
    }

    public void clearDirtyFlag() {
        mDirty = false;
        oldEmail = null;
    }


    public String getFirstName() {
        return firstName;
    }


    public void setFirstName(String firstName) {
        // this.firstName is never null after construction, because the constructor falls back to
        // an empty string. Setting an equal value leaves the dirty flag untouched.
        if (!this.firstName.equals(firstName)) {
            this.firstName = firstName;
            mDirty = true;
        }
    }


    public String getLastName() {
        return lastName;
    }


    public void setLastName(String lastName) {
        if (!this.lastName.equals(lastName)) {
            this.lastName = lastName;
            mDirty = true;
        }
    }


    public String getEmail() {
        return email;
    }

    // Get email for setting in HTTP header.
    // This returns the email address from before any change not yet cleared.
    public String getEmailForHttpHeader() {
        // oldEmail holds the value from before the first change since the flag was cleared. For
        // example, after a→b then b→c it is a.
        return oldEmail != null ? oldEmail : email;
    }

    public void setEmail(String email) {
        if (!this.email.equals(email)) {
            // Only the first change since the last clear saves the old value, so later changes
            // keep pointing at the email that was cleared as saved.
            if (oldEmail == null) {
                oldEmail = this.email;
            }
            this.email = email;
            mDirty = true;
        }
    }


    public String getMobile() {
        return mobile;
    }


    public void setMobile(String mobile) {
        if (!this.mobile.equals(mobile)) {
            this.mobile = mobile;
            mDirty = true;
        }
    }


    public String getCheck() {
        return check;
    }


    public double getCredit() {
        return credits;
    }


    /**
     * Does not set the dirty flag, and credits are not written by toJSONObject.
     */
    public void setCredits(double credits) {
        this.credits = credits;
    }


    public int getReputation() {
        return reputation;
    }


    /**
     * The Boolean argument is unboxed for the comparison, so passing null throws
     * NullPointerException.
     */
    public void setReceiveNewsletter(Boolean receiveNewsletter) {
        if (receiveNewsletter != this.shouldReceiveNewsletter) {
            this.shouldReceiveNewsletter = receiveNewsletter;
            mDirty = true;
        }
    }

    public boolean isReceiveNewsletter() {
        return shouldReceiveNewsletter;
    }


    public void setReceiveReviewReminder(boolean receiveReviewReminder) {
        if (receiveReviewReminder != this.shouldReceiveReviewReminder) {
            this.shouldReceiveReviewReminder = receiveReviewReminder;
            mDirty = true;
        }
    }

    public boolean isReceiveReviewReminder() {
        return shouldReceiveReviewReminder;
    }


    public void setShowGravatar(boolean showGravatar) {
        if (showGravatar != this.shouldShowGravatar) {
            this.shouldShowGravatar = showGravatar;
            mDirty = true;
        }
    }

    public boolean isShowGravatar() {
        return shouldShowGravatar;
    }


    /**
     * Returns the field itself, so changes made through it alter this user without setting the
     * dirty flag.
     */
    public ArrayList<Address> getAddresses() {
        return addresses;
    }


    /**
     * Remove the address. Does not flag the dirty bit.
     */
    public void removeAddress(int addressId) {
        for (Address address : addresses) {
            if (address.getId() == addressId) {
                addresses.remove(address);
                // Leaving the loop right after the removal avoids a
                // ConcurrentModificationException from the for-each iterator. Only the first
                // matching id is removed.
                break;
            }
        }
    }


    public ArrayList<CreditCard> getCreditCards() {
        return creditCards;
    }

    /**
     * Builds a new list of unexpired cards. The stored list is left as is.
     */
    public ArrayList<CreditCard> getValidCreditCards() {
        ArrayList<CreditCard> validCards = new ArrayList<CreditCard>();
        for (CreditCard creditCard : creditCards) {
            if (!creditCard.hasExpired()) {
                validCards.add(creditCard);
            }
        }
        return validCards;
    }


    /**
     * Matches on the card's token id, not a separate card id. Like removeAddress, this leaves the
     * dirty flag unset.
     */
    public void removeCreditCard(int id) {
        for (CreditCard creditCard : creditCards) {
            if (creditCard.getTokenId() == id) {
                creditCards.remove(creditCard);
                break;
            }
        }
    }


    /**
     * Null when the JSON had no badges array.
     */
    public ArrayList<Achievement> getAchievements() {
        return achievements;
    }


    public boolean hasMoreRecentOrders() {
        return mHasMoreRecentOrders;
    }

    public boolean hasMoreRecentRestaurants() {
        return mHasMoreRecentRestaurants;
    }

    public List<PreviousOrderSummary> getRecentOrders() {
        return mRecentOrders;
    }

    /**
     * Reports 0 both for an empty array and when the key was absent and the list is null.
     */
    public int recentOrderCount() {
        return mRecentOrders != null ? mRecentOrders.size() : 0;
    }

    public List<RestaurantSummary> getRecentRestaurants() {
        return mRecentRestaurants;
    }

    public int recentRestaurantsCount() {
        return mRecentRestaurants != null ? mRecentRestaurants.size() : 0;
    }


    public String getGravatarUrl() {
        return gravatarUrl;
    }


    /**
     * This getter and the metric getters below return null or 0 when userMetrics was absent.
     */
    public String getUserId() {
        return userId;
    }


    public String getFirstPurchase() {
        return firstPurchase;
    }


    public String getDaysSinceLastOrder() {
        return daysSinceLastOrder;
    }


    public int getOrdersLast28Days() {
        return ordersLast28Days;
    }


    public int getOrdersLast90Days() {
        return ordersLast90Days;
    }


    public int getOrdersLast365Days() {
        return ordersLast365Days;
    }


    public String getTier() {
        return tier;
    }
}
