package au.com.dalvovel.android.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The restaurant of a locally stored invoice: its id and name, as Restaurant.toJSONObject writes them.
 */
public class InvoiceRestaurant {

    private static final String ID_FIELD = "id";
    private static final String NAME_FIELD = "name";

    private int id;
    private String name;

    public InvoiceRestaurant(Restaurant restaurant) {
        id = restaurant.getSummary().getId();
        name = restaurant.getSummary().getName();
    }

    /**
     * A null object leaves the id 0 and the name null.
     */
    public InvoiceRestaurant(JSONObject invoiceRestaurantJSONObject) {
        if (invoiceRestaurantJSONObject != null) {
            id = invoiceRestaurantJSONObject.optInt(ID_FIELD);
            name = invoiceRestaurantJSONObject.optString(NAME_FIELD, null);
        }
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ID_FIELD, id);
            jsonObject.put(NAME_FIELD, name);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
