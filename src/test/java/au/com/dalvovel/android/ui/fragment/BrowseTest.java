/*
 * Robolectric tests of browsing against the test server: choosing a suburb by typing or from the
 * device location, the delivery and pick-up restaurant lists, sorting and filtering, searching by
 * name, the timed reload prompt, and the suburb list refreshed at boot. homeWithSuburb selects a
 * suburb before it builds MainActivity and keeps the controller in home. Tests that recreate,
 * pause or destroy the screen go through that field. storeSuburb writes a suburb into
 * SuburbManager's private store by reflection, so a test can hold a suburb the server does not
 * know. Most tests wait for asynchronous loads with waitFor and then call settle before asserting
 * on views.
 */
package au.com.dalvovel.android.ui.fragment;

import au.com.dalvovel.android.AppTestCase;
import au.com.dalvovel.android.R;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.widget.EditText;
import android.widget.ListView;

import au.com.dalvovel.android.model.RestaurantSummary;
import au.com.dalvovel.android.model.Suburb;
import au.com.dalvovel.android.event.SuburbsNeedRefreshEvent;
import au.com.dalvovel.android.receiver.SuburbBroadcastReceiver;
import au.com.dalvovel.android.ui.DialogFragment.ListDialogFragment;
import au.com.dalvovel.android.ui.activity.MainActivity;
import au.com.dalvovel.android.ui.activity.RestaurantActivity;
import au.com.dalvovel.android.ui.activity.RestaurantsSearchActivity;
import au.com.dalvovel.android.ui.activity.SuburbSearchActivity;
import au.com.dalvovel.android.util.LocationManager;
import au.com.dalvovel.android.util.SuburbManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BrowseTest extends AppTestCase {

    /**
     * Controller of the MainActivity built last by homeWithSuburb or by a test itself;
     * sortFilterAndResetReorderTheList and theRefreshPromptReloadsBothListsAndComesBackAfterBack
     * call recreate and destroy on it, so it must be set in the same test first.
     */
    private ActivityController<MainActivity> home;

    /**
     * The suburb is selected before buildActivity(...).setup() runs create, start and resume, so
     * the screen's first load already sees that suburb rather than receiving it later, which is
     * the case aSuburbLoadedAfterTheScreenResumedLetsItPause covers.
     */
    private MainActivity homeWithSuburb(int suburbId) throws Exception {
        SuburbManager.get(app).notifySuburbSelected(SuburbManager.get(app).getSuburbById(suburbId));
        home = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return home.get();
    }

    /**
     * The cast throws ClassCastException if the container holds some other fragment type; several
     * tests compare list order, so the helper keeps the summaries' order.
     */
    private RestaurantsListFragment listFragment(MainActivity main, int containerId) {
        return (RestaurantsListFragment) homePages(main).findFragmentById(containerId);
    }

    private static List<String> names(List<RestaurantSummary> summaries) {
        List<String> names = new ArrayList<>();
        for (RestaurantSummary summary : summaries) {
            names.add(summary.getName());
        }
        return names;
    }

    /**
     * The JSON is built by concatenation, so a name containing a quote would make invalid JSON;
     * postcode and state are fixed. The private mDBManager is read reflectively and its public
     * add(List, boolean) is invoked with false; the same call with true appears in
     * suburbListRefreshesFromTheServerOnBoot.
     */
    private Suburb storeSuburb(int id, String name) throws Exception {
        Suburb suburb = new Suburb(new JSONObject("{\"id\":" + id + ",\"name\":\"" + name + "\",\"postcode\":\"9999\",\"stateId\":1}"));
        Object store = field(SuburbManager.get(app), "mDBManager");
        store.getClass().getMethod("add", List.class, boolean.class).invoke(store, Collections.singletonList(suburb), false);
        return suburb;
    }

    @Test
    public void suburbPickerMatchesTypedTextKeepsTheChoiceAndBackCloses() throws Exception {
        // The picker is started with a null intent, so no suburb is passed in.
        SuburbSearchActivity picker = start(SuburbSearchActivity.class, null);
        EditText search = (EditText) picker.getSupportActionBar().getCustomView().findViewById(R.id.search_field);
        // Lower-case "rich" must leave exactly one row, "Richmond", so the match ignores at least
        // the case of the first letter.
        search.setText("rich");
        ListView list = (ListView) picker.findViewById(R.id.activity_suburbs_list_view);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Richmond", ((Suburb) list.getAdapter().getItem(0)).getName());

        // A click with a null view at position 0 both finishes the picker and returns the chosen
        // id as the SUBURB_ID extra; it also puts that suburb first in the recent suburbs.
        list.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        assertEquals(2, shadowOf(picker).getResultIntent().getIntExtra("au.com.dalvovel.android.SUBURB_ID", -1));
        assertEquals(2, SuburbManager.get(app).getRecentSuburbs().get(0).getId());

        // A second, fresh picker proves that back alone finishes it without a choice.
        SuburbSearchActivity again = start(SuburbSearchActivity.class, null);
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void pickerSuggestsTheSuburbOfTheDeviceLocation() throws Exception {
        // Both permissions are granted and both providers enabled before MainActivity starts, and
        // the fixes are simulated only after it has started.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager system = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(system).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(system).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        start(MainActivity.class, null);
        // The same coordinates are sent on both providers, each stamped with the current time.
        for (String name : new String[]{android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(name);
            location.setLatitude(-37.7987);
            location.setLongitude(144.9783);
            location.setTime(System.currentTimeMillis());
            shadowOf(system).simulateLocation(location);
        }
        // Reverse geocoding is not checked here; this only waits until the app's LocationManager
        // holds a location.
        waitFor(() -> LocationManager.get(app).getCurrentLocation() != null);
        settle();
        // Robolectric's Geocoder answers only the instance it was set on, not the app's own, so
        // its reverse-geocoding answer is put in place here.
        setField(LocationManager.get(app), "currentLocality", "Fitzroy");
        setField(LocationManager.get(app), "currentPostcode", "3065");

        // The picker is opened only after locality and postcode are set, and its first row must be
        // the suburb matching that locality.
        SuburbSearchActivity picker = start(SuburbSearchActivity.class, null);
        ListView list = (ListView) picker.findViewById(R.id.activity_suburbs_list_view);
        assertEquals("Fitzroy", ((Suburb) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void deliveryAndPickUpListsSwitchAndIncludeMenulogRestaurants() throws Exception {
        MainActivity main = homeWithSuburb(1);
        RestaurantsListFragment delivery = listFragment(main, R.id.delivery_restaurants_container);
        // The summaries arrive asynchronously, so the test waits for them to be non-null, then
        // settles so the list view is built before rows are read.
        waitFor(() -> delivery.getRelevantRestaurantSummaries() != null);
        settle();
        List<String> shown = names(delivery.getRelevantRestaurantSummaries());
        // shown.toString() is the failure message, so a failing run prints every name on the list.
        assertTrue(shown.toString(), shown.contains("Luigi's Pizzeria"));
        assertTrue(shown.contains("Cash Kebabs"));
        assertTrue(shown.contains("Harbour Sushi"));
        // Suburb 1's delivery list must leave out this restaurant, which the server data places
        // elsewhere.
        assertFalse(shown.contains("Bondi Burgers"));

        // A row opens its restaurant; a Menulog-only one opens on Menulog.
        ListView list = (ListView) delivery.getLoadedView();
        // getView builds the row without attaching it. The image view's private mUrl must be the
        // server base URL plus the image path, which shows image URLs are resolved against the
        // server.
        android.view.View row = list.getAdapter().getView(shown.indexOf("Luigi's Pizzeria"), null, list);
        assertEquals(server.getUrl() + "images/restaurants/1.png", field(row.findViewById(R.id.list_item_restaurant_image_view_restaurant), "mUrl"));
        // Cleared so that nextStarted sees only the activity this click starts.
        shadowOf(app).clearNextStartedActivities();
        list.performItemClick(null, shown.indexOf("Luigi's Pizzeria"), 0);
        Intent menu = nextStarted(RestaurantActivity.class);
        assertEquals(1, menu.getIntExtra("au.com.dalvovel.android.RESTAURANT_ID", -1));
        // Opening a restaurant also stores its summary on the application object.
        assertEquals("Luigi's Pizzeria", app.getRestaurantSummary().getName());
        // A browser is installed to take the link.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://")), browser);
        shadowOf(app).clearNextStartedActivities();
        list.performItemClick(null, shown.indexOf("Harbour Sushi"), 0);
        // The outside link is read from the application's started activities. Only its prefix up
        // to the query is checked, not the query's contents.
        Intent menulog = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, menulog.getAction());
        assertTrue(menulog.getDataString().startsWith("https://www.menulog.example/restaurants-harbour-sushi?"));

        // The delivery container is asserted INVISIBLE, not GONE.
        main.findViewById(R.id.pickup_radio_button).performClick();
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.pickup_restaurants_container).getVisibility());
        assertEquals(android.view.View.INVISIBLE, main.findViewById(R.id.delivery_restaurants_container).getVisibility());
        RestaurantsListFragment pickup = listFragment(main, R.id.pickup_restaurants_container);
        // The pick-up list loads on its own after the switch, so the test waits for it again.
        waitFor(() -> pickup.getRelevantRestaurantSummaries() != null);
        assertTrue(names(pickup.getRelevantRestaurantSummaries()).contains("Luigi's Pizzeria"));
    }

    @Test
    public void anUnknownSuburbIsDroppedFromTheRecents() throws Exception {
        // A refresh dropped the recent suburb from the server and the stored list.
        SuburbManager.get(app).notifySuburbSelected(new Suburb(new JSONObject("{\"id\":999,\"name\":\"Glenelg\",\"postcode\":\"5045\",\"stateId\":4}")));
        MainActivity main = start(MainActivity.class, null);
        settle();
        // Both the stored recent suburbs and the visible screen text are checked, so the unknown
        // suburb must be dropped from the data as well as from the display.
        assertTrue(SuburbManager.get(app).getRecentSuburbs().isEmpty());
        assertFalse(screen(main).contains("Glenelg"));
    }

    @Test
    public void sortFilterAndResetReorderTheList() throws Exception {
        MainActivity main = homeWithSuburb(2);
        RestaurantsListFragment delivery = listFragment(main, R.id.delivery_restaurants_container);
        waitFor(() -> delivery.getRelevantRestaurantSummaries() != null);
        // Open first, then pre-order, then closed.
        assertEquals(java.util.Arrays.asList("Luigi's Pizzeria", "Harbour Sushi", "Sunrise Cafe", "Bangkok Street"), names(delivery.getRelevantRestaurantSummaries()));

        // The filter takes an index into getCuisines(). If "Thai" were missing, indexOf would pass
        // -1.
        delivery.onFilterOptionSelected(delivery.getCuisines().indexOf("Thai"));
        assertEquals(Collections.singletonList("Bangkok Street"), names(delivery.getRelevantRestaurantSummaries()));

        // resetList returns the cuisine choice to position 0 and brings back all four restaurants.
        delivery.resetList();
        assertEquals(0, delivery.getSelectedCuisinePosition());
        assertEquals(4, delivery.getRelevantRestaurantSummaries().size());

        // The sort is chosen by the index of its label in getSortOptions(). Only the last position
        // is checked, not the full order.
        delivery.onSortOptionSelected(delivery.getSortOptions().indexOf(app.getString(R.string.sort_by_ratings)));
        assertEquals("Bangkok Street", names(delivery.getRelevantRestaurantSummaries()).get(3));

        // Turned with the sort list open, the screen closes the list rather than show it empty.
        shadowOf(main).clickMenuItem(R.id.menu_item_sort);
        // The sort dialog is found by a tag equal to its title string.
        assertTrue(homePages(main).findFragmentByTag(app.getString(R.string.sort_restaurants_by)) instanceof ListDialogFragment);
        // recreate replaces the activity, so the check that follows uses home.get() and not main.
        // home was set by homeWithSuburb.
        home.recreate();
        settle();
        assertEquals(null, homePages(home.get()).findFragmentByTag(app.getString(R.string.sort_restaurants_by)));
    }

    @Test
    public void aSuburbLoadedAfterTheScreenResumedLetsItPause() throws Exception {
        // The screen is built and resumed with no suburb selected. Selection and the refresh event
        // come only afterwards.
        home = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        SuburbManager.get(app).notifySuburbSelected(SuburbManager.get(app).getSuburbById(1));
        // The event goes through EventBus's default bus, and settle lets its subscribers run
        // before the pause.
        EventBus.getDefault().post(new SuburbsNeedRefreshEvent());
        settle();
        // The pause must complete without throwing, and the screen's text read afterwards must
        // include "Melbourne".
        home.pause();
        assertTrue(screen(home.get()).toString().contains("Melbourne"));
    }

    /** Runs the reload prompt's timer task now rather than after 15 minutes. */
    private void fireReloadTimer(UserSuburbFragment fragment) throws Exception {
        // Reads the fragment's private reloadTimer, then the Timer's private queue, and calls the
        // queue's getMin, which returns the task due first. getMin only looks at that task and
        // does not remove it, so the timer still holds it and it runs here on the test thread.
        java.util.Timer timer = (java.util.Timer) field(fragment, "reloadTimer");
        Object queue = field(timer, "queue");
        java.lang.reflect.Method getMin = queue.getClass().getDeclaredMethod("getMin");
        getMin.setAccessible(true);
        ((java.util.TimerTask) getMin.invoke(queue)).run();
        // Lets any work the task posted to the main looper run before the dialog is inspected.
        settle();
    }

    @Test
    public void theRefreshPromptReloadsBothListsAndComesBackAfterBack() throws Exception {
        MainActivity main = homeWithSuburb(1);
        // If several UserSuburbFragments were present, the last one found would be used. If none
        // were found, null would go to fireReloadTimer.
        UserSuburbFragment suburbFragment = null;
        for (android.support.v4.app.Fragment fragment : homePages(main).getFragments()) {
            if (fragment instanceof UserSuburbFragment) {
                suburbFragment = (UserSuburbFragment) fragment;
            }
        }
        fireReloadTimer(suburbFragment);
        android.app.Dialog prompt = latestDialog();
        assertTrue(prompt.isShowing());
        prompt.onBackPressed();
        settle();
        assertFalse(prompt.isShowing());

        // A second firing must show a new dialog, not reopen the one dismissed by back.
        fireReloadTimer(suburbFragment);
        assertTrue(latestDialog() != prompt && latestDialog().isShowing());
        // Each load builds a new list view.
        RestaurantsListFragment delivery = listFragment(main, R.id.delivery_restaurants_container);
        RestaurantsListFragment pickup = listFragment(main, R.id.pickup_restaurants_container);
        // The current list views are captured before the positive button. The wait that follows
        // passes only once both fragments have built new views, which proves both lists reloaded.
        waitFor(() -> delivery.getLoadedView() != null && pickup.getLoadedView() != null);
        android.view.View deliveryList = delivery.getLoadedView();
        android.view.View pickupList = pickup.getLoadedView();
        pressDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> delivery.getLoadedView() != deliveryList && pickup.getLoadedView() != pickupList);

        // A prompt still open when the screen closes goes with it.
        fireReloadTimer(suburbFragment);
        android.app.Dialog open = latestDialog();
        // Destroying the screen must take the open prompt with it.
        home.pause().stop().destroy();
        assertFalse(open.isShowing());
    }

    @Test
    public void searchByNameFiltersAndOpensTheRestaurant() throws Exception {
        // The search screen gets its suburb only through the SUBURB_ID extra.
        Intent intent = new Intent(app, RestaurantsSearchActivity.class).putExtra("au.com.dalvovel.android.SUBURB_ID", 1);
        RestaurantsSearchActivity search = start(RestaurantsSearchActivity.class, intent);
        settle();
        EditText field = (EditText) search.getSupportActionBar().getCustomView().findViewById(R.id.search_field);
        // Lower-case "pizz" must match "Luigi's Pizzeria" and leave out the kebab shop.
        field.setText("pizz");
        settle();
        List<String> shown = screen(search);
        assertTrue(shown.toString(), shown.contains("Luigi's Pizzeria"));
        assertFalse(shown.contains("Cash Kebabs"));
    }

    @Test
    public void aSearchRetriedWithoutAnAnswerNoLongerShowsTheServersEarlierError() throws Exception {
        // A suburb the phone still has and the server no longer knows.
        Intent intent = new Intent(app, RestaurantsSearchActivity.class).putExtra("au.com.dalvovel.android.SUBURB_ID", storeSuburb(998, "Gone").getId());
        // Suburb 998 exists only in the local store, so the server's first answer is an error.
        RestaurantsSearchActivity search = start(RestaurantsSearchActivity.class, intent);
        String serverError = "400 server error. Please contact support@company.example.";
        waitFor(() -> screen(search).contains(serverError));
        // The server URL is kept so the finally block can restore it for the tests that follow.
        String url = server.getUrl();
        // Nothing listens there, so the retry gets no answer at all.
        System.setProperty("dalvovel.api.url", "http://localhost:1/");
        // The retry reaches the unused port only if the API client reads this property when each
        // request is made. The finally block restores it even when the wait fails.
        try {
            search.findViewById(R.id.reload_button).performClick();
            // Passes only once the connection-failure message is on screen, where the server's
            // earlier error had been shown.
            waitFor(() -> screen(search).contains("Problem fetching restaurants. If issue persists, please contact support@company.example."));
        } finally {
            System.setProperty("dalvovel.api.url", url);
        }
    }

    @Test
    public void suburbListRefreshesFromTheServerOnBoot() throws Exception {
        // Checks registration through the package manager, which reads the manifest, rather than
        // by sending the boot broadcast.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0);
        boolean registered = false;
        for (ResolveInfo info : receivers) {
            // The receivers are OR-ed with no early exit, so any matching receiver sets the flag.
            registered |= info.activityInfo.name.equals(SuburbBroadcastReceiver.class.getName());
        }
        assertTrue(registered);

        // A suburb the server no longer has is replaced by the server's list.
        storeSuburb(998, "Gone");
        // The stored suburb exists before the refresh, so its absence afterwards comes from the
        // refresh.
        assertNotNull(SuburbManager.get(app).getSuburbById(998));

        // A one-element array lets the lambda set the flag. It is set true only when the
        // callback's error is null, so a failed refresh never ends the wait.
        final boolean[] done = new boolean[1];
        SuburbManager.get(app).refreshSuburbs(app, error -> done[0] = error == null);
        waitFor(() -> done[0]);
        // After the refresh, the locally stored 998 is gone and 26 from the server's list is
        // present.
        assertEquals(null, SuburbManager.get(app).getSuburbById(998));
        assertNotNull(SuburbManager.get(app).getSuburbById(26));

        // A list that names a suburb twice is refused whole, and the stored one stays.
        Suburb twice = new Suburb(new JSONObject("{\"id\":997,\"name\":\"Twice\",\"postcode\":\"9999\",\"stateId\":1}"));
        Object store = field(SuburbManager.get(app), "mDBManager");
        // The same suburb object is added twice with the flag true. The asserts that follow
        // require the stored list to stay unchanged, with 26 still present and 997 never added.
        store.getClass().getMethod("add", List.class, boolean.class).invoke(store, java.util.Arrays.asList(twice, twice), true);
        assertNotNull(SuburbManager.get(app).getSuburbById(26));
        assertEquals(null, SuburbManager.get(app).getSuburbById(997));
    }
}
