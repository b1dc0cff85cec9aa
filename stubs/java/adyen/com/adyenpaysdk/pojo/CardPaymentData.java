// Stand-in for the Adyen SDK's card data (not served here). serialize() returns the card data it
// was given as JSON; no encryption takes place.
package adyen.com.adyenpaysdk.pojo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import adyen.com.adyenpaysdk.Adyen;

public class CardPaymentData {
    private String number;
    private String cvc;
    private String cardHolderName;
    private String expiryMonth;
    private String expiryYear;
    private Date generationTime;

    public void setNumber(String number) {
        this.number = number;
    }

    public void setCvc(String cvc) {
        this.cvc = cvc;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public void setExpiryMonth(String expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    public void setExpiryYear(String expiryYear) {
        this.expiryYear = expiryYear;
    }

    public void setGenerationTime(Date generationTime) {
        this.generationTime = generationTime;
    }

    public String serialize() throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject json = new JSONObject();
        json.put("number", number);
        json.put("cvc", cvc);
        json.put("holderName", cardHolderName);
        json.put("expiryMonth", expiryMonth);
        json.put("expiryYear", expiryYear);
        if (generationTime != null) {
            json.put("generationtime", format.format(generationTime));
        }
        json.put("publicKey", Adyen.getInstance().getPublicKey());
        return json.toString();
    }
}
