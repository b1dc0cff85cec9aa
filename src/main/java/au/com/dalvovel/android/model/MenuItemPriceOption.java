/*
 * Reads a priced option with its adjustments, each created with isPlusField true, and a selected
 * adjustment index. toJSONObject writes the whole state back, including each adjustment's own
 * JSON. generateOrderJSON sends only the option id and the id of the adjustment at the selected
 * index. So the index and the list must stay in step.
 */
package au.com.dalvovel.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuItemPriceOption implements Serializable {

    private static final String ID_FIELD = "id";
    private static final String NAME_FIELD = "name";
    private static final String ADJUSTMENTS_FIELD = "adjustments";
    private static final String SELECTED_ADJUSTMENT_INDEX = "selectedAdjustmentIndex";
    private static final String ADJUSTMENT_ID_FIELD = "adjustmentId";

    private int id;
    private String name;
    /**
     * getAdjustments returns this list itself, so changes a caller makes to it show up in
     * serialization and in the order JSON.
     */
    private ArrayList<MenuItemPriceAdjustment> menuItemPriceAdjustments = new ArrayList<>();
    /**
     * A position in menuItemPriceAdjustments. Neither the constructor nor the setter checks it
     * against the list size.
     */
    private int selectedAdjustmentIndex;

    public MenuItemPriceOption(JSONObject jsonObject) {
        selectedAdjustmentIndex = 0;
        this.id = jsonObject.optInt(ID_FIELD);
        this.name = jsonObject.optString(NAME_FIELD, "");

        JSONArray jsonAdjustments = jsonObject.optJSONArray(ADJUSTMENTS_FIELD);
        if (jsonAdjustments != null) {
            for (int i = 0; i < jsonAdjustments.length(); i++) {
                try {
                    // An element that is not an object throws, is printed and is skipped, so later
                    // adjustments move down one place. For example [obj, 5, obj] yields two
                    // entries, and the third element ends up at index 1.
                    this.menuItemPriceAdjustments.add(new MenuItemPriceAdjustment(jsonAdjustments.getJSONObject(i), true));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Overwrites the 0 set above; a missing key also gives 0, so the first adjustment is
        // selected by default.
        this.selectedAdjustmentIndex = jsonObject.optInt(SELECTED_ADJUSTMENT_INDEX);
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ID_FIELD, this.id);
            jsonObject.put(NAME_FIELD, this.name);

            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < this.menuItemPriceAdjustments.size(); i++) {
                jsonArray.put(this.menuItemPriceAdjustments.get(i).toJSONObject());
            }
            jsonObject.put(ADJUSTMENTS_FIELD, jsonArray);
            jsonObject.put(SELECTED_ADJUSTMENT_INDEX, this.selectedAdjustmentIndex);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public JSONObject generateOrderJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ID_FIELD, id);

            // Needs at least selectedAdjustmentIndex + 1 adjustments. A failed get here throws
            // IndexOutOfBoundsException, which the JSONException handler does not catch.
            int selectedAdjustmentId = getAdjustments().get(selectedAdjustmentIndex).getId();
            jsonObject.put(ADJUSTMENT_ID_FIELD, selectedAdjustmentId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<MenuItemPriceAdjustment> getAdjustments() {
        return menuItemPriceAdjustments;
    }

    public int getSelectedAdjustmentIndex() {
        return selectedAdjustmentIndex;
    }

    public void setSelectedAdjustmentIndex(int selectedAdjustmentIndex) {
        this.selectedAdjustmentIndex = selectedAdjustmentIndex;
    }
}
