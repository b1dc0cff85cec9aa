package au.com.dalvovel.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.dalvovel.android.network.DalvoVelApiClient;
import au.com.dalvovel.android.util.LocationManager;
import au.com.dalvovel.android.util.SuburbManager;
import au.com.dalvovel.android.util.SunsetManager;
import au.com.dalvovel.android.util.UserManager;

import com.android.volley.RequestQueue;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric against the food API replacement, started once in this JVM and
 * reset to its seed before every test. The app's singletons are dropped after each test, since
 * every test gets a new application.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestCase {
    protected static final String SEEDED_EMAIL = "demo@dalvovel.example";
    protected static final String SEEDED_PASSWORD = "password1";

    /** The food API replacement that AppTestRunner started, outside the sandbox. */
    protected static final class Server {
        public String getUrl() {
            return System.getProperty("dalvovel.api.url");
        }

        public void reset() throws Exception {
            Object server = System.getProperties().get(AppTestRunner.SERVER_PROPERTY);
            server.getClass().getMethod("reset").invoke(server);
        }

        /** Held, it keeps the replacement from answering. */
        public Object lock() {
            return System.getProperties().get(AppTestRunner.SERVER_PROPERTY);
        }

        /** Leaves a field out of one of the replacement's restaurants, as a server may. */
        public void dropRestaurantField(int id, String name) throws Exception {
            Object restaurant = ((java.util.Map<?, ?>) field(System.getProperties().get(AppTestRunner.SERVER_PROPERTY), "restaurants")).get(id);
            restaurant.getClass().getMethod("remove", String.class).invoke(restaurant, name);
        }

        /** The replacement's public holidays, where a test puts a date in. */
        @SuppressWarnings("unchecked")
        public java.util.Set<String> publicHolidays() throws Exception {
            return (java.util.Set<String>) field(System.getProperties().get(AppTestRunner.SERVER_PROPERTY), "publicHolidays");
        }
    }

    protected static final Server server = new Server();

    protected DalvoVelApplication app;

    @Before
    public void setUpApp() throws Exception {
        server.reset();
        app = (DalvoVelApplication) RuntimeEnvironment.getApplication();
        // The experiments roll at random; tests start in their control groups.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("referral_menulog_experiment_group", "Control")
                .putString("awareness_notification", "Control")
                .putString("content_block_experiment_group", "Control")
                .putLong("content_block_experiment_roll_out_rate", 1)
                .putString("force_sign_in_experiment_group", "Control")
                .commit();
    }

    @After
    public void dropSingletons() throws Exception {
        Object client = staticField(DalvoVelApiClient.class, "sDalvoVelApiClient");
        if (client != null) {
            ((RequestQueue) field(client, "requestQueue")).stop();
        }
        setStatic(DalvoVelApiClient.class, "sDalvoVelApiClient", null);
        setStatic(UserManager.class, "sUserManager", null);
        setStatic(SuburbManager.class, "sSuburbManager", null);
        setStatic(LocationManager.class, "sharedManager", null);
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(FirebaseRemoteConfig.class, "instance", null);
        System.clearProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY);
        setSunsetPhase("A0");
    }

    /**
     * SunsetManager reads the phase once per process, into a static final field; tests set it as
     * a new start would.
     */
    protected static void setSunsetPhase(String phase) throws Exception {
        Class<?> unsafeType = Class.forName("sun.misc.Unsafe");
        Field unsafeField = unsafeType.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Field field = SunsetManager.class.getDeclaredField("sunsetAppPhase");
        Object base = unsafeType.getMethod("staticFieldBase", Field.class).invoke(unsafe, field);
        long offset = (Long) unsafeType.getMethod("staticFieldOffset", Field.class).invoke(unsafe, field);
        unsafeType.getMethod("putObject", Object.class, long.class, Object.class).invoke(unsafe, base, offset, phase);
    }

    private static Object staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object field(Object target, String name) throws Exception {
        Class<?> type = target.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    protected static void setField(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Runs the main looper until the condition holds: Volley answers on the main thread. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Lets pending requests finish and their answers arrive. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Where the home screen's pages and their lists live: in its UserHomeFragment. */
    protected static android.support.v4.app.FragmentManager homePages(Activity main) {
        android.support.v4.app.FragmentManager manager = ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager();
        manager.executePendingTransactions();
        android.support.v4.app.FragmentManager pages = manager.findFragmentByTag("UserHomeFragment").getChildFragmentManager();
        pages.executePendingTransactions();
        return pages;
    }

    /** Starts an activity the way the intent asks, through its whole start-up. */
    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** The next activity the app started, checked to be of the given type. */
    protected Intent nextStarted(Class<? extends Activity> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + " to start, got " + intent,
                intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }

    /** Every text shown under the view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    protected static List<String> screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The server's answer to a GET, read directly. */
    protected static org.json.JSONObject fetch(String path) throws Exception {
        java.io.InputStream in = new java.net.URL(server.getUrl() + path).openStream();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new org.json.JSONObject(new String(out.toByteArray(), "UTF-8"));
    }

    /** The signed-in user's order history, as the orders page loads it. */
    protected org.json.JSONArray fetchOrders() throws Exception {
        final org.json.JSONArray[] orders = new org.json.JSONArray[1];
        DalvoVelApiClient.get(app).getOrderHistory(app, response -> orders[0] = response.optJSONArray("data"), null);
        waitFor(() -> orders[0] != null);
        return orders[0];
    }

    /** An order's detail, as a reorder loads it. */
    protected org.json.JSONObject orderDetail(int orderId) throws Exception {
        final org.json.JSONObject[] detail = new org.json.JSONObject[1];
        DalvoVelApiClient.get(app).reorderDetail(app, orderId, response -> detail[0] = response.optJSONObject("data"), null);
        waitFor(() -> detail[0] != null);
        return detail[0];
    }

    /** A restaurant as the menu screen builds it, made the app's current restaurant. */
    protected au.com.dalvovel.android.model.Restaurant loadRestaurant(int id, au.com.dalvovel.android.model.RestaurantSummary.OrderType orderType) throws Exception {
        au.com.dalvovel.android.model.Restaurant restaurant = new au.com.dalvovel.android.model.Restaurant(
                fetch("api/restaurants/" + id + "/").getJSONObject("data"), orderType);
        app.getShoppingCart().clearCart();
        app.setRestaurantSummary(restaurant.getSummary());
        app.setRestaurant(restaurant);
        app.getShoppingCart().setOrderType(orderType);
        return restaurant;
    }

    /** The dialog shown last, of either AlertDialog kind. */
    protected static android.app.Dialog latestDialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog shown last. */
    protected static void pressDialogButton(int which) {
        android.app.Dialog dialog = latestDialog();
        android.widget.Button button = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Every text the dialog shown last shows. */
    protected static List<String> dialogTexts() {
        return texts(latestDialog().getWindow().getDecorView());
    }

    /** Signs the seeded user in through the app's sign-in screen. */
    protected void signIn() throws Exception {
        au.com.dalvovel.android.ui.activity.LoginActivity login = start(au.com.dalvovel.android.ui.activity.LoginActivity.class, null);
        ((TextView) login.findViewById(R.id.email_field)).setText(SEEDED_EMAIL);
        ((TextView) login.findViewById(R.id.password_field)).setText(SEEDED_PASSWORD);
        // Past phase A0 the sign-in screen has a sign-in link in place of the button.
        View button = login.findViewById(R.id.sign_in_button);
        (button != null ? button : login.findViewById(R.id.layoutSignIn)).performClick();
        waitFor(() -> UserManager.get(app).isUserLoggedIn());
    }
}
