/*
 * Bound service that records binding state in the default shared preferences. A bind clears the
 * background flag and stores an expiry time thirty minutes ahead, and an unbind sets that flag.
 * The static clearExpiryInfo removes both keys without a running service. The binder only hands
 * back the service instance.
 */
package au.com.dalvovel.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.Time;

public class ExpirableActivityService extends Service {
    public static final String WAS_IN_BACKGROUND_KEY = "au.com.dalvovel.android.WAS_IN_BACKGROUND";
    public static final String EXPIRY_TIME_KEY = "au.com.dalvovel.android.EXPIRY_TIME";
    private final IBinder mBinder = new LocalBinder();
    /**
     * Created in onCreate, which the service lifecycle runs before onBind or onUnbind, so both can
     * use it.
     */
    private SharedPreferences.Editor editor;

    @Override
    public IBinder onBind(Intent intent) {
        // Each commit writes synchronously before returning, so the cleared flag is stored before
        // the new expiry.
        editor.remove(WAS_IN_BACKGROUND_KEY).commit();
        Time now = new Time();
        now.setToNow();
        // toMillis(true) ignores the daylight-saving field; a bind at 1,000,000 ms stores
        // 2,800,000.
        long current = now.toMillis(true);
        // expires 30 minutes from now
        editor.putLong(EXPIRY_TIME_KEY, current + 1800000L).commit();
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        editor.putBoolean(WAS_IN_BACKGROUND_KEY, true).commit();
        // Returning false asks the system not to call onRebind when clients bind again.
        return false;
    }


    /**
     * Static, so callers can reset both keys from any context; a single commit applies both
     * removals together.
     */
    public static void clearExpiryInfo(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(WAS_IN_BACKGROUND_KEY);
        editor.remove(EXPIRY_TIME_KEY);
        editor.commit();
    }

    public class LocalBinder extends Binder {
        public ExpirableActivityService getService() {
            return ExpirableActivityService.this;
        }
    }
}
