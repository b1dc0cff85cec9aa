package au.com.dalvovel.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import au.com.dalvovel.android.ui.activity.LauncherActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, as a fresh install starts: AppTestRunner starts the food API
 * replacement and points the app at it, the launcher runs, each activity that it starts is built in
 * turn, and the screen on top is printed once it has settled. Run: mvn test -Dtest=StartApp
 */
@RunWith(AppTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(next);
        }
        Activity shown = null;
        for (Intent intent : started) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(type, intent).setup().get();
        }
        AppTestCase.settle();
        System.out.println("Food API replacement: " + System.getProperty("dalvovel.api.url"));
        System.out.println(shown.getClass().getSimpleName() + " shows: " + AppTestCase.screen(shown));
    }
}
