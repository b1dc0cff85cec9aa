package au.com.dalvovel.android.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Time;

import au.com.dalvovel.android.service.ExpirableActivityService;

/**
 * An activity whose session expires: it stays bound to ExpirableActivityService while shown, and
 * when it comes back to the front after the expiry stored by the service has passed, it clears the
 * expiry and closes.
 */
public class ExpirableActivity extends AppCompatActivity {

    private boolean isBound;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Checked before binding, since a bind pushes the expiry forward.
        if (hasExpired()) {
            ExpirableActivityService.clearExpiryInfo(this);
            finish();
            return;
        }
        isBound = bindService(new Intent(this, ExpirableActivityService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        if (isBound) {
            unbindService(serviceConnection);
            isBound = false;
        }
        super.onStop();
    }

    private boolean hasExpired() {
        // "Now" is read as ExpirableActivityService writes the expiry.
        Time now = new Time();
        now.setToNow();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean(ExpirableActivityService.WAS_IN_BACKGROUND_KEY, false)
                && preferences.contains(ExpirableActivityService.EXPIRY_TIME_KEY)
                && now.toMillis(true) > preferences.getLong(ExpirableActivityService.EXPIRY_TIME_KEY, 0);
    }
}
