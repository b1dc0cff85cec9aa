/*
 * Builds a specials category from a JSON object: its name, plus one Special for each entry of the
 * specials array, each built with the given order type. A missing array leaves the list empty.
 * Callers read all specials or a copy filtered by order type.
 */
package au.com.dalvovel.android.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestaurantSpecialCategory {

    private static final String NAME_FIELD = "name";
    private static final String SPECIALS_FIELD = "specials";

    private String name;
    private List<Special> specials = new ArrayList<>();

    public RestaurantSpecialCategory(JSONObject category, RestaurantSummary.OrderType orderType) {
        name = category.optString(NAME_FIELD, "");

        JSONArray specials = category.optJSONArray(SPECIALS_FIELD);

        if (specials != null) {
            for (int j = 0; j < specials.length(); j++) {
                this.specials.add(new Special(specials.optJSONObject(j), orderType));
            }
        }
    }

    public String getName() {
        return name;
    }

    public List<Special> getAllSpecials() {
        return specials;
    }

    /**
     * Builds a new list on each call, keeping a special when it offers the requested type. A type
     * other than PICK_UP or DELIVERY yields an empty list.
     */
    public List<Special> getSpecialsForOrderType(RestaurantSummary.OrderType orderType) {
        List<Special> specials = new ArrayList<>();

        for (Special special : this.specials) {
            if (special.isAvailableForCollection() && orderType == RestaurantSummary.OrderType.PICK_UP) {
                specials.add(special);
            } else if (special.isAvailableForDelivery() && orderType == RestaurantSummary.OrderType.DELIVERY) {
                specials.add(special);
            }
        }

        return specials;
    }
}
