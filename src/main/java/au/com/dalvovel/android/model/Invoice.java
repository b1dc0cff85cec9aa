/*
 * Order record that ties together a restaurant snapshot, order type, mobile number, optional user
 * id and creation time, saved as versioned JSON. The first constructor stamps the current time and
 * wraps a live restaurant; the JSON constructor restores only objects whose version equals VERSION
 * and otherwise leaves every field null. toJSONObject writes the same keys the JSON constructor
 * reads, so an invoice survives a save-and-load round trip.
 */
package au.com.dalvovel.android.model;

import android.text.format.Time;

import org.json.JSONException;
import org.json.JSONObject;

public class Invoice {

    /**
     * Changing this makes every previously saved invoice load with all fields null, because the
     * JSON constructor skips any other version.
     */
    private static final int VERSION = 1;
    private static final String VERSION_FIELD = "version";
    private static final String CREATION_TIME_IN_MILLIS_FIELD = "creationTimeInMillis";
    private static final String RESTAURANT_FIELD = "restaurant";
    private static final String ORDER_TYPE_FIELD = "orderType";
    private static final String USER_ID_FIELD = "userId";
    private static final String MOBILE_FIELD = "mobile";

    private Time creationTime;
    private InvoiceRestaurant invoiceRestaurant;
    private RestaurantSummary.OrderType orderType;
    private String mobile;
    private String userId;  // registered user's id


    public Invoice(Restaurant restaurant, RestaurantSummary.OrderType orderType, String mobile) {
        creationTime = new Time();
        creationTime.setToNow();
        invoiceRestaurant = new InvoiceRestaurant(restaurant);
        this.orderType = orderType;
        this.mobile = mobile;
    }

    public Invoice(JSONObject invoiceJSONObject) {
        try {
            // getInt throws when the version is missing or non-numeric; the catch below then
            // leaves all fields null.
            int version = invoiceJSONObject.getInt(VERSION_FIELD);
            if (version == VERSION) {
                long timeInMillis = invoiceJSONObject.optLong(CREATION_TIME_IN_MILLIS_FIELD, 0);
                // 0 marks that no time was saved, so creationTime stays null.
                if (timeInMillis != 0) {
                    creationTime = new Time();
                    creationTime.set(timeInMillis);
                }
                invoiceRestaurant = new InvoiceRestaurant(invoiceJSONObject.optJSONObject(RESTAURANT_FIELD));
                // order type is stored as its ordinal
                orderType = RestaurantSummary.OrderType.values()[invoiceJSONObject.optInt(ORDER_TYPE_FIELD)];
                mobile = invoiceJSONObject.optString(MOBILE_FIELD);
                userId = invoiceJSONObject.optString(USER_ID_FIELD);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(VERSION_FIELD, VERSION);
            // true ignores the Time's DST flag when converting. No time is written as 0, which the
            // JSON constructor reads back as no time.
            long timeMillis = creationTime == null ? 0 : creationTime.toMillis(true);
            jsonObject.put(CREATION_TIME_IN_MILLIS_FIELD, timeMillis);
            // Putting null removes the key, so a missing restaurant or order type leaves no entry;
            // the JSON constructor then reads the restaurant as null and the order type as the
            // first constant.
            jsonObject.put(RESTAURANT_FIELD, invoiceRestaurant == null ? null : invoiceRestaurant.toJSONObject());
            jsonObject.put(ORDER_TYPE_FIELD, orderType == null ? null : Integer.valueOf(orderType.ordinal()));
            // A null user id or mobile is likewise left out, and reads back as an empty string.
            jsonObject.put(USER_ID_FIELD, userId);
            jsonObject.put(MOBILE_FIELD, mobile);

            return jsonObject;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Time getCreationTime() {
        return creationTime;
    }

    public InvoiceRestaurant getRestaurant() {
        return invoiceRestaurant;
    }

    public RestaurantSummary.OrderType getOrderType() {
        return orderType;
    }

    public String getMobile() {
        return mobile;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
