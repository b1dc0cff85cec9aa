/*
 * Read-only holder for the pay-difference block nested in an order review, filled once from JSON.
 * The JSON keys differ from the field names: the difference comes from "difference",
 * minimumAndDelivery from "minimum" and detail from "description".
 */
package au.com.dalvovel.android.model;

import org.json.JSONObject;

public class PayDifference {

    private static final String kValue = "difference";
    private static final String kDisclaimer = "disclaimer";
    private static final String kMinimumAndDelivery = "minimum";
    private static final String kTitle = "title";
    private static final String kDetail = "description";

    private double difference;
    private String detail;
    private String disclaimer;
    private double minimumAndDelivery;
    private String title;

    public PayDifference(JSONObject jsonObject) {
        // With no fallback given, optDouble yields NaN, not 0, when a key is missing or not
        // numeric, so both amounts can be NaN.
        this.difference = jsonObject.optDouble(kValue);
        this.minimumAndDelivery = jsonObject.optDouble(kMinimumAndDelivery);
        this.title = jsonObject.optString(kTitle);
        this.detail = jsonObject.optString(kDetail);
        this.disclaimer = jsonObject.optString(kDisclaimer);
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public double getDifference() {
        return difference;
    }

    public double getMinimumAndDelivery() {
        return minimumAndDelivery;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }
}
