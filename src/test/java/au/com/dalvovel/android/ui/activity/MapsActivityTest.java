/*
 * Tests the map screen, which searches for restaurants around the camera position and shows each
 * one as a marker. openMapOnMelbourne starts the activity on suburb 1 and reads the GoogleMap from
 * the activity's map field. It then advances the main looper clock so the search queued after the
 * first camera move runs, and waits for markers. The order-type radio buttons, the cuisine filter
 * dialog and the reset menu item each change which markers are on the map. A search still queued
 * when the activity is destroyed must leave the map empty.
 */
package au.com.dalvovel.android.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import au.com.dalvovel.android.AppTestCase;
import au.com.dalvovel.android.R;
import au.com.dalvovel.android.model.RestaurantSummary;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapsActivityTest extends AppTestCase {

    private MapsActivity maps;
    private GoogleMap map;

    /** Opens the map on a suburb and lets the search that follows the first camera move finish. */
    private void openMapOnMelbourne() throws Exception {
        maps = start(MapsActivity.class, new Intent(app, MapsActivity.class).putExtra("au.com.dalvovel.android.SUBURB_ID", 1));
        settle();
        // Read from the activity's field named map, since the test needs the same map instance the
        // activity draws markers on.
        map = (GoogleMap) field(maps, "map");
        // Advances the main looper by 1.6 seconds so the search queued after the camera move comes
        // due; settle() alone does not move the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // Search results arrive asynchronously, so markers are polled for instead of being
        // asserted at once.
        waitFor(() -> !map.getMarkers().isEmpty());
    }

    private List<String> markerTitles() {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /**
     * Returns the first marker with exactly this title, or fails with an AssertionError naming it.
     */
    private Marker marker(String title) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        throw new AssertionError(title + " has no marker");
    }

    @Test
    public void searchingTheAreaShowsMarkersThatFollowTheOrderTypeAndCuisine() throws Exception {
        openMapOnMelbourne();
        // The camera is centred on the suburb passed in the intent, checked by latitude to within
        // 1e-6.
        assertEquals(-37.8136, map.getCameraPosition().target.latitude, 1e-6);
        assertTrue(markerTitles().contains("Luigi's Pizzeria"));
        assertTrue(markerTitles().contains("Cash Kebabs"));
        assertFalse(markerTitles().contains("Harbour Sushi"));

        Marker luigis = marker("Luigi's Pizzeria");
        luigis.showInfoWindow();
        assertEquals("Luigi's Pizzeria", ((TextView) luigis.getInfoWindow().findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, luigis.getInfoWindow().findViewById(R.id.review_stars).getVisibility());

        // Searching the same area again adds no second marker for a restaurant.
        int count = map.getMarkers().size();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-37.8136, 144.9631), 15));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        settle();
        assertEquals(count, map.getMarkers().size());

        // "Cash Kebabs" is shown only while delivery is selected and comes back when delivery is
        // chosen again.
        maps.findViewById(R.id.pickup_radio_button).performClick();
        assertFalse(markerTitles().contains("Cash Kebabs"));
        maps.findViewById(R.id.delivery_radio_button).performClick();
        assertTrue(markerTitles().contains("Cash Kebabs"));

        shadowOf(maps).clickMenuItem(R.id.menu_item_filter);
        android.app.AlertDialog filter = (android.app.AlertDialog) latestDialog();
        List<String> cuisines = new ArrayList<>();
        // The cuisines are collected by their displayed text so that "Pizza" can be clicked by its
        // position.
        for (int i = 0; i < filter.getListView().getAdapter().getCount(); i++) {
            cuisines.add(filter.getListView().getAdapter().getItem(i).toString());
        }
        filter.getListView().performItemClick(filter.getListView(), cuisines.indexOf("Pizza"), 0);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // With only Pizza selected, a single marker remains.
        assertEquals(1, map.getMarkers().size());
        assertEquals("Luigi's Pizzeria", map.getMarkers().get(0).getTitle());

        shadowOf(maps).clickMenuItem(R.id.menu_item_reset);
        assertTrue(markerTitles().contains("Cash Kebabs"));
    }

    @Test
    public void aSearchStillWaitingWhenTheMapClosesNeverRuns() throws Exception {
        // The lifecycle is driven by hand so the activity can be destroyed while its search is
        // still waiting on the clock.
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class,
                new Intent(app, MapsActivity.class).putExtra("au.com.dalvovel.android.SUBURB_ID", 1)).setup();
        // Idling the main looper lets the map become ready, so the field is set before it is read.
        ShadowLooper.idleMainLooper();
        map = (GoogleMap) field(controller.get(), "map");
        assertTrue(map != null);
        controller.pause().stop().destroy();
        // Moving the clock past the search delay after destroy must run nothing, so no markers
        // appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        settle();
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void aMarkersInfoWindowOpensTheRestaurant() throws Exception {
        openMapOnMelbourne();
        // Starts from an empty cart before the restaurant is opened from the map.
        app.getShoppingCart().clearCart();
        Marker luigis = marker("Luigi's Pizzeria");
        luigis.showInfoWindow();
        map.clickInfoWindow(luigis);

        Intent intent = nextStarted(RestaurantActivity.class);
        assertEquals(1, intent.getIntExtra("au.com.dalvovel.android.RESTAURANT_ID", -1));
        // The order type travels as the enum's ordinal; delivery is the type in use when the map
        // opens.
        assertEquals(RestaurantSummary.OrderType.DELIVERY.ordinal(), intent.getIntExtra("au.com.dalvovel.android.ORDER_TYPE", -1));
        assertEquals("Luigi's Pizzeria", app.getRestaurantSummary().getName());
        // The chosen restaurant's summary is stored for the app while the full restaurant is
        // cleared, to be loaded again.
        assertEquals(null, app.getRestaurant());
    }
}
