/*
 * Assigns the user to A/B experiment groups and opens an external app, its store listing or a
 * website. Each group getter reads a string from default shared preferences and, when the key is
 * absent, draws a group with Math.random(), stores it with apply() and returns it. That draw
 * therefore happens once per install, until the matching cancel method removes the key. Two
 * awareness flags sit beside the groups, and their setters post an AwarenessNotificationEvent on
 * the default EventBus after each write. The content block helpers pair a fact string with an icon
 * by index.
 */
package au.com.dalvovel.android.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import au.com.dalvovel.android.R;
import au.com.dalvovel.android.event.AwarenessNotificationEvent;
import au.com.dalvovel.android.model.RestaurantSummary;

import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public class MigrationExperimentsManager {

    // Keys to store experiment info in shared preferences
    private static final String REFERRAL_MENULOG_EXPERIMENT_GROUP_KEY
            = "referral_menulog_experiment_group";

    private static final String FORCE_SIGN_IN_EXPERIMENT_GROUP_KEY =
            "force_sign_in_experiment_group";

    /**
     * These stored key strings are what tie an install to its group: changing any value makes
     * contains() false for existing users, who are then drawn again. This one has no suffix while
     * the second notification key ends in _2, so the two stay separate entries.
     */
    private static final String AWARENESS_NOTIFICATION_1_EXPERIMENT_GROUP_KEY =
            "awareness_notification";

    private static final String AWARENESS_NOTIFICATION_2_EXPERIMENT_GROUP_KEY =
            "awareness_notification_2";

    private static final String CONTENT_BLOCK_EXPERIMENT_GROUP_KEY =
            "content_block_experiment_group";

    // Returns the experiment group for the user, or creates a new one.
    // The random selection is 50/50 between "Treatment" and "Control"
    public static String referralMenulogExperimentGroup(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPrefs.contains(REFERRAL_MENULOG_EXPERIMENT_GROUP_KEY)) {
            return sharedPrefs.getString(REFERRAL_MENULOG_EXPERIMENT_GROUP_KEY, null);
        } else {
            // 50 50
            String experimentGroup = (Math.random() > 0.5) ? "Treatment" : "Control";
            // Math.random() is in [0, 1), so values up to and including 0.5 give Control and the
            // rest give Treatment; for example 0.73 stores Treatment. apply() writes in the
            // background, but the in-memory preferences already hold the value, so an immediate
            // second call sees it.
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(REFERRAL_MENULOG_EXPERIMENT_GROUP_KEY, experimentGroup);
            editor.apply();
            return experimentGroup;
        }
    }

    /**
     * Passing null to putString removes the key, so the next referralMenulogExperimentGroup call
     * finds nothing and draws a fresh group.
     */
    public static void cancelReferralMenulogExperimentGroup(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(REFERRAL_MENULOG_EXPERIMENT_GROUP_KEY, null);
        editor.apply();
    }

    /**
     * Splits users three ways by where one draw falls: up to 0.333333 is Control, above that up to
     * 0.666666 is Treatment1, and above 0.666666 is Treatment2. For example 0.2 gives Control, 0.5
     * gives Treatment1 and 0.9 gives Treatment2. The result is stored once and reused like the
     * other groups.
     */
    public static String forceSignInExperimentGroup(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPrefs.contains(FORCE_SIGN_IN_EXPERIMENT_GROUP_KEY)) {
            return sharedPrefs.getString(FORCE_SIGN_IN_EXPERIMENT_GROUP_KEY, null);
        } else {
            double random = Math.random();
            String experimentGroup = "Control";
            if (random > 0.333333 && random <= 0.666666) {
                experimentGroup = "Treatment1";
            } else if (random > 0.666666) {
                experimentGroup = "Treatment2";
            }
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(FORCE_SIGN_IN_EXPERIMENT_GROUP_KEY, experimentGroup);
            editor.apply();
            return experimentGroup;
        }
    }

    public static void cancelForceSignInExperimentGroup(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(FORCE_SIGN_IN_EXPERIMENT_GROUP_KEY, null);
        editor.apply();
    }

    /**
     * Uses the same once-per-install 50/50 draw as the referral group, kept under the first
     * notification key and independent of the second notification's group.
     */
    public static String awarenessNotificationExperimentGroup(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPrefs.contains(AWARENESS_NOTIFICATION_1_EXPERIMENT_GROUP_KEY)) {
            return sharedPrefs.getString(AWARENESS_NOTIFICATION_1_EXPERIMENT_GROUP_KEY, null);
        } else {
            // 50 50
            String experimentGroup = (Math.random() > 0.5) ? "Treatment" : "Control";
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(AWARENESS_NOTIFICATION_1_EXPERIMENT_GROUP_KEY, experimentGroup);
            editor.apply();
            return experimentGroup;
        }
    }

    public static void cancelAwarenessNotificationExperimentGroup(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(AWARENESS_NOTIFICATION_1_EXPERIMENT_GROUP_KEY, null);
        editor.apply();
    }

    /**
     * Turning the flag off always writes false and posts the event. Turning it on writes only when
     * no flag is stored yet or the stored flag is already true. Once false has been saved, every
     * later true is ignored: stored false plus shouldPresent true leaves false in place and posts
     * nothing.
     */
    public static void setShouldPresentAwarenessNotification(boolean shouldPresent,
            Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean didShowLastTimeUserInteraction = true;
        if (shouldPresent && sharedPreferences.contains("should_present_awareness_notification")) {
            didShowLastTimeUserInteraction =
                    sharedPreferences.getBoolean("should_present_awareness_notification",
                            true);
        }
        if (!shouldPresent || didShowLastTimeUserInteraction) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("should_present_awareness_notification", shouldPresent);
            editor.apply();
            // The event is created without arguments; the current flag stays in preferences for
            // shouldPresentAwarenessNotification to read.
            EventBus.getDefault().post(new AwarenessNotificationEvent());
        }
    }

    /**
     * An install that never had the flag written gets false; the contains() check and the false
     * default give the same answer here.
     */
    public static boolean shouldPresentAwarenessNotification(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPrefs.contains("should_present_awareness_notification")) {
            return sharedPrefs.getBoolean("should_present_awareness_notification", false);
        } else {
            return false;
        }
    }

    public static String awarenessNotification2ExperimentGroup(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPrefs.contains(AWARENESS_NOTIFICATION_2_EXPERIMENT_GROUP_KEY)) {
            return sharedPrefs.getString(AWARENESS_NOTIFICATION_2_EXPERIMENT_GROUP_KEY, null);
        } else {
            // 50 50
            String experimentGroup = (Math.random() > 0.5) ? "Treatment" : "Control";
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(AWARENESS_NOTIFICATION_2_EXPERIMENT_GROUP_KEY, experimentGroup);
            editor.apply();
            return experimentGroup;
        }
    }

    public static void cancelAwarenessNotification2ExperimentGroup(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(AWARENESS_NOTIFICATION_2_EXPERIMENT_GROUP_KEY, null);
        editor.apply();
    }

    /**
     * Follows the same rules as setShouldPresentAwarenessNotification, applied to the _2 flag, and
     * posts the same event class as the first setter.
     */
    public static void setShouldPresentAwarenessNotification2(boolean shouldPresent,
            Context context) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        boolean didShowLastTimeUserInteraction = true;
        if (shouldPresent && sharedPreferences.contains(
                "should_present_awareness_notification_2")) {
            didShowLastTimeUserInteraction =
                    sharedPreferences.getBoolean("should_present_awareness_notification_2",
                            true);
        }
        if (!shouldPresent || didShowLastTimeUserInteraction) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("should_present_awareness_notification_2", shouldPresent);
            editor.apply();
            EventBus.getDefault().post(new AwarenessNotificationEvent());
        }
    }

    public static boolean shouldPresentAwarenessNotification2(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPrefs.contains("should_present_awareness_notification_2")) {
            return sharedPrefs.getBoolean("should_present_awareness_notification_2", false);
        } else {
            return false;
        }
    }

    /**
     * A stored group is reused only while the roll-out rate it was drawn under equals rollOutRate;
     * otherwise a new 50/50 group is drawn and saved together with the new rate. For example,
     * stored rate 20 and a call with 20 returns the saved group, while a call with 30 redraws and
     * stores 30.
     */
    public static String contentBlockExperimentGroup(Context context, long rollOutRate) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The rate key is checked with contains() so that its 0 default cannot match a rollOutRate
        // of 0 on a fresh install.
        if (sharedPrefs.contains(CONTENT_BLOCK_EXPERIMENT_GROUP_KEY) &&
                sharedPrefs.contains("content_block_experiment_roll_out_rate") &&
                sharedPrefs.getLong("content_block_experiment_roll_out_rate", 0) == rollOutRate) {
            return sharedPrefs.getString(CONTENT_BLOCK_EXPERIMENT_GROUP_KEY, "");
        } else {
            // 50 50
            String experimentGroup = (Math.random() > 0.5) ? "Treatment" : "Control";
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(CONTENT_BLOCK_EXPERIMENT_GROUP_KEY, experimentGroup);
            editor.putLong("content_block_experiment_roll_out_rate", rollOutRate);
            editor.apply();
            return experimentGroup;
        }
    }

    /**
     * This read-only variant never draws. It returns the empty string when no group was stored or
     * after the cancel method removed it.
     */
    public static String contentBlockExperimentGroup(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getString(CONTENT_BLOCK_EXPERIMENT_GROUP_KEY, "");
    }

    /**
     * Only the group key is removed and the stored rate stays, yet the next
     * contentBlockExperimentGroup(context, rate) still redraws because its first contains() fails.
     */
    public static void cancelContentBlockExperimentGroup(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(CONTENT_BLOCK_EXPERIMENT_GROUP_KEY, null);
        editor.apply();
    }

    /**
     * Matches Treatment case-insensitively; absent or cancelled groups read as empty and give
     * false.
     */
    public static boolean shouldPresentContentBlockExperiment(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String experimentGroup = sharedPrefs.getString(CONTENT_BLOCK_EXPERIMENT_GROUP_KEY, "");
        return experimentGroup.equalsIgnoreCase("Treatment");
    }

    /**
     * Builds both arrays so the shorter length becomes the bound, which keeps the index valid for
     * either array; with nine entries in each it ranges from 0 to 8.
     */
    public static int contentBlockRandomIndex() {
        Random rand = new Random();
        return rand.nextInt(Math.min(contentBlockStrings().length, contentBlockIconIds().length));
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is not installed, which maps to
     * false; an installed copy whose version code is below the minimum also gives false.
     */
    public static boolean isMenulogAppInstalled(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo
                    ("com.menulog.m", 0);
            int minimumMenulogVersion = 61500814;
            return packageInfo.versionCode >= minimumMenulogVersion;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // --- Open Menulog UI ---
    // ---------------------------------------------------------------------------------------------

    public static void launchMenulogApp(Context context) {
        Uri uri = Uri.parse("just-eat-au://home?utm_campaign=W22-On-App-if-ML-and-EN-installed" +
                "-refer-to-ML&utm_medium=EN-to-ML-app-transition&utm_source=DalvoVel-Android-app" +
                "&utm_content=Treatment");
        // resolveActivity returns null when no installed activity handles the deep-link scheme,
        // and the store route is then used instead of letting startActivity throw.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            launchMenulogPlayStore(context);
        }
    }

    /**
     * The fallback URL is built from the package name in string resources. Unlike the first
     * attempt, its startActivity is not wrapped, so a failure there reaches the caller.
     */
    public static void launchMenulogPlayStore(Context context) {
        String menulogPackageName = context.getString(R.string.menulog_package_name);
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://app" +
                            ".adjust.com/ADJUST_TRACKER_TOKEN?utm_medium=DalvoVel_Popup")));
        } catch (Exception e) {
            // If the tracking link can't be opened, open the Play Store page instead
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse
                    ("https://play.google.com/store/apps/details?id=" + menulogPackageName)));
        }
    }

    /**
     * Starts the view intent without checking for a handler first, so an ActivityNotFoundException
     * from startActivity propagates to the caller.
     */
    public static void launchMenulogWebsite(Context context) {
        Uri uri = Uri.parse("https://food-ordering" +
                ".example?utm_campaign=EX4-Force-login-on" +
                "-apps&utm_medium=EN-to-ML-app-transition" +
                "&utm_source=DalvoVel-Android-app&utm_content=Treatment2");
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Opens the Menulog page of a restaurant in the default browser. If the browser can't handle
     * the link, any app able to view it is used instead.
     *
     * @param context context used to resolve and start the activity
     *
     * @param r an instance of {@link RestaurantSummary}
     * @return false if no browser could be resolved
     */
    public static boolean launchMenulogOnlyRestaurant(Context context,
                                                      final RestaurantSummary r)
    {
        // The tracking query starts with '?', so the restaurant URL is expected to carry no query
        // of its own; for id 42 the final URL ends in utm_content=42.
        String id = String.valueOf(r.getId());
        String menulogUrl = r.getMenulogUrl();
        String url = menulogUrl + "?utm_source=DalvoVel-Android-app&utm_campaign=Blend&utm_medium" +
                "=SERP&utm_content=" + id;
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets this start from a non-Activity context such as the application context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent testIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        PackageManager pm = context.getPackageManager();
        ResolveInfo resolveInfo = pm.resolveActivity(testIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        if (resolveInfo != null) {
            String packageName = resolveInfo.activityInfo.packageName;
            if (packageName != null) {
                // Pinning the package makes that browser open the link rather than another app
                // that claims the same URL.
                i.setPackage(packageName);
            }
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException ex) {
                // If the pinned package cannot handle this URL, clearing it lets the system pick
                // any viewer; this second startActivity is outside the try, so its failure reaches
                // the caller.
                i.setPackage(null);
                context.startActivity(i);
            }
            // True means a start was attempted after a browser resolved, not that the page loaded.
            return true;
        }
        return false;
    }

    /**
     * This array is paired by index with contentBlockIconIds(), so entries must be added,
     * removed or reordered in both together. A new array is built on each call.
     */
    public static String[] contentBlockStrings() {
        return new String[]{
                "DalvoVel has been part of Menulog Group since 2015",
                "300 orders/minute processed in peak time",
                "Australian's favourite dish is Pad Thai",
                "$8,582 was the largest order; that's a-lot-a pizza!",
                "Menulog covers more than 5,300 suburbs",
                "The most popular cuisine is Italian / Pizza",
                "In 2017, more than 15 million Menulog meals were delivered",
                "Menulog sold 3,750,000 pizzas in 2017",
                "Most common Menulog restaurant owner's name is Sam"};
    }

    /**
     * Returns nine icons, one for each entry of contentBlockStrings, so a single index from
     * contentBlockRandomIndex selects the string and icon at the same position.
     */
    public static int[] contentBlockIconIds() {
        return new int[]{
                R.drawable.food_fact_burgers,
                R.drawable.food_fact_300_orders_per_minute,
                R.drawable.food_fact_favourite_dish,
                R.drawable.food_fact_largest_bill,
                R.drawable.food_fact_suburb,
                R.drawable.food_fact_popular_cuisine,
                R.drawable.food_fact_delivery,
                R.drawable.food_fact_pizza,
                R.drawable.food_fact_sam
        };
    }

    /**
     * These are fixed positions handed to callers: 3 for the content block and 4 for the second
     * awareness notification.
     */
    public static int indexForContentBlockCell() {
        return 3;
    }

    public static int indexForAwarenessNotification2Cell() {
        return 4;
    }
}
