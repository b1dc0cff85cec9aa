/*
 * Holds card details typed by the user, checks them, and turns them into payment data for two
 * processors. encryptCreditCard first asks Stripe for a token and then, whether that succeeds or
 * fails, builds serialized Adyen card data. One outcome then reaches the caller's listener:
 * finished if either a Stripe token or Adyen data exists on the instance, failed if neither does.
 * Both results stay in fields so later reads can pick them up.
 */
package au.com.dalvovel.android.model;

import adyen.com.adyenpaysdk.Adyen;
import adyen.com.adyenpaysdk.pojo.CardPaymentData;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.AuthenticationException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CreditCardInfo {
    private String name = "";
    private String number = "";
    private String expiryMonth = "";    // leave in string format for developers to discern between input nothing and 00, -1 is invalid for int
    private String expiryYear = "";
    private String CVV = "";
    private boolean saveCard = true;

    /**
     * Set only in the Stripe success callback; null until then.
     */
    private String stripeToken;
    /**
     * Set only when Adyen serialization returns without throwing.
     */
    private String adyenEncryptedData;

    /**
     * An empty month is rejected before parsing; a non-numeric month parses to 0 and fails the 1
     * to 12 range check below.
     */
    public boolean isValid() {
        if (expiryMonth == null || expiryMonth.length() == 0)
            return false;

        int month = getExpiryMonthNumeric();

        // The year is checked only for length, exactly two characters such as "07", and the CVV
        // must be 3 or 4 characters long; the card number only has to be non-empty.
        if (name.length() <= 0
                || number.length() <= 0
                || month < 1 || month > 12
                || expiryYear.length() != 2
                || CVV.length() < 3 || CVV.length() > 4)
            return false;

        return true;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        // All whitespace is removed, so "1234 5678" is stored as "12345678".
        number = number.replaceAll("\\s+", "");
        this.number = number;
    }

    public String getExpiryMonth() {
        return expiryMonth;
    }

    /**
     * Returns 0 for an empty or non-numeric month, which isValid treats as out of range.
     */
    int getExpiryMonthNumeric() {
        int num = 0;
        try {
            num = Integer.parseInt(expiryMonth);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return num;
    }


    public void setExpiryMonth(String expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    public String getExpiryYear() {
        return expiryYear;
    }

    /**
     * The "yy" pattern widens two digits to a year within 80 years before and 20 years after the
     * moment the formatter is created, and the result is reformatted as four digits. A parse
     * failure, such as an empty year, yields null.
     */
    private String getExpiryYear4Digit() {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yy");
            Date date = dateFormat.parse(expiryYear);

            dateFormat = new SimpleDateFormat("yyyy");
            return dateFormat.format(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Returns 0 for an unparseable year, the same fallback as the month helper.
     */
    int getExpiryYearNumber() {
        int num = 0;
        try {
            num = Integer.parseInt(expiryYear);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return num;
    }

    public void setExpiryYear(String expiryYear) {
        this.expiryYear = expiryYear;
    }

    public String getCVV() {
        return CVV;
    }

    public void setCVV(String CVV) {
        this.CVV = CVV;
    }

    public boolean isSaveCard() {
        return saveCard;
    }

    public void setSaveCard(boolean saveCard) {
        this.saveCard = saveCard;
    }

    String getStripeToken() {
        return stripeToken;
    }

    public String getAdyenEncryptedData() {
        return adyenEncryptedData;
    }

    // encrypt credit card

    public interface OnCreditCardEncryptionListener {
        /**
         * Each getAdyenEncryption call invokes exactly one of these, provided a listener was
         * passed.
         */
        void onCreditCardEncryptionFinished();
        void onCreditCardEncryptionFailed(Exception e);
    }

    /**
     * Builds a Stripe card from the numeric month and year, each 0 if unparseable, and requests a
     * token asynchronously. The listener then hears success after the token id is stored, or an
     * error from the callback or from constructing the client.
     */
    private void getStripeToken(final OnStripeTokenListener onStripeTokenListener) {
        Card card = new Card(number, getExpiryMonthNumeric(), getExpiryYearNumber(), getCVV());

        try {
            // Constructing the client can throw AuthenticationException when the publishable key
            // is rejected; that is reported as a token error below.
            Stripe stripe = new Stripe("YOUR_STRIPE_PUBLISHABLE_KEY");

            stripe.createToken(
                    card,
                    new TokenCallback() {
                        @Override
                        public void onSuccess(Token token) {
                            stripeToken = token.getId();
                            if (onStripeTokenListener != null)
                                onStripeTokenListener.onReceiveStripeToken();
                        }

                        @Override
                        public void onError(Exception error) {
                            if (onStripeTokenListener != null)
                                onStripeTokenListener.onReceiveStripeTokenError(error);
                        }
                    }
            );

        } catch (AuthenticationException e) {
            if (onStripeTokenListener != null)
                onStripeTokenListener.onReceiveStripeTokenError(e);
        }
    }

    /**
     * Runs synchronously. It sets the Adyen public key, fills the card data and serializes it, and
     * the finally block always reports through evaluateCreditCardEncryptionResults, even when
     * serialization throws.
     */
    public void getAdyenEncryption(final OnCreditCardEncryptionListener listener) {
        Adyen.getInstance().setPublicKey("YOUR_ADYEN_PUBLIC_KEY");

        CardPaymentData cardPaymentData = new CardPaymentData();
        cardPaymentData.setNumber(getNumber());
        cardPaymentData.setCvc(getCVV());
        cardPaymentData.setCardHolderName(getName());
        cardPaymentData.setExpiryMonth(getExpiryMonth());
        // Null when the stored year cannot be parsed.
        cardPaymentData.setExpiryYear(getExpiryYear4Digit());
        cardPaymentData.setGenerationTime(new Date());
        try {
            String serializedData = cardPaymentData.serialize();
            adyenEncryptedData = serializedData;
        } catch (Exception e) {
            // a failed encryption is reported through evaluateCreditCardEncryptionResults
        } finally {
            evaluateCreditCardEncryptionResults(listener);
        }
    }

    /**
     * Either result on its own counts as success; failure is reported only when both are null.
     */
    private void evaluateCreditCardEncryptionResults(final OnCreditCardEncryptionListener listener) {
        if (stripeToken != null || adyenEncryptedData != null) {
            if (listener != null)
                listener.onCreditCardEncryptionFinished();

        } else {
            if (listener != null)
                listener.onCreditCardEncryptionFailed(new Exception("We couldn't proceed your credit card at the moment, please try with other payment methods."));
        }
    }


    /**
     * Adyen runs on both Stripe branches, so a Stripe failure is not final, and the caller's
     * listener hears only the combined result after Adyen finishes.
     */
    public void encryptCreditCard(final OnCreditCardEncryptionListener listener) {
        getStripeToken(new OnStripeTokenListener() {
            @Override
            public void onReceiveStripeToken() {
                getAdyenEncryption(listener);
            }

            @Override
            public void onReceiveStripeTokenError(Exception e) {
                getAdyenEncryption(listener);
            }
        });
    }


    /**
     * Internal bridge between the asynchronous Stripe callback and the Adyen step.
     */
    interface OnStripeTokenListener {
        void onReceiveStripeToken();
        void onReceiveStripeTokenError(Exception e);
    }

}
