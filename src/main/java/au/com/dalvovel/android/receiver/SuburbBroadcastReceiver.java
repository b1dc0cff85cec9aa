/*
 * On each broadcast, starts a new Timer that waits a random delay of under five minutes and then
 * asks SuburbManager to refresh suburbs with the context the broadcast delivered.
 */
package au.com.dalvovel.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import au.com.dalvovel.android.util.SuburbManager;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class SuburbBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        // The remainder keeps the delay below 300000 ms, so the refresh begins at a random point
        // within the next five minutes.
        long wait = Math.abs(new Random().nextLong()) % 300000;//up to 5 minutes

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                SuburbManager.get(context).refreshSuburbs(context, null);
                // The one task has run, so the timer's thread ends.
                timer.cancel();
            }
        }, wait);
    }
}
