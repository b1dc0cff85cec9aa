/*
 * Lists restaurants for the suburb ID passed in the intent, using a RestaurantsSearchListFragment.
 * A search box in the action bar filters that list on every keystroke. Picking a restaurant opens
 * a dialog offering delivery, pick-up or both. The chosen option clears the cart and resets the
 * restaurant in the application object. It then stores the picked summary there and starts
 * RestaurantActivity with the restaurant ID, the order-type ordinal and a not-a-reorder flag.
 */
package au.com.dalvovel.android.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import au.com.dalvovel.android.DalvoVelApplication;
import au.com.dalvovel.android.R;
import au.com.dalvovel.android.model.RestaurantSummary;
import au.com.dalvovel.android.model.Suburb;
import au.com.dalvovel.android.ui.fragment.RestaurantsSearchListFragment;
import au.com.dalvovel.android.ui.widget.AbsoluteButtonsAlertDialog;
import au.com.dalvovel.android.util.SuburbManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * The list fragment reports taps through onRestaurantSelected via this listener interface.
 */
public class RestaurantsSearchActivity extends AppCompatActivity implements RestaurantsSearchListFragment.RestaurantsSearchListFragmentListener {

    /**
     * Null until onCreate assigns it, which is why setSearchKeyword checks it before filtering.
     */
    RestaurantsSearchListFragment restaurantsSearchListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_restaurants_search);

        // The same key and value are forwarded to the fragment's arguments below, so the activity
        // and fragment work on the same suburb.
        int suburbID = getIntent().getExtras().getInt("au.com.dalvovel.android.SUBURB_ID");

        // action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);

            Suburb suburb = SuburbManager.get(this).getSuburbById(suburbID);
            // Anchored to the list container; it runs on every creation, so it shows again after a
            // rotation.
            Snackbar.make(findViewById(R.id.restaurants_list_view_container), "Restaurants in " + suburb.getFullName(), Snackbar.LENGTH_LONG).show();

            // The search box is installed only when an action bar exists, so without a toolbar
            // there is no filtering input.
            addSearchViewToActionBar();
        }

        Bundle args = new Bundle();
        args.putInt("au.com.dalvovel.android.SUBURB_ID", suburbID);

        // First creation builds the fragment; after recreation the restored instance is found by
        // tag and given freshly built arguments with the same suburb ID.
        if (savedInstanceState == null)
        {
            // master restaurant list
            restaurantsSearchListFragment = new RestaurantsSearchListFragment();
            restaurantsSearchListFragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.restaurants_list_view_container, restaurantsSearchListFragment, RestaurantsSearchListFragment.FRAGMENT_TAG)
                    .commit();
        }
        else
        {
            restaurantsSearchListFragment = (RestaurantsSearchListFragment) getSupportFragmentManager().findFragmentByTag(RestaurantsSearchListFragment.FRAGMENT_TAG);
            restaurantsSearchListFragment.setArguments(args);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up finishes the activity but still falls through to super, and super's return value is
        // what the method reports.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestaurantSelected(final RestaurantSummary restaurantSummary) {

        // Each available order type overwrites the title, so with one type it reads "Only <type
        // name> is available", and with both it is replaced by the prompt string. With neither,
        // the title stays empty and only Cancel is offered.
        String title = "";

        AbsoluteButtonsAlertDialog.Builder alertBuilder = new AbsoluteButtonsAlertDialog.Builder(RestaurantsSearchActivity.this);

        if (restaurantSummary.hasDelivery())
        {
            String deliveryText = RestaurantSummary.orderTypeName(RestaurantSummary.OrderType.DELIVERY);
            title = String.format("Only %s is available", deliveryText);
            // Delivery goes on the button beside the positive one, while pick-up uses the positive
            // button itself, so both can appear together.
            alertBuilder.setNextToPositiveButton(deliveryText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Google Analytics reporting
                    DalvoVelApplication application = (DalvoVelApplication) getApplicationContext();
                    Tracker tracker = application.getDefaultTracker();
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Restaurants")
                            .setAction("select")
                            .setLabel("restaurant_delivery")
                            .build());

                    // empty the cart
                    ((DalvoVelApplication) getApplicationContext()).getShoppingCart().clearCart();
                    ((DalvoVelApplication) getApplicationContext()).setRestaurant(null);
                    ((DalvoVelApplication) getApplicationContext()).setRestaurantSummary(restaurantSummary);

                    // The cart, restaurant and summary were reset just before, so
                    // RestaurantActivity's onCreate finds a cart and this summary and does not
                    // finish straight away.
                    Intent restaurantIntent = new Intent(RestaurantsSearchActivity.this, RestaurantActivity.class);

                    restaurantIntent.putExtra("au.com.dalvovel.android.RESTAURANT_ID", restaurantSummary.getId());
                    // The order type travels as an enum ordinal, so the receiver must map it back
                    // with the same enum; reordering OrderType constants would change what each
                    // number means.
                    restaurantIntent.putExtra("au.com.dalvovel.android.ORDER_TYPE", RestaurantSummary.OrderType.DELIVERY.ordinal());
                    restaurantIntent.putExtra("au.com.dalvovel.android.IS_REORDER", false);
                    RestaurantsSearchActivity.this.startActivity(restaurantIntent);
                }
            });
        }

        if (restaurantSummary.hasCollection())
        {
            String collectionText = RestaurantSummary.orderTypeName(RestaurantSummary.OrderType.PICK_UP);
            title = String.format("Only %s is available", collectionText );

            alertBuilder.setPositiveButton(collectionText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Google Analytics reporting
                    DalvoVelApplication application = (DalvoVelApplication) getApplicationContext();
                    Tracker tracker = application.getDefaultTracker();
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Restaurants")
                            .setAction("select")
                            .setLabel("restaurant_collection")
                            .build());

                    // empty the cart
                    ((DalvoVelApplication) getApplicationContext()).getShoppingCart().clearCart();
                    ((DalvoVelApplication) getApplicationContext()).setRestaurant(null);
                    ((DalvoVelApplication) getApplicationContext()).setRestaurantSummary(restaurantSummary);

                    Intent restaurantIntent = new Intent(RestaurantsSearchActivity.this, RestaurantActivity.class);

                    restaurantIntent.putExtra("au.com.dalvovel.android.RESTAURANT_ID", restaurantSummary.getId());
                    restaurantIntent.putExtra("au.com.dalvovel.android.ORDER_TYPE", RestaurantSummary.OrderType.PICK_UP.ordinal());
                    restaurantIntent.putExtra("au.com.dalvovel.android.IS_REORDER", false);
                    RestaurantsSearchActivity.this.startActivity(restaurantIntent);

                }
            });
        }

        // Runs after both branches so the two-option prompt replaces whichever "Only …" title was
        // set last.
        if (restaurantSummary.hasCollection() && restaurantSummary.hasDelivery()){
            title = getString(R.string.select_order_type_prompt);
        }

        alertBuilder.setTitle(title);
        alertBuilder.setCancelable(true);
        // A null listener means Cancel just dismisses the dialog and leaves the cart and
        // restaurant untouched.
        alertBuilder.setAwayFromPositiveButton(R.string.cancel, null);
        alertBuilder.show();

    }

    /**
     * Called on every text change; clearing the box passes "", which is handed to the fragment
     * like any other keyword.
     */
    public void setSearchKeyword(String keyword) {
        if (restaurantsSearchListFragment != null)
        {
            restaurantsSearchListFragment.filterRestaurants(keyword);
        }
    }

    private void addSearchViewToActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Inflated with a null parent because the ActionBar takes the view as its custom view
            // afterwards.
            View view = getLayoutInflater().inflate(R.layout.home_action_bar_view, null);

            EditText searchBox = (EditText) view.findViewById(R.id.search_field);
            searchBox.setHint(getDecoratedHint(searchBox));
            searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener(){
                public void onFocusChange(View v, boolean hasFocus){
                    // Losing focus hides the soft keyboard using this box's window token.
                    if(!hasFocus){
                        InputMethodManager imm =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            });

            searchBox.addTextChangedListener(new TextWatcher() {
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Fires after each edit, so the list refilters per keystroke instead of
                    // waiting for a submit.
                    setSearchKeyword(s.toString());
                }
            });

            actionBar.setCustomView(view);
            actionBar.setDisplayShowCustomEnabled(true);
        }

    }

    private CharSequence getDecoratedHint(EditText editText )
    {
        // The icon span covers index 1 to 2, so the middle of the three spaces becomes the search
        // icon with a space on each side: "   Search Restaurant" displays as " [icon] Search
        // Restaurant".
        SpannableStringBuilder builder = new SpannableStringBuilder( "   " );    // Start with three spaces
        builder.append("Search Restaurant" );       // The real hint value here
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_search_white_24dp);
        if (drawable != null)
        {
            // Sized from the field's text size in pixels; for example, a 40px text size gives a
            // 50px square icon.
            int drawableSize = (int) (editText.getTextSize() * 1.25);
            drawable.setBounds( 0, 0, drawableSize, drawableSize);

            ImageSpan imageSpan = new ImageSpan( drawable );
            builder.setSpan( imageSpan, 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        }

        return builder;
    }

}
