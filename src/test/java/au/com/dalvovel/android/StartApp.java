package au.com.dalvovel.android;

import au.com.dalvovel.android.ui.activity.LauncherActivity;
import au.com.dalvovel.android.ui.activity.MainActivity;

import org.junit.Test;

/**
 * The app's start in its host: launches the launcher against the food API replacement, follows it
 * to the screen it opens and prints what that screen shows. Run: mvn test -Dtest=StartApp
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        start(LauncherActivity.class, null);
        MainActivity main = start(MainActivity.class, nextStarted(MainActivity.class));
        settle();
        System.out.println("Food API replacement: " + server.getUrl());
        System.out.println("On screen: " + screen(main));
    }
}
