/*
 * Drives the app's first screens under the custom runner. The launcher must finish and hand over
 * to MainActivity. A suburb returned by the picker must then fill the home list from the API
 * replacement. Both tests build activities and read their screens through helpers inherited from
 * AppTestCase.
 */
package au.com.dalvovel.android;

import android.content.Intent;
import android.widget.ListView;

import au.com.dalvovel.android.ui.activity.LauncherActivity;
import au.com.dalvovel.android.ui.activity.MainActivity;
import au.com.dalvovel.android.ui.activity.SuburbSearchActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTestCase {

    @Test
    public void launcherOpensTheHomeScreenOnMySuburb() throws Exception {
        LauncherActivity launcher = start(LauncherActivity.class, null);
        assertTrue(launcher.isFinishing());
        // The intent the launcher started is taken and used to build MainActivity, so the home
        // screen receives exactly what the launcher passed.
        MainActivity main = start(MainActivity.class, nextStarted(MainActivity.class));
        settle();
        assertTrue(screen(main).contains(app.getString(R.string.suburb_search_prompt)));
    }

    @Test
    public void choosingASuburbListsItsDeliveryRestaurantsFromTheServer() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        settle();
        main.findViewById(R.id.search_text_view).performClick();
        // Clicking the search field must start the picker for a result. That same intent is handed
        // back to receiveResult so the result answers that request.
        Intent search = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SuburbSearchActivity.class.getName(), search.getComponent().getClassName());

        // The picker answers with Melbourne (id 1).
        Intent result = new Intent().putExtra("au.com.dalvovel.android.SUBURB_ID", 1);
        shadowOf(main).receiveResult(search, android.app.Activity.RESULT_OK, result);
        // The list fills only after the server answers, so the test polls instead of asserting
        // straight away.
        waitFor(() -> screen(main).contains("Luigi's Pizzeria"));
        // Delivery to Melbourne: Luigi's and Cash Kebabs; not Bondi Burgers.
        assertTrue(screen(main).contains("Cash Kebabs"));
        assertTrue(!screen(main).contains("Bondi Burgers"));
    }
}
