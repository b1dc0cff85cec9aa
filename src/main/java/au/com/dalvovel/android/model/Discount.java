/*
 * Discount model read from JSON: a type string and a numeric value, defaulting to an empty type
 * and 0.
 */
package au.com.dalvovel.android.model;

import org.json.JSONObject;

public class Discount {
    private static final String TYPE_FIELD = "type";
    private static final String VALUE_FIELD = "value";

    /**
     * Type names this code recognises; the parsed type is not checked against them.
     */
    public interface DiscountType {
        String CREDIT = "Credit";
        String PROMOTION = "Promotion";
        String COUPON = "Coupon";
    }

    private String type;
    private double value;

    public Discount(JSONObject discountJSONObject) {
        type = discountJSONObject.optString(TYPE_FIELD, "");
        value = discountJSONObject.optDouble(VALUE_FIELD, 0);
    }

    public String getType() {
        return type;
    }

    public double getValue() {
        return value;
    }
}
