/*
 * Postal address model read from JSON and written back under the same four keys, so toJSONObject
 * reproduces what the JSON constructor reads. The two display methods join the two address lines
 * and, when the suburb id resolves through the app-wide suburb lookup, append that suburb's text,
 * on a new line in one case and after a space in the other.
 */
package au.com.dalvovel.android.model;

import android.content.Context;

import au.com.dalvovel.android.util.SuburbManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Address {

    private static final String ID_FIELD = "id";
    private static final String ADDRESS_ONE_FIELD = "addressOne";
    private static final String ADDRESS_TWO_FIELD = "addressTwo";
    private static final String SUBURB_ID_FIELD = "suburbId";

    // address id
    private int id;
    private String addressOne;
    private String addressTwo;
    private int suburbId;

    public Address(JSONObject addressJSONObject) {
        // optInt gives 0 when the key is absent or not numeric, so 0 stands for both no id and no
        // suburb.
        id = addressJSONObject.optInt(ID_FIELD);
        addressOne = addressJSONObject.optString(ADDRESS_ONE_FIELD, "");
        addressTwo = addressJSONObject.optString(ADDRESS_TWO_FIELD, "");
        suburbId = addressJSONObject.optInt(SUBURB_ID_FIELD);
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(ID_FIELD, id);
            jsonObject.put(ADDRESS_ONE_FIELD, addressOne);
            jsonObject.put(ADDRESS_TWO_FIELD, addressTwo);
            jsonObject.put(SUBURB_ID_FIELD, suburbId);

            return jsonObject;

        } catch (JSONException e) {
            e.printStackTrace();
            // If a put fails, callers get null rather than a partly filled object.
            return null;
        }
    }

    public String getFormattedString(Context context) {
        // The two lines are joined with no separator, so "1 Main St" and "Unit 2" give "1 Main
        // StUnit 2".
        String string = addressOne + addressTwo;

        Suburb suburb = SuburbManager.get(context).getSuburbById(suburbId);
        // An id the suburb lookup does not know, including 0, leaves just the street text.
        if (suburb != null) {
            string += "\n" + suburb.toString();
        }

        return string;
    }

    public String singleLineString(Context context) {
        String string = addressOne + addressTwo;

        Suburb suburb = SuburbManager.get(context).getSuburbById(suburbId);
        if (suburb != null) {
            string += " " + suburb.toString();
        }

        return string;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSuburbId() {
        return suburbId;

    }

}
