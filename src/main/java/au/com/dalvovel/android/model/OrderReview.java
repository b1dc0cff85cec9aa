/*
 * Holds the server's review of an order, read once from JSON. It covers totals, delivery fee, user
 * credit, messages, allowed promotions, discounts, validity and an optional pay-difference block.
 * There are no setters; the two helper methods derive values by scanning the discounts and the
 * promotions. PaymentCredentials reads the saved-card CVV flag from an attached review.
 */
package au.com.dalvovel.android.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderReview {

    private static final String GRAND_TOTAL_FIELD = "grandTotal";
    private static final String SUBTOTAL_FIELD = "subtotal";
    private static final String ALLOWED_PROMOTIONS_FIELD = "allowedPromotions";
    private static final String DISCOUNTS_FIELD = "discounts";
    private static final String DELIVERY_FEE_FIELD = "deliveryFee";
    private static final String IS_VALID_FIELD = "isValid";
    private static final String INVALID_MESSAGE_FIELD = "invalidMessage";
    private static final String WARNING_MESSAGE_FIELD = "warningMessage";
    private static final String USER_CREDIT = "userCredit";
    /**
     * The type string that publicHolidaySurcharge matches against each promotion's getType.
     */
    private static final String PROMOTION_TYPE_PUBLIC_HOLIDAY_SURCHARGE = "publicHolidaySurchargeSelected";
    private static final String PAY_DIFFERENCE = "payDifference";
    private static final String REQUIRES_CVV_FOR_SAVED_CARD = "requiresCVVForSavedCard";

    private double grandTotal;
    private double subtotal;
    private List<Promotion> allowedPromotions = new ArrayList<>();
    private List<Discount> discounts = new ArrayList<>();
    private double deliveryFee;
    private boolean isValid;
    /**
     * Set only when the review is invalid, so it stays null whenever isValid is true.
     */
    private String invalidMessage;
    private String warningMessage;
    private double userCredit;
    /**
     * Stays null when the response has no payDifference object, so callers must check before using
     * it.
     */
    private PayDifference payDifference;
    private boolean requiresCVVForSavedCard;

    public OrderReview(JSONObject jsonObject) {
        grandTotal = jsonObject.optDouble(GRAND_TOTAL_FIELD, 0);
        subtotal = jsonObject.optDouble(SUBTOTAL_FIELD, 0);

        deliveryFee = jsonObject.optDouble(DELIVERY_FEE_FIELD, 0);
        // With no fallback given, optString yields an empty string when the key is absent.
        warningMessage = jsonObject.optString(WARNING_MESSAGE_FIELD);
        userCredit = jsonObject.optDouble(USER_CREDIT, 0);
        requiresCVVForSavedCard = jsonObject.optBoolean(REQUIRES_CVV_FOR_SAVED_CARD, false);

        JSONArray allowedPromotionsJSONArray = jsonObject.optJSONArray(ALLOWED_PROMOTIONS_FIELD);
        if (allowedPromotionsJSONArray != null) {
            for (int i = 0; i < allowedPromotionsJSONArray.length(); i++) {
                // optJSONObject gives null for an element that is not an object, and that null is
                // passed to the Promotion constructor as it is.
                JSONObject promotionJSONObject = allowedPromotionsJSONArray.optJSONObject(i);
                this.allowedPromotions.add(new Promotion(promotionJSONObject));
            }
        }

        JSONArray discountsJSONArray = jsonObject.optJSONArray(DISCOUNTS_FIELD);
        if (discountsJSONArray != null) {
            for (int i = 0; i < discountsJSONArray.length(); i++) {
                JSONObject discountJSONObject = discountsJSONArray.optJSONObject(i);
                discounts.add(new Discount(discountJSONObject));
            }
        }

        // Defaults to false, so a response without the flag is treated as invalid and its message
        // is read.
        isValid = jsonObject.optBoolean(IS_VALID_FIELD, false);
        if (!isValid) {
            invalidMessage = jsonObject.optString(INVALID_MESSAGE_FIELD, "");
        }

        JSONObject payDifferenceJSONObject = jsonObject.optJSONObject(PAY_DIFFERENCE);
        if (payDifferenceJSONObject != null) {
            payDifference = new PayDifference(payDifferenceJSONObject);
        }
    }

    /**
     * Adds the value of each discount whose type equals the argument; two discounts of that type
     * worth 2.5 and 1.0 give 3.5, and no match gives 0. Each discount's type must be non-null for
     * equals to be called.
     */
    public double totalDiscountsOfDiscountType(String discountType) {
        double total = 0;
        for (Discount discount : discounts) {
            if (discount.getType().equals(discountType)) {
                total += discount.getValue();
            }
        }
        return total;
    }

    public double getGrandTotal() {
        return grandTotal;
    }

    public double getSubtotal() {
        return subtotal;
    }

    public List<Promotion> getAllowedPromotions() {
        return allowedPromotions;
    }

    public List<Discount> getDiscounts() {
        return discounts;
    }

    public double getDeliveryFee() {
        return deliveryFee;
    }

    public boolean isValid() {
        return isValid;
    }

    public String getInvalidMessage() {
        return invalidMessage;
    }

    public String getWarningMessage() {
        return warningMessage;
    }

    /**
     * Returns the value of the first matching promotion only; later matches are ignored, and 0 is
     * returned when none matches.
     */
    public double publicHolidaySurcharge() {
        for (Promotion promotion : allowedPromotions) {
            if (promotion.getType().equals(PROMOTION_TYPE_PUBLIC_HOLIDAY_SURCHARGE)) {
                return promotion.getValue();
            }
        }
        return 0;
    }

    public double getUserCredit() {
        return userCredit;
    }

    public PayDifference getPayDifference() {
        return payDifference;
    }

    public boolean doesRequireCVVForSavedCard() {
        return requiresCVVForSavedCard;
    }


}
