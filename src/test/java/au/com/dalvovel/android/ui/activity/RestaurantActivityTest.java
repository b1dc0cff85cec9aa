/*
 * Drives RestaurantActivity under Robolectric against the test server's restaurant data and checks
 * what the menu screen shows and does. Most tests begin with open, which fetches the restaurant
 * summary, resets the app's shared cart and restaurant, builds the launch intent and waits until
 * the RestaurantFragment has loaded its list. The tests then tap entries, find dialogs by their
 * fragment tag, press dialog buttons and read the totals of the cart held on the app object. The
 * controller, activity, fragment and menu fields are set by open and read by every helper, so open
 * has to run before any of them. Tree walks find views by type, or find the nearest parent that
 * holds a click listener, and the main looper is idled so that posted work has run before each
 * assertion.
 */
package au.com.dalvovel.android.ui.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.dalvovel.android.AppTestCase;
import au.com.dalvovel.android.R;
import au.com.dalvovel.android.model.Cellable;
import au.com.dalvovel.android.model.MenuItemPortioned;
import au.com.dalvovel.android.model.RestaurantSummary;
import au.com.dalvovel.android.model.ShoppingCart;
import au.com.dalvovel.android.service.ExpirableActivityService;
import au.com.dalvovel.android.ui.DialogFragment.ImageDialogFragment;
import au.com.dalvovel.android.ui.fragment.RestaurantFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RestaurantActivityTest extends AppTestCase {

    /**
     * Holds the activity's lifecycle so that tests can pause, stop, restart and destroy it after
     * setup.
     */
    private ActivityController<RestaurantActivity> controller;
    private RestaurantActivity activity;
    private RestaurantFragment fragment;
    /**
     * The fragment's loaded view, cast to the sticky-headers list. tapEntry, headerPart and the
     * tests read rows through its adapter, and headerPart takes position 0 as the header row.
     */
    private StickyListHeadersListView menu;

    /** Opens a restaurant the way the lists do, and waits for its menu. */
    private void open(int restaurantId, RestaurantSummary.OrderType orderType) throws Exception {
        // setup() takes the activity through create, start and resume. The fragment is then looked
        // up by the tag it was added under.
        controller = Robolectric.buildActivity(RestaurantActivity.class, intent(restaurantId, orderType)).setup();
        activity = controller.get();
        fragment = (RestaurantFragment) activity.getSupportFragmentManager().findFragmentByTag("RestaurantFragment");
        // The menu arrives asynchronously from the server and the loaded view stays null until
        // then. If menu were read any earlier it would be null, and every helper that reads it
        // would fail.
        waitFor(() -> fragment.getLoadedView() != null);
        settle();
        menu = (StickyListHeadersListView) fragment.getLoadedView();
    }

    /** Sets the cart and the restaurant up as the lists do, and builds their intent. */
    private Intent intent(int restaurantId, RestaurantSummary.OrderType orderType) throws Exception {
        // Reads the same summary JSON the app receives, under data.summary. Clearing the cart and
        // the restaurant first keeps items from an earlier open out of the totals that the tests
        // assert.
        JSONObject summary = fetch("api/restaurants/" + restaurantId + "/").getJSONObject("data").getJSONObject("summary");
        app.getShoppingCart().clearCart();
        app.setRestaurant(null);
        app.setRestaurantSummary(new RestaurantSummary(summary));
        // The order type is passed as its ordinal, so the activity has to map it back by the
        // enum's declaration order. IS_REORDER is false here, and the checkout intent is later
        // expected to carry isReorder false.
        return new Intent(app, RestaurantActivity.class)
                .putExtra("au.com.dalvovel.android.RESTAURANT_ID", restaurantId)
                .putExtra("au.com.dalvovel.android.ORDER_TYPE", orderType.ordinal())
                .putExtra("au.com.dalvovel.android.IS_REORDER", false);
    }

    /** Taps the first menu entry with the name, as a finger on the list would. */
    private void tapEntry(String name) {
        // Only Cellable rows are compared, so header rows are skipped. On duplicate names the
        // first match wins. If nothing matches, the AssertionError names the missing entry.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            Object item = menu.getAdapter().getItem(i);
            if (item instanceof Cellable && name.equals(((Cellable) item).displayName())) {
                // The wrapped ListView is clicked with no view, and the adapter index serves as
                // both position and id. settle0 then runs the click's posted work, such as a
                // dialog or a cart update.
                menu.getWrappedList().performItemClick(null, i, i);
                settle0();
                return;
            }
        }
        throw new AssertionError(name + " is not on the menu");
    }

    private static void settle0() {
        // Runs only the tasks that are queued on the main looper now, which is enough for the
        // effects of a click.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    private Dialog dialogOf(String tag) {
        // A DialogFragment's show commits its transaction later, so without this step
        // findFragmentByTag would still return null straight after a tap.
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " is not shown", shown);
        return ((DialogFragment) shown).getDialog();
    }

    /**
     * Matches are gathered depth-first, the root before its children and the children in order,
     * and index counts within that order. An index past the last match throws
     * IndexOutOfBoundsException.
     */
    private static <T extends View> T find(View root, Class<T> type, int index) {
        List<T> found = new ArrayList<>();
        collectViews(root, type, found);
        return found.get(index);
    }

    private static <T extends View> void collectViews(View view, Class<T> type, List<T> found) {
        // The root view itself is included when it is of the type.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectViews(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private ShoppingCart cart() {
        return app.getShoppingCart();
    }

    @Test
    public void theMenuShowsTheRestaurantItsSectionsAndAsksBeforeLeavingAFullCart() throws Exception {
        open(1, RestaurantSummary.OrderType.DELIVERY);
        List<String> shown = screen(activity);
        assertTrue(shown.toString(), shown.contains("Luigi's Pizzeria"));
        assertTrue(shown.toString().contains("11 Main Street"));
        List<String> sections = java.util.Arrays.asList(sectionNames());
        assertTrue(sections.toString(), sections.containsAll(java.util.Arrays.asList("Specials", "Popular", "Pizzas", "Sides")));

        // The skip-to item must open the list dialog of sections.
        shadowOf(activity).clickMenuItem(R.id.menu_item_skip_to);
        assertNotNull(dialogOf("au.com.dalvovel.android.ui.DialogFragment.ListDialogFragment"));

        // The thumbnail opens the full image.
        int garlic = -1;
        // This loop keeps the last row named Garlic Bread, where tapEntry takes the first.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            Object item = menu.getAdapter().getItem(i);
            if (item instanceof Cellable && "Garlic Bread".equals(((Cellable) item).displayName())) {
                garlic = i;
            }
        }
        // Builds a fresh cell from the adapter, so the click listener on the thumbnail is the one
        // the adapter attaches.
        View cell = menu.getAdapter().getView(garlic, null, menu.getWrappedList());
        cell.findViewById(R.id.menu_item_thumb).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        ImageDialogFragment image = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ImageDialogFragment) {
                image = (ImageDialogFragment) f;
            }
        }
        // The full image must be served from the test server's images/menu/ path.
        assertTrue(image.getImageUrl().startsWith(server.getUrl() + "images/menu/"));

        tapEntry("Garlic Bread");
        assertEquals(1, cart().getTotalQuantityOfAllItems());
        // With one item in the cart, back does not finish the activity. It shows a confirm dialog,
        // and pressing the positive button there finishes the activity and empties the cart.
        activity.onBackPressed();
        settle0();
        assertTrue(!activity.isFinishing());
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(0, cart().getTotalQuantityOfAllItems());
    }

    private String[] sectionNames() throws Exception {
        // The adapter sits in a private field. getMethod only finds public methods, and
        // setAccessible lets invoke reach that method even when the adapter's class is not public.
        Object adapter = field(fragment, "mMenuAdapter");
        java.lang.reflect.Method method = adapter.getClass().getMethod("getSectionNames");
        method.setAccessible(true);
        return (String[]) method.invoke(adapter);
    }

    /** The header row's part that holds the view with this id, as it is tapped. */
    private View headerPart(int childId) {
        // The tap target is a container rather than the view with the id. The loop climbs from
        // that view to the nearest view that has a click listener, or returns the view itself if
        // it already has one.
        View header = menu.getAdapter().getView(0, null, menu.getWrappedList());
        View child = header.findViewById(childId);
        while (!child.hasOnClickListeners()) {
            child = (View) child.getParent();
        }
        return child;
    }

    @Test
    public void informationReviewsDealsAndTheAllergyNotice() throws Exception {
        // Registers an activity that answers ACTION_VIEW geo: intents, so that the map intent from
        // the info dialog resolves under Robolectric's package manager.
        ComponentName mapApp = new ComponentName("com.example.maps", "com.example.maps.MapActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mapApp);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mapApp, geo);
        open(1, RestaurantSummary.OrderType.DELIVERY);
        headerPart(R.id.address_text_view).performClick();
        List<String> info = texts(dialogOf("au.com.dalvovel.android.ui.DialogFragment.RestaurantSummaryDialogFragment").getWindow().getDecorView());
        assertTrue(info.toString(), info.toString().contains("11 Main Street"));
        assertTrue(info.toString().contains("Monday"));
        assertTrue(info.toString().contains("Sunday"));
        // The map app searches the whole address, the shop's "#" included.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // In a geo: URI, 0,0 with a q= parameter asks the map app to search for the text rather
        // than to go to coordinates.
        assertTrue(shadowOf(app).getNextStartedActivity().getData().getSchemeSpecificPart().startsWith("0,0?q=Shop #2, 11 Main Street"));

        headerPart(R.id.restaurant_reviews_title).performClick();
        Dialog reviews = dialogOf("au.com.dalvovel.android.ui.DialogFragment.RestaurantReviewsDialogFragment");
        ListView list = find(reviews.getWindow().getDecorView(), ListView.class, 0);
        // The menu brings the first page; scrolling to the end fetches the rest.
        assertEquals(10 + 1, list.getAdapter().getCount());
        // The reviews dialog fragment is itself the list's scroll listener. With first visible 5,
        // visible count 6 and total 11, the last visible row is 5 + 6 = 11, the end of the list,
        // which makes the next page load. The count then grows from 11 to 13.
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) activity.getSupportFragmentManager()
                .findFragmentByTag("au.com.dalvovel.android.ui.DialogFragment.RestaurantReviewsDialogFragment");
        scroll.onScroll(list, 5, 6, list.getAdapter().getCount());
        waitFor(() -> list.getAdapter().getCount() == 12 + 1);

        headerPart(R.id.restaurant_promotions_text_view).performClick();
        ListView deals = find(dialogOf("au.com.dalvovel.android.ui.DialogFragment.PromotionsListDialogFragment").getWindow().getDecorView(), ListView.class, 0);
        // The restaurant has exactly two promotions, and the first of them reads First order.
        assertEquals(2, deals.getAdapter().getCount());
        assertTrue(texts(deals.getAdapter().getView(0, null, deals)).contains("First order"));

        View header = menu.getAdapter().getView(0, null, menu.getWrappedList());
        View allergy = null;
        // Finds the heading by its string resource. If the text appears more than once, the last
        // match is kept.
        for (TextView text : allTexts(header)) {
            if (text.getText().toString().equals(app.getString(R.string.ALLERGY_WARNING_HEADING))) {
                allergy = text;
            }
        }
        while (!allergy.hasOnClickListeners()) {
            allergy = (View) allergy.getParent();
        }
        allergy.performClick();
        android.app.AlertDialog notice = (android.app.AlertDialog) latestDialog();
        // The neutral button of the notice carries the restaurant's phone call action.
        assertEquals("Call 03 9000 0001", notice.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }

    private static List<TextView> allTexts(View root) {
        List<TextView> found = new ArrayList<>();
        collectViews(root, TextView.class, found);
        return found;
    }

    private TextView cartCount() {
        // The cart item uses a custom action view, and its count text is found inside that view.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        View actionView = MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.menu_item_cart));
        return (TextView) actionView.findViewById(R.id.count);
    }

    @Test
    public void everyKindOfItemGoesIntoTheCartAtThePriceShown() throws Exception {
        open(1, RestaurantSummary.OrderType.DELIVERY);

        // A plain item goes straight in.
        tapEntry("Garlic Bread");
        // Garlic Bread adds 6.00, so the total is 6.0.
        assertEquals(6.0, cart().getTotalPriceOfAllItems(), 0.001);

        // A multi-size item: pick the large size.
        tapEntry("Margherita");
        android.app.AlertDialog sizes = (android.app.AlertDialog) dialogOf("au.com.dalvovel.android.ui.DialogFragment.MenuItemDialogFragment");
        ListView sizeList = find(sizes.getWindow().getDecorView(), ListView.class, 0);
        // Position 2 selects the third size, at 19.00, so the total becomes 25.0.
        sizeList.performItemClick(null, 2, 2);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(6.0 + 19.0, cart().getTotalPriceOfAllItems(), 0.001);

        // Options, pluses and minuses: the price shown follows every choice.
        tapEntry("Calzone");
        Dialog custom = dialogOf("au.com.dalvovel.android.ui.DialogFragment.MenuItemPriceDialogFragment");
        List<TextView> texts = allTexts(custom.getWindow().getDecorView());
        TextView price = null;
        for (TextView text : texts) {
            price = text.getId() == R.id.price_text_view ? text : price;
        }
        Spinner base = find(custom.findViewById(R.id.options_container), Spinner.class, 0);
        // Base option 2 makes the shown price 15.50, and tapping the row of the first plus adds
        // 2.00 to reach 17.50. The total becomes 42.5.
        base.setSelection(2);
        settle();
        assertTrue(price.getText().toString().startsWith("$15.50"));
        ((View) custom.findViewById(R.id.pluses_container).findViewById(R.id.name_text_view).getParent()).performClick();
        assertTrue(price.getText().toString().startsWith("$17.50"));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(6.0 + 19.0 + 17.5, cart().getTotalPriceOfAllItems(), 0.001);

        // Half and half: Margherita and Pepperoni halves, summed.
        int halvesEntry = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            Object entry = menu.getAdapter().getItem(i);
            if (entry instanceof MenuItemPortioned && ((MenuItemPortioned) entry).displayName().contains("Pizzas")) {
                // Keeps the first portioned entry whose name contains Pizzas.
                halvesEntry = halvesEntry < 0 ? i : halvesEntry;
            }
        }
        menu.getWrappedList().performItemClick(null, halvesEntry, halvesEntry);
        settle();
        Dialog halves = dialogOf("au.com.dalvovel.android.ui.DialogFragment.MenuItemPortionedDialogFragment");
        Spinner second = find(halves.findViewById(R.id.selects_container), Spinner.class, 1);
        // Choosing the second option in the second half's select makes the halves 9.00 and 11.00,
        // written as 9.0 + 11.0. The total becomes 62.5.
        second.setSelection(1);
        settle();
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(6.0 + 19.0 + 17.5 + 9.0 + 11.0, cart().getTotalPriceOfAllItems(), 0.001);

        // The Pepperoni half has pluses, so the halves can be customised.
        menu.getWrappedList().performItemClick(null, halvesEntry, halvesEntry);
        settle();
        halves = dialogOf("au.com.dalvovel.android.ui.DialogFragment.MenuItemPortionedDialogFragment");
        find(halves.findViewById(R.id.selects_container), Spinner.class, 1).setSelection(1);
        settle();
        // Here the negative button opens the options of the halves instead of adding them to the
        // cart. Extra pepperoni raises the price to 21.50, and the total becomes 84.0.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        Dialog options = dialogOf("au.com.dalvovel.android.ui.DialogFragment.MenuItemPortionedOptionsDialogFragment");
        for (TextView text : allTexts(options.getWindow().getDecorView())) {
            if (text.getText().toString().equals("Extra pepperoni")) {
                ((View) text.getParent()).performClick();
            }
        }
        assertTrue(texts(options.getWindow().getDecorView()).contains("$21.50"));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(6.0 + 19.0 + 17.5 + 9.0 + 11.0 + 21.5, cart().getTotalPriceOfAllItems(), 0.001);

        // A special with a select whose choice carries a surcharge.
        tapEntry("Pizza Meal Deal");
        Dialog special = dialogOf("au.com.dalvovel.android.ui.DialogFragment.SpecialDialogFragment");
        Spinner pizza = find(special.findViewById(R.id.selects_container), Spinner.class, 0);
        // Choice 1 of the first select carries a surcharge that makes the special 19.50. In the
        // sum below, the two halves appear together as 20.0, and the total becomes 103.5.
        pizza.setSelection(1);
        settle();
        assertTrue(((TextView) special.findViewById(R.id.price_text_view)).getText().toString().startsWith("$19.50"));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(6.0 + 19.0 + 17.5 + 20.0 + 21.5 + 19.5, cart().getTotalPriceOfAllItems(), 0.001);

        // The badge counts the items, and the cart button opens the checkout.
        activity.invalidateOptionsMenu();
        settle();
        assertEquals("6", cartCount().getText().toString());
        ((View) cartCount().getParent().getParent()).findViewById(R.id.button).performClick();
        Intent checkout = nextStarted(ShoppingCartActivity.class);
        // The default is true, so a missing extra would fail this assertion as well.
        assertTrue(!checkout.getBooleanExtra("isReorder", true));
    }

    @Test
    public void aSpecialsCustomisedItemShowsThePriceOfItsOptions() throws Exception {
        open(1, RestaurantSummary.OrderType.DELIVERY);
        tapEntry("Pizza Meal Deal");
        Dialog special = dialogOf("au.com.dalvovel.android.ui.DialogFragment.SpecialDialogFragment");
        // Selects the fourth choice of the first select, then opens the special's options with the
        // negative button.
        find(special.findViewById(R.id.selects_container), Spinner.class, 0).setSelection(3);
        settle();
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        Dialog options = dialogOf("au.com.dalvovel.android.ui.DialogFragment.SpecialOptionsDialogFragment");
        // The Calzone's spiciness comes first, then its base.
        find(options.findViewById(R.id.special_selects_container), Spinner.class, 1).setSelection(2);
        settle();
        // 18 for the deal, 2 for the Calzone, 3 for its base.
        assertTrue(texts(options.getWindow().getDecorView()).contains("$23.00*"));
    }

    @Test
    public void aClosedRestaurantRefusesItems() throws Exception {
        // Restaurant 3 is unavailable. Each of the two tapped entries leaves the cart empty and
        // shows the unavailable toast.
        open(3, RestaurantSummary.OrderType.DELIVERY);
        tapEntry("Lunch Box");
        assertEquals(0, cart().getTotalQuantityOfAllItems());
        assertEquals(app.getString(R.string.restaurant_unavailable_warning), ShadowToast.getTextOfLatestToast());
        tapEntry("Pad Thai");
        assertEquals(0, cart().getTotalQuantityOfAllItems());
        assertEquals(app.getString(R.string.restaurant_unavailable_warning), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRestaurantWithoutCategoriesListsJustItsHeader() throws Exception {
        // With all three category arrays removed from restaurant 4, the adapter holds only the
        // header row, whose header id is 0. Building that header view must not throw.
        for (String categories : new String[]{"menuCategories", "specialCategories", "popularItemCategories"}) {
            server.dropRestaurantField(4, categories);
        }
        open(4, RestaurantSummary.OrderType.DELIVERY);
        assertEquals(1, menu.getAdapter().getCount());
        assertEquals(0, menu.getAdapter().getHeaderId(0));
        menu.getAdapter().getHeaderView(0, null, menu.getWrappedList());
    }

    @Test
    public void aMenuThatArrivesAfterLeavingIsDroppedAndTheScreenLetsGo() throws Exception {
        Intent intent = intent(1, RestaurantSummary.OrderType.DELIVERY);
        // The activity is built and destroyed while the server's lock is held. After the lock is
        // released, settle runs whatever was posted, and the fragment must then hold neither data
        // nor an error. The activity must also no longer be registered on the default EventBus.
        synchronized (server.lock()) {
            controller = Robolectric.buildActivity(RestaurantActivity.class, intent).setup();
            activity = controller.get();
            fragment = (RestaurantFragment) activity.getSupportFragmentManager().findFragmentByTag("RestaurantFragment");
            controller.pause().stop().destroy();
        }
        settle();
        assertEquals(null, fragment.mData);
        assertEquals(null, fragment.mError);
        assertTrue(!EventBus.getDefault().isRegistered(activity));
    }

    @Test
    public void theMenuStaysOpenForHalfAnHourInTheBackgroundThenCloses() throws Exception {
        // The activity binds its service connection when started and drops it when stopped, which
        // the two checks of bound connections confirm.
        open(1, RestaurantSummary.OrderType.DELIVERY);
        tapEntry("Garlic Bread");
        // The host creates no bound service: the system's part is played for each bind and unbind.
        ServiceController<ExpirableActivityService> service = Robolectric.buildService(ExpirableActivityService.class).create();
        Object connection = field(activity, "serviceConnection");
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(connection));
        service.bind();
        controller.pause().stop();
        assertTrue(!shadowOf(app).getBoundServiceConnections().contains(connection));
        service.unbind();
        // Five minutes in the background leaves the menu open. Thirty-one minutes in the
        // background finishes the activity on restart and removes the stored expiry time.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        controller.restart().start();
        assertTrue(!activity.isFinishing());
        service.bind();
        controller.resume().pause().stop();
        service.unbind();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        controller.restart().start();
        assertTrue(activity.isFinishing());
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(app).contains(ExpirableActivityService.EXPIRY_TIME_KEY));
    }
}
