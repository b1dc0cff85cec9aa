/*
 * Saved-card model read from a JSON token object, plus an expiry check against the device clock.
 * Missing numeric fields become 0 and the display name defaults to an empty string.
 */
package au.com.dalvovel.android.model;

import java.util.Calendar;

import org.json.JSONObject;

public class CreditCard {
    private static final String TOKEN_ID_FIELD = "tokenId";
    private static final String DISPLAY_NAME_FIELD = "displayName";
    private static final String EXPIRY_MONTH = "expiryMonth";
    private static final String EXPIRY_YEAR = "expiryYear";
    private static final String NAME_ON_CARD = "nameOnCard";

    private int tokenId;
    private String displayName;
    private int expiryMonth;
    private int expiryYear;
    private String nameOnCard;

    public CreditCard(JSONObject tokenJSONObject) {
        tokenId = tokenJSONObject.optInt(TOKEN_ID_FIELD);
        displayName = tokenJSONObject.optString(DISPLAY_NAME_FIELD, "");
        expiryMonth = tokenJSONObject.optInt(EXPIRY_MONTH);
        expiryYear = tokenJSONObject.optInt(EXPIRY_YEAR);
        // Without an explicit default, optString still returns an empty string for a missing key.
        nameOnCard = tokenJSONObject.optString(NAME_ON_CARD);

    }

    public int getTokenId() {
        return tokenId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getExpiryMonth() {
        return expiryMonth;
    }

    public int getExpiryYear() {
        return expiryYear;
    }

    public String getNameOnCard() {
        return nameOnCard;
    }

    /**
     * Compares in two-digit years, because the current year has 2000 subtracted; a four-digit
     * expiry year would never count as past.
     */
    public boolean hasExpired() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1 below: a card expiring in month 3 is still
        // valid while the calendar month index is 2, and expired once it reaches 3.
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentYear = calendar.get(Calendar.YEAR) - 2000;

        if (expiryYear < currentYear) {
            return true;

        } else if (expiryYear == currentYear && expiryMonth < currentMonth + 1) {
            return true;

        } else {
            return false;
        }
    }
}
