/*
 * Keeps an order that is paused for 3D Secure: its session, shopping cart, restaurant and payment
 * method. It can be rebuilt from JSON and written back to JSON, so it can be saved and restored.
 * toJSONObject returns null on JSONException, not a partly filled object.
 */
package au.com.dalvovel.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Pending3DSecureOrder {

    private static final String SESSION_FIELD = "session";
    private static final String SHOPPING_CART_FIELD = "shoppingCart";
    private static final String RESTAURANT_FIELD = "restaurant";
    private static final String PAYMENT_METHOD_FIELD = "paymentMethod";

    private String session;
    private ShoppingCart shoppingCart;
    private Restaurant restaurant;
    private String paymentMethod;

    public Pending3DSecureOrder(String session, ShoppingCart shoppingCart, Restaurant restaurant, String paymentMethod) {
        this.session = session;
        this.shoppingCart = shoppingCart;
        this.restaurant = restaurant;
        this.paymentMethod = paymentMethod;

    }

    public String getSession() {
        return session;
    }

    public ShoppingCart getShoppingCart() {
        return shoppingCart;
    }

    public Restaurant getRestaurant() {
        return restaurant;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public Pending3DSecureOrder(JSONObject jsonObject) {
        session = jsonObject.optString(SESSION_FIELD);
        // optJSONObject gives null when the key is absent, and that null is handed to the
        // ShoppingCart and Restaurant constructors as it is.
        shoppingCart = new ShoppingCart(jsonObject.optJSONObject(SHOPPING_CART_FIELD));
        restaurant = new Restaurant(jsonObject.optJSONObject(RESTAURANT_FIELD));
        paymentMethod = jsonObject.optString(PAYMENT_METHOD_FIELD);
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(SESSION_FIELD, session);
            // Cart and restaurant must be non-null here, because each is asked for its own JSON.
            jsonObject.put(SHOPPING_CART_FIELD, shoppingCart.toJSONObject());
            jsonObject.put(RESTAURANT_FIELD, restaurant.toJSONObject());
            jsonObject.put(PAYMENT_METHOD_FIELD, paymentMethod);

        } catch (JSONException e) {
            e.printStackTrace();
            // Callers get null, not a partial object, and must check for it.
            return null;
        }
        return jsonObject;
    }
}
