/*
 * Hosts the restaurant screen: it adds or restores a RestaurantFragment and routes the back key to
 * that fragment's leave confirmation. It reads the shopping cart and restaurant summary from the
 * application object and finishes when either is missing. An awareness banner is shown or hidden
 * from a MigrationExperimentsManager flag, both at creation and whenever an
 * AwarenessNotificationEvent arrives over EventBus. The subscription lasts from onCreate to
 * onDestroy. A granted result for request code 2000 triggers a phone call to customer service.
 */
package au.com.dalvovel.android.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import au.com.dalvovel.android.DalvoVelApplication;
import au.com.dalvovel.android.R;
import au.com.dalvovel.android.event.AwarenessNotificationEvent;
import au.com.dalvovel.android.model.RestaurantSummary;
import au.com.dalvovel.android.model.ShoppingCart;
import au.com.dalvovel.android.ui.fragment.RestaurantFragment;
import au.com.dalvovel.android.util.MigrationExperimentsManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RestaurantActivity extends ExpirableActivity {

    /**
     * Kept so onBackPressed can reach the fragment; after recreation it is looked up by tag,
     * because the FragmentManager re-adds the fragment itself.
     */
    private RestaurantFragment restaurantFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurant);

        if (findViewById(R.id.toolbar) != null)
        {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }

        // restaurant fragment
        if (savedInstanceState == null)
        {
            // Added only on first creation; adding again after a configuration change would stack
            // a second copy on top of the restored one.
            restaurantFragment = new RestaurantFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, restaurantFragment, RestaurantFragment.FRAGMENT_TAG)
                    .addToBackStack(null)
                    .commit();
        } else {
            restaurantFragment = (RestaurantFragment) getSupportFragmentManager().findFragmentByTag(RestaurantFragment.FRAGMENT_TAG);
        }

        ImageButton dismissAwarenessNotificationButton = (ImageButton) findViewById(R.id.awareness_notification_dismiss);
        if (dismissAwarenessNotificationButton != null)
        {
            dismissAwarenessNotificationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only stores the flag; this handler does not touch the view, so the banner
                    // changes when onAwarenessNotificationEvent runs or the activity is created
                    // again.
                    MigrationExperimentsManager.setShouldPresentAwarenessNotification(false, RestaurantActivity.this);
                }
            });
        }
        boolean shouldPresentAwarenessNotification = MigrationExperimentsManager.shouldPresentAwarenessNotification(this);
        findViewById(R.id.awareness_notification).setVisibility(shouldPresentAwarenessNotification ? View.VISIBLE : View.GONE);


        // if there is no shopping cart or restaurant summary, then finish the activity
        ShoppingCart cart = ((DalvoVelApplication) getApplicationContext()).getShoppingCart();
        ((DalvoVelApplication) getApplicationContext()).getRestaurant();
        RestaurantSummary restaurantSummary =  ((DalvoVelApplication) getApplicationContext()).getRestaurantSummary();

        // The search screen stores the summary and clears the cart just before starting this
        // activity; when either value is absent there is no restaurant to show.
        if (cart == null || restaurantSummary == null)
        {
            finish();
        }

        // Registered here and unregistered in onDestroy, so the subscription covers the activity's
        // whole life, including while it is stopped.
        EventBus.getDefault().register(this);

    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * super is never called, so pressing back never closes the screen directly; leaving depends
     * entirely on the fragment's confirmation.
     */
    @Override
    public void onBackPressed() {
        // show confirmation dialog
        restaurantFragment.confirmLeaveRestaurant();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode
            , @NonNull String[] permissions
            , @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Only request code 2000 is handled, and only a grant in the first slot places the
            // call; a denial does nothing.
            case 2000:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callCustomerService();
                }
            }
        }
    }

    /**
     * MAIN thread mode lets the handler change view visibility. It re-reads the stored flag rather
     * than anything carried by the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAwarenessNotificationEvent(AwarenessNotificationEvent event) {
        boolean shouldPresentAwarenessNotification = MigrationExperimentsManager.shouldPresentAwarenessNotification(this);
        findViewById(R.id.awareness_notification).setVisibility(shouldPresentAwarenessNotification ? View.VISIBLE : View.GONE);

    }

    private void callCustomerService() {

        // ACTION_CALL requires CALL_PHONE, so the permission is checked again right before use;
        // without a grant, starting this intent would throw a SecurityException.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:1300 555 555"));
            this.startActivity(callIntent);
        }
    }
}
