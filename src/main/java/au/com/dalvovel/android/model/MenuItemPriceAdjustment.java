/*
 * Parses one price adjustment from JSON, writes its id, name and price back out, and shows itself
 * as a Cellable row whose price label carries a sign. A missing id or price reads as 0 and a
 * missing name as an empty string. The caller sets isPlusField at construction. It is never
 * written by toJSONObject, so code that rebuilds an adjustment from that output must supply the
 * flag again. Every option, label and child accessor returns a fixed empty, false or null value.
 */
package au.com.dalvovel.android.model;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuItemPriceAdjustment implements Cellable, Serializable {

    private static final String ID_FIELD = "id";
    private static final String NAME_FIELD = "name";
    private static final String PRICE_FIELD = "price";

    private int mId;
    private String mName;
    private double mPrice;
    /**
     * Changes only how a zero price is shown in displayPriceString; positive and negative prices
     * are formatted the same either way.
     */
    private boolean isPlusField;

    public MenuItemPriceAdjustment(JSONObject jsonObject, boolean isPlusField) {
        this.mId = jsonObject.optInt(ID_FIELD);
        this.mName = jsonObject.optString(NAME_FIELD, "");
        this.mPrice = jsonObject.optDouble(PRICE_FIELD, 0);
        this.isPlusField = isPlusField;
    }

    /**
     * JSONException from put is caught and printed, so the object is still returned, possibly with
     * some keys missing.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ID_FIELD, mId);
            jsonObject.put(NAME_FIELD, mName);
            jsonObject.put(PRICE_FIELD, mPrice);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Public Methods:
     */
    @Override
    public String displayName() {
        return mName;
    }

    @Override
    public String displayPriceString() {
        // Worked cases: 1.5 gives "+$1.50"; -2 gives "-$2.00" because the value is negated so the
        // minus sign sits before the dollar sign; 0 gives "$0.00" when isPlusField is true and an
        // empty label otherwise.
        if (mPrice > 0) {
            return String.format("+$%.2f", mPrice);
        } else if (mPrice == 0) {
            // In this case, the price is usually zero with plus values (eg +basic size = $0)
            if (isPlusField) {
                return String.format("$%.2f", mPrice);
            } else {
                return "";
            }
        } else {
            return String.format("-$%.2f", -mPrice);
        }
    }

    @Override
    public String displayDescription() {
        return "";
    }

    @Override
    public String displayImageURL() {
        return null;
    }

    @Override
    public boolean hasOptions() {
        return false;
    }

    @Override
    public List<Cellable> children() {
        return null;
    }

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public double getPrice() {
        return mPrice;
    }

    @Override
    public MenuItemPrice getEditableItemPrice() {
        return null;
    }

    public boolean isPlusField() {
        return isPlusField;
    }

    //
    // Label stuff...
    //

    @Override
    public boolean isVegetarian() {
        return false;
    }

    @Override
    public boolean isChilli() {
        return false;
    }

    @Override
    public boolean isPopular() {
        return false;
    }

    @Override
    public boolean isGlutenFree() {
        return false;
    }

    @Override
    public boolean isSignatureDish() {
        return false;
    }
}
