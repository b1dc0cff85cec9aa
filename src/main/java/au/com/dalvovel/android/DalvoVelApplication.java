package au.com.dalvovel.android;

import android.app.Application;

import au.com.dalvovel.android.model.Restaurant;
import au.com.dalvovel.android.model.RestaurantSummary;
import au.com.dalvovel.android.model.ShoppingCart;
import au.com.dalvovel.android.network.DalvoVelApiClient;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: it holds the one shopping cart, the restaurant being ordered from and the
 * default analytics tracker.
 */
public class DalvoVelApplication extends Application {

    private Tracker mTracker;
    private ShoppingCart mShoppingCart;
    private Restaurant mRestaurant;
    private RestaurantSummary mRestaurantSummary;

    @Override
    public void onCreate() {
        super.onCreate();
        // Before any LoginButton is inflated.
        FacebookSdk.sdkInitialize(getApplicationContext());
        mShoppingCart = new ShoppingCart(this);
        // The sign-up and review disclaimers are shown from what this loads.
        DalvoVelApiClient.get(this).getText(this);
    }

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(getString(R.string.ga_tracking_id));
            // Reading the client id once before the first hit keeps a later send from blocking.
            mTracker.get("&cid");
        }
        return mTracker;
    }

    public ShoppingCart getShoppingCart() {
        return mShoppingCart;
    }

    public Restaurant getRestaurant() {
        return mRestaurant;
    }

    public void setRestaurant(Restaurant restaurant) {
        mRestaurant = restaurant;
    }

    public RestaurantSummary getRestaurantSummary() {
        return mRestaurantSummary;
    }

    public void setRestaurantSummary(RestaurantSummary restaurantSummary) {
        mRestaurantSummary = restaurantSummary;
    }
}
