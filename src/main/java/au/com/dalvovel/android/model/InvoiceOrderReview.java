/*
 * Snapshot of three order totals copied from an OrderReview, with a JSON round trip under the same
 * three keys. Only the grand total and delivery fee have getters.
 */
package au.com.dalvovel.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceOrderReview {

    private static final String GRAND_TOTAL_FIELD = "grandTotal";
    private static final String SUBTOTAL_FIELD = "subtotal";
    private static final String DELIVERY_FEE_FIELD = "deliveryFee";

    private double grandTotal;
    private double subtotal;
    private double deliveryFee;

    public InvoiceOrderReview(OrderReview orderReview) {
        grandTotal = orderReview.getGrandTotal();
        subtotal = orderReview.getSubtotal();
        deliveryFee = orderReview.getDeliveryFee();
    }

    public InvoiceOrderReview(JSONObject invoiceOrderReviewJSONObject) {
        // optDouble without a default yields NaN, not 0, for a missing or non-numeric key.
        grandTotal = invoiceOrderReviewJSONObject.optDouble(GRAND_TOTAL_FIELD);
        subtotal = invoiceOrderReviewJSONObject.optDouble(SUBTOTAL_FIELD);
        deliveryFee = invoiceOrderReviewJSONObject.optDouble(DELIVERY_FEE_FIELD);
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            // put throws JSONException for NaN or infinite values, so a review read with a missing
            // total makes this method return null.
            jsonObject.put(GRAND_TOTAL_FIELD, grandTotal);
            jsonObject.put(SUBTOTAL_FIELD, subtotal);
            jsonObject.put(DELIVERY_FEE_FIELD, deliveryFee);

            return jsonObject;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public double getGrandTotal() {
        return grandTotal;
    }

    public double getDeliveryFee() {
        return deliveryFee;
    }
}
