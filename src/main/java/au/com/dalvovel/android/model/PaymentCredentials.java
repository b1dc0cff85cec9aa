/*
 * Gathers payment details through package-private setters and serializes them for an order
 * request. The card number is kept whole, but only its first six and last four digits are written.
 * The saved-card CVV flag is copied from the last attached OrderReview. The constructor is
 * package-private, so instances are made inside the model package.
 */
package au.com.dalvovel.android.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentCredentials {

    private static final String PAYMENT_TYPE_FIELD = "paymentType";
    private static final String TOKEN_FIELD = "token";
    private static final String NAME_ON_CARD_FIELD = "nameOnCard";
    private static final String CREDIT_CARD_NUMBER_FIRST_SIX_FIELD = "ccFirstSixDigits";
    private static final String CREDIT_CARD_NUMBER_LAST_FOUR_FIELD = "ccLastFourDigits";
    private static final String EXPIRY_MONTH_FIELD = "expiryMonth";
    private static final String EXPIRY_YEAR_FIELD = "expiryYear";
    private static final String SAVE_CARD_FIELD = "saveCard";
    private static final String STRIPE_TOKEN_FIELD = "stripeToken";
    private static final String ADYEN_ENCRYPTED_DATA = "adyenEncryptedData";
    private static final String PLATFORM = "platform";
    private static final String REQUIRES_CVV_FOR_SAVED_CARD = "requiresCVVForSavedCard";

    /**
     * The allowed paymentType strings; interface fields are implicitly public static final.
     */
    public interface PaymentType {
        public String CREDIT_CARD = "Credit Card";
        public String PAYPAL = "PayPal";
        public String CASH = "Cash";
    }

    private String paymentType;
    private String token;
    private String nameOnCard;
    /**
     * Held with whitespace removed; only its first six and last four digits are ever written to
     * JSON.
     */
    private String creditCardNumber;
    private String stripeToken;
    private String adyenEncryptedData;
    private int expiryMonth;
    private int expiryYear;
    private boolean shouldSaveCard;
    /**
     * Read only for its requiresCVVForSavedCard flag when serializing.
     */
    private OrderReview lastOrderReview;
    private String platform;

    PaymentCredentials() {
        paymentType = PaymentType.CREDIT_CARD;
        platform = "Android";
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(PAYMENT_TYPE_FIELD, paymentType);
            // A field left null is left out of the output, since JSONObject.put with a null value
            // removes the key.
            jsonObject.put(TOKEN_FIELD, token);
            jsonObject.put(NAME_ON_CARD_FIELD, nameOnCard);
            jsonObject.put(EXPIRY_MONTH_FIELD, expiryMonth);
            jsonObject.put(EXPIRY_YEAR_FIELD, expiryYear);
            jsonObject.put(SAVE_CARD_FIELD, shouldSaveCard);
            jsonObject.put(STRIPE_TOKEN_FIELD, stripeToken);
            jsonObject.put(ADYEN_ENCRYPTED_DATA, adyenEncryptedData);

            // Needs at least six characters. For example "1234 5678 9012 3456" is stored as
            // "1234567890123456", giving "123456" and "3456". A shorter number makes substring
            // throw StringIndexOutOfBoundsException, which the JSONException handler does not
            // catch.
            if (!TextUtils.isEmpty(creditCardNumber)) {
                jsonObject.put(CREDIT_CARD_NUMBER_FIRST_SIX_FIELD, creditCardNumber.substring(0, 6));
                jsonObject.put(CREDIT_CARD_NUMBER_LAST_FOUR_FIELD, creditCardNumber.substring(creditCardNumber.length() - 4));
            }

            jsonObject.put(PLATFORM, platform);
            if (lastOrderReview != null) {
                jsonObject.put(REQUIRES_CVV_FOR_SAVED_CARD, lastOrderReview.doesRequireCVVForSavedCard());
            } else {
                // With no review attached, the string "null" is sent rather than a boolean or a
                // JSON null.
                jsonObject.put(REQUIRES_CVV_FOR_SAVED_CARD, "null");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /*
     * Package-private setters.
     */
    void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    void setToken(String token) {
        this.token = token;
    }

    void setNameOnCard(String nameOnCard) {
        this.nameOnCard = nameOnCard;
    }

    void setCreditCardNumber(String creditCardNumber) {
        // Removes every run of whitespace, so spaced and unspaced input store the same digits; the
        // argument must not be null.
        this.creditCardNumber = creditCardNumber.replaceAll("\\s+", "");

    }

    void setExpiryMonth(int expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    void setExpiryYear(int expiryYear) {
        this.expiryYear = expiryYear;
    }

    void setSaveCard(boolean shouldSave) {
        this.shouldSaveCard = shouldSave;
    }

    void setStripeToken(String stripeToken) {
        this.stripeToken = stripeToken;
    }

    void setAdyenEncryptedData(String adyenEncryptedData) {
        this.adyenEncryptedData = adyenEncryptedData;
    }

    /**
     * Public, unlike the other setters, so code outside the package can attach the review whose
     * CVV flag is serialized.
     */
    public void setLastOrderReview(OrderReview lastOrderReview) {
        this.lastOrderReview = lastOrderReview;
    }
}
