/*
 * Represents one priced variant of a menu item together with the customer's customisation of it:
 * spiciness, option choices, and selected extras to add or remove. The JSON constructor and
 * toJSONObject persist both the menu data and the selections. generateOrderJSON turns the
 * selections into order content, and configureWithReorderJSON applies a previous order's content
 * back. The menu item is not part of the JSON, so setMenuItem must be called before any method
 * that reaches getMenuItem(), which includes names, descriptions, option checks and order JSON.
 * Every price figure is the base price plus priceOfOptions.
 */
package au.com.dalvovel.android.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuItemPrice implements Cellable, Orderable, Serializable {

    private int id;
    private String description;
    private double price;
    private String sizeType;
    private String portionType;
    /**
     * Not written to JSON; must be set through setMenuItem after construction.
     */
    private MenuItem mMenuItem;
    /**
     * Options on offer, each with a list of adjustments and a selected adjustment index.
     */
    private ArrayList<MenuItemPriceOption> menuItemPriceOptions = new ArrayList<MenuItemPriceOption>();
    /**
     * Extras on offer to add or remove; the ones the customer picked are kept in selectedPluses
     * and selectedMinuses.
     */
    private ArrayList<MenuItemPriceAdjustment> menuItemPricePluses = new ArrayList<MenuItemPriceAdjustment>();
    private ArrayList<MenuItemPriceAdjustment> menuItemPriceMinuses = new ArrayList<MenuItemPriceAdjustment>();
    /**
     * Default spiciness, also used when the JSON holds no selection.
     */
    private String selectedSpiciness = SpicinessType.MEDIUM;
    private LinkedList<MenuItemPriceAdjustment> selectedPluses = new LinkedList<MenuItemPriceAdjustment>();
    private LinkedList<MenuItemPriceAdjustment> selectedMinuses = new LinkedList<MenuItemPriceAdjustment>();
    private boolean forceCustomise;

    private static final String ID_FIELD = "id";
    private static final String DESCRIPTION_FIELD = "description";
    private static final String PRICE_FIELD = "price";
    /**
     * Key of the pick-up price; the constructor reads it, but toJSONObject never writes it.
     */
    private static final String COLLECTION_PRICE = "collectionPrice";
    private static final String SIZE_TYPE_FIELD = "sizeType";
    private static final String PORTION_TYPE_FIELD = "portionType";
    private static final String OPTIONS_FIELD = "options";
    private static final String PLUSES_FIELD = "pluses";
    private static final String MINUSES_FIELD = "minuses";

    private static final String SELECTED_SPICINESS_FIELD = "selectedSpiciness";
    private static final String SELECTED_PLUSES_FIELD = "selectedPluses";
    private static final String SELECTED_MINUSES_FIELD = "selectedMinuses";
    private static final String SELECTED_OPTIONS_FIELD = "selectedOptions";
    private static final String FORCE_CUSTOMISE_FIELD = "forceCustomise";


    // generating order content
    private static final String QUANTITY_FIELD = "quantity";
    /**
     * Keys of order JSON; configureWithReorderJSON reads SPICINESS_FIELD, not
     * SELECTED_SPICINESS_FIELD, to match what generateOrderJSON writes.
     */
    private static final String SPICINESS_FIELD = "spiciness";




    public MenuItemPrice(JSONObject jsonObject, RestaurantSummary.OrderType orderType) {
        // A missing id reads as 0 and a missing price as NaN, the org.json defaults.
        id = jsonObject.optInt(ID_FIELD);
        description = jsonObject.optString(DESCRIPTION_FIELD, "");
        sizeType = jsonObject.optString(SIZE_TYPE_FIELD, "");
        portionType = jsonObject.optString(PORTION_TYPE_FIELD, "");
        price = jsonObject.optDouble(PRICE_FIELD);

        // For pick-up orders, a collectionPrice of zero or more replaces the price, and the -1
        // fallback marks it absent. Example: price 15 with collectionPrice 13 gives 13 for PICK_UP
        // and 15 otherwise.
        if(orderType == RestaurantSummary.OrderType.PICK_UP) {
            double collectionPrice = jsonObject.optDouble(COLLECTION_PRICE, -1);
            if(collectionPrice >= 0) {
                price = collectionPrice;
            }
        }

        // A JSONException ends this block, so a bad option entry also skips the pluses and
        // minuses, but the selections below are still read.
        try {
            JSONArray optionArray = jsonObject.optJSONArray(OPTIONS_FIELD);
            if(optionArray != null) {
                for(int index = 0; index < optionArray.length(); ++index) {
                    menuItemPriceOptions.add(new MenuItemPriceOption(optionArray.getJSONObject(index)));
                }
            }

            JSONArray plusArray = jsonObject.optJSONArray(PLUSES_FIELD);
            if(plusArray != null) {
                for (int index = 0; index < plusArray.length(); ++index) {
                    menuItemPricePluses.add(new MenuItemPriceAdjustment(plusArray.getJSONObject(index), true));
                }
            }

            JSONArray minArray = jsonObject.optJSONArray(MINUSES_FIELD);
            if(minArray != null) {
                for (int index = 0; index < minArray.length(); ++index) {
                    menuItemPriceMinuses.add(new MenuItemPriceAdjustment(minArray.getJSONObject(index), false));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        selectedSpiciness = jsonObject.optString(SELECTED_SPICINESS_FIELD, SpicinessType.MEDIUM);

        // Selected pluses and minuses are built as new objects rather than taken from the offered
        // lists, so code relating the two matches them by id.
        try {
            JSONArray selectedMinusesArray = jsonObject.optJSONArray(SELECTED_MINUSES_FIELD);
            if(selectedMinusesArray != null) {
                for (int index = 0; index < selectedMinusesArray.length(); ++index) {
                    selectedMinuses.add(new MenuItemPriceAdjustment(selectedMinusesArray.getJSONObject(index), false));
                }
            }
            JSONArray selectedPlusArray = jsonObject.optJSONArray(SELECTED_PLUSES_FIELD);
            if(selectedPlusArray != null) {
                for (int index = 0; index < selectedPlusArray.length(); ++index) {
                    selectedPluses.add(new MenuItemPriceAdjustment(selectedPlusArray.getJSONObject(index), true));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A missing key reads as false.
        forceCustomise = jsonObject.optBoolean(FORCE_CUSTOMISE_FIELD);
    }

    /**
     * Writes the offered lists and the selections, so passing the result to the constructor yields
     * a copy with the same customisation. Neither collectionPrice nor the menu item is written, so
     * the copy's price is the value already chosen for the order type.
     */
    public JSONObject toJSONObject() {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(ID_FIELD, id);
            jsonObject.put(DESCRIPTION_FIELD, description);
            jsonObject.put(PRICE_FIELD, price);
            jsonObject.put(SIZE_TYPE_FIELD, sizeType);
            jsonObject.put(PORTION_TYPE_FIELD, portionType);

            JSONArray options = new JSONArray();
            for(MenuItemPriceOption option : menuItemPriceOptions) {
                options.put(option.toJSONObject());
            }
            jsonObject.put(OPTIONS_FIELD, options);

            JSONArray pluses = new JSONArray();
            for(MenuItemPriceAdjustment plus : menuItemPricePluses) {
                pluses.put(plus.toJSONObject());
            }
            jsonObject.put(PLUSES_FIELD, pluses);
            JSONArray minuses = new JSONArray();
            for(MenuItemPriceAdjustment minus : menuItemPriceMinuses) {
                minuses.put(minus.toJSONObject());
            }
            jsonObject.put(MINUSES_FIELD, minuses);

            jsonObject.put(SELECTED_SPICINESS_FIELD, selectedSpiciness);

            JSONArray selectedMinus = new JSONArray();
            for(MenuItemPriceAdjustment minus : selectedMinuses) {
                selectedMinus.put(minus.toJSONObject());
            }
            jsonObject.put(SELECTED_MINUSES_FIELD, selectedMinus);

            JSONArray selectedPlus = new JSONArray();
            for(MenuItemPriceAdjustment plus : selectedPluses) {
                selectedPlus.put(plus.toJSONObject());
            }
            jsonObject.put(SELECTED_PLUSES_FIELD, selectedPlus);

            jsonObject.put(FORCE_CUSTOMISE_FIELD, forceCustomise);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Requires the menu item to be set. Spiciness is written only when the menu item allows
     * choosing it. Every offered option goes in through its own generateOrderJSON. Pluses and
     * minuses are written as arrays of ids, and only when non-empty.
     */
    public JSONObject generateOrderJSON(int qty) {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(ID_FIELD, id);
            jsonObject.put(QUANTITY_FIELD, qty);

            if (getMenuItem().canSelectSpiciness()) { jsonObject.put(SPICINESS_FIELD, selectedSpiciness); }

            if(menuItemPriceOptions.size() > 0) {
                JSONArray selectedOptions = new JSONArray();
                for(MenuItemPriceOption option : menuItemPriceOptions) {
                    selectedOptions.put(option.generateOrderJSON());
                }
                jsonObject.put(SELECTED_OPTIONS_FIELD, selectedOptions);
            }

            if(selectedPluses.size() > 0){
                JSONArray selectedPlus = new JSONArray();
                for(MenuItemPriceAdjustment menuItemPriceAdjustment : selectedPluses) {
                    selectedPlus.put(menuItemPriceAdjustment.getId());
                }
                jsonObject.put(SELECTED_PLUSES_FIELD, selectedPlus);
            }

            if(selectedMinuses.size() > 0){
                JSONArray selectedMinus = new JSONArray();
                for(MenuItemPriceAdjustment menuItemPriceAdjustment : selectedMinuses) {
                    selectedMinus.put(menuItemPriceAdjustment.getId());
                }
                jsonObject.put(SELECTED_MINUSES_FIELD, selectedMinus);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Applies order JSON shaped like generateOrderJSON's output. Ids are looked up in the offered
     * lists, so unknown ids are skipped. Matched pluses and minuses are appended without clearing
     * current selections, so calling this twice adds them twice.
     */
    public void configureWithReorderJSON(JSONObject jsonObject){

        String spicinessJSON = jsonObject.optString(SPICINESS_FIELD, "");
        // An empty or absent spiciness leaves the current value.
        if(!TextUtils.isEmpty(spicinessJSON)){
            setSelectedSpiciness(spicinessJSON);
        }

        JSONArray options = jsonObject.optJSONArray(SELECTED_OPTIONS_FIELD);
        if(options != null) {
            for (int i = 0; i < options.length(); i++) {
                JSONObject optionsJSON = options.optJSONObject(i);
                if(optionsJSON != null) {
                    int menuItemOptionId = optionsJSON.optInt("id" , -1);
                    int menuItemOptionAdjustmentId = optionsJSON.optInt("adjustmentId", -1);

                    // An option id of -1 means absent. Within a matching option, the adjustment
                    // whose id equals adjustmentId becomes selected by its index; if none matches,
                    // the index stays unchanged.
                    if(menuItemOptionId >= 0) {
                        for(MenuItemPriceOption option : getOptions()) {
                            if(option.getId() == menuItemOptionId) {
                                for(int adjustmentIndex = 0; adjustmentIndex < option.getAdjustments().size(); adjustmentIndex++) {
                                    MenuItemPriceAdjustment adjustment = option.getAdjustments().get(adjustmentIndex);
                                    if(adjustment.getId() == menuItemOptionAdjustmentId) {
                                        option.setSelectedAdjustmentIndex(adjustmentIndex);
                                        break;
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }

        JSONArray selectedPlusesArray = jsonObject.optJSONArray(SELECTED_PLUSES_FIELD);
        if(selectedPlusesArray != null) {
            for(int plusIndex = 0; plusIndex < selectedPlusesArray.length(); ++plusIndex) {
                // optInt gives 0 for a non-numeric entry, which then matches only an extra with id
                // 0.
                int plusId = selectedPlusesArray.optInt(plusIndex);
                for(MenuItemPriceAdjustment adjustment : getPluses()) {
                    if(adjustment.getId() == plusId) {
                        // Adds the offered object itself, unlike the constructor, which builds new
                        // objects.
                        getSelectedPluses().add(adjustment);
                        break;
                    }
                }
            }
        }

        JSONArray selectedMinusesArray = jsonObject.optJSONArray(SELECTED_MINUSES_FIELD);
        if(selectedMinusesArray != null) {
            for(int minusIndex = 0; minusIndex < selectedMinusesArray.length(); ++minusIndex) {
                int minusId = selectedMinusesArray.optInt(minusIndex);
                for(MenuItemPriceAdjustment adjustment : getMinuses()) {
                    if(adjustment.getId() == minusId) {
                        getSelectedMinuses().add(adjustment);
                        break;
                    }
                }
            }
        }

    }


    // ----------------------------------------------------------------------------
    // Cellable


    @Override
    public String displayName() {
        return orderableName();
    }

    @Override
    public String displayDescription() {
        String displayDescription = "";
        // Stays empty unless there is something to customise.
        if (hasOptions()) {
            displayDescription = orderableDescription();
        }
        return displayDescription;
    }

    @Override
    public String displayPriceString() {

        // An asterisk marks a price that includes option costs. Example: price 12 with options 2.5
        // gives $14.50*, while options summing to exactly 0 give $12.00 with no asterisk.
        if(priceOfOptions() != 0) {
            return String.format("$%.2f*", price + priceOfOptions()); // options change the price, marked with an asterisk
        }

        return String.format("$%.2f", price);
    }

    @Override
    public String displayImageURL() {
        return null;
    }

    /**
     * Null rather than an empty list: a price has no child cells.
     */
    @Override
    public List<Cellable> children() {
        return null;
    }

    @Override
    public boolean isVegetarian() {
        // Delegates to the menu item, so that item must be set.
        return getMenuItem().isVegetarian();
    }
    @Override
    public boolean isChilli() {
        return getMenuItem().isChilli();
    }

    @Override
    public boolean isSignatureDish() {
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
    public boolean hasOptions() {
        // Same test as getEditableItemPrice; the two must change together.
        return (getMenuItem().canSelectSpiciness() || menuItemPriceOptions.size() > 0 || menuItemPricePluses.size() > 0 || menuItemPriceMinuses.size() > 0);
    }

    @Override
    public MenuItemPrice getEditableItemPrice() {
        if(getMenuItem().canSelectSpiciness() || menuItemPriceOptions.size() > 0 || menuItemPricePluses.size() > 0 || menuItemPriceMinuses.size() > 0) {
            return this;
        }
        return null; // nothing to edit
    }


    // --------------------------------------------------------------------------------------
    // Orderable


    @Override
    public String orderableName() {
        // Removes the menu item's name from the start of the description before joining the two.
        // Example: name Margherita with description Margherita Large gives extra Large and the
        // result Margherita Large; description Large gives the same result; description Margherita
        // alone gives just Margherita after the trim.
        String base = getMenuItem().displayName();
        String extra = description;

        if(description.startsWith(base)) {
            extra = description.substring(base.length());
            extra = extra.trim();
        }

        return (getMenuItem().displayName() + " " + extra).trim();
    }

    @Override
    public String orderableDescription() {
        String orderableDescription = "";

        // spiciness
        if(getMenuItem().canSelectSpiciness()){
            orderableDescription += "Spiciness: " + selectedSpiciness + "\n";
        }

        // options
        for(MenuItemPriceOption menuItemPriceOption : menuItemPriceOptions) {
            // Lists each option that has adjustments, along with the name of its selected
            // adjustment.
            if(menuItemPriceOption.getAdjustments().size() > 0) {
                orderableDescription += "\u25cf " + menuItemPriceOption.getName() + ": " + menuItemPriceOption.getAdjustments().get(menuItemPriceOption.getSelectedAdjustmentIndex()).getName() + "\n";
            }
        }

        // pluses
        for(MenuItemPriceAdjustment plus: menuItemPricePluses) {
            for(MenuItemPriceAdjustment selectedPlus : selectedPluses) {
                if(selectedPlus.getId() == plus.getId()) {
                    orderableDescription += "+ ADD: " + plus.getName() + "\n";
                    break;
                }
            }
        }

        // minuses
        for(MenuItemPriceAdjustment minus : menuItemPriceMinuses) {
            for(MenuItemPriceAdjustment selectedMinus : selectedMinuses) {
                if(selectedMinus.getId() == minus.getId()) {
                    orderableDescription += "- NO: " + minus.getName() + "\n";
                    break;
                }
            }
        }


        // The trim removes the trailing newline; the result is empty when nothing applies.
        return orderableDescription.trim();
    }

    @Override
    public double orderablePrice() {
        return price + priceOfOptions();
    }

    /**
     * Sums the selected adjustment of each option whose index is in range, plus every selected
     * plus and minus as stored, so a duplicate selection counts each time. Example: an option
     * adjustment of 1.5, one plus of 2 and one minus of 0 give 3.5.
     */
    public double priceOfOptions() {
        double priceOfOptions = 0.0;
        for(MenuItemPriceOption option: menuItemPriceOptions) {
            // An index at or past the end of the adjustments adds nothing.
            if(option.getAdjustments().size() > option.getSelectedAdjustmentIndex()) {
                priceOfOptions += option.getAdjustments().get(option.getSelectedAdjustmentIndex()).getPrice();
            }
        }

        for(MenuItemPriceAdjustment plus : selectedPluses) {
            priceOfOptions += plus.getPrice();
        }
        for(MenuItemPriceAdjustment minus : selectedMinuses) {
            priceOfOptions += minus.getPrice();
        }

        return priceOfOptions;
    }

    // --------------------------------------------------------------------------


    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description){
        this.description = description;
    }

    public double getPrice() {
        return price;
    }

    public String getSizeType() {
        return sizeType;
    }

    public String getPortionType() {
        return portionType;
    }

    public List<MenuItemPriceOption> getOptions() {
        return menuItemPriceOptions;
    }

    public List<MenuItemPriceAdjustment> getPluses() {
        return menuItemPricePluses;
    }

    public List<MenuItemPriceAdjustment> getMinuses() {
        return menuItemPriceMinuses;
    }

    public void setMenuItem(MenuItem menuItem) {
        if(mMenuItem != menuItem) {
            mMenuItem = menuItem;
        }
    }

    public MenuItem getMenuItem(){ return mMenuItem; }

    public String getSelectedSpiciness() { return selectedSpiciness; }

    public void setSelectedSpiciness(String selectedSpiciness) { this.selectedSpiciness = selectedSpiciness; }

    public List<MenuItemPriceAdjustment> getSelectedPluses() {
        return selectedPluses;
    }
    public List<MenuItemPriceAdjustment> getSelectedMinuses() { return selectedMinuses; }

    public boolean forceCustomise(){ return forceCustomise; }

    @Override
    public String toString() {
        return displayName();
    }

    /**
     * String constants grouped in interfaces; MenuItemPortioned compares against the PortionType
     * values, and SpicinessType.MEDIUM is the default selection.
     */
    public interface OptionType {
        public static final String SPICINESS = "Spiciness";
    }

    public interface PortionType {
        public static final String HALF = "half";
        public static final String WHOLE = "whole";
    }

    public interface SpicinessType {
        public static final String HOT = "Hot";
        public static final String MEDIUM = "Medium";
        public static final String MILD = "Mild";
    }
}
