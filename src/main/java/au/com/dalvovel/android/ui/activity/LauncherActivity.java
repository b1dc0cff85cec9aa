package au.com.dalvovel.android.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import au.com.dalvovel.android.util.SunsetManager;

/**
 * The launcher: it hands over to the screen of the current sunset phase and closes.
 */
public class LauncherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SunsetManager.INSTANCE.launchRelevantActivity(this);
    }
}
