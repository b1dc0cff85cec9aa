/*
 * Keeps a local SQLite table of suburbs and a short list of the user's recently chosen suburbs. A
 * single instance, built from the application context, seeds the table from the bundled
 * suburbs.json asset when it is empty. It also restores the recent list from a JSON string in
 * default shared preferences. Lookups go through the inner SuburbsDBManager, and refreshSuburbs
 * replaces the table with the API's data in one transaction. Selection calls keep the recent list
 * newest-first, capped at five, and write it back to preferences.
 */
package au.com.dalvovel.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import au.com.dalvovel.android.model.Suburb;
import au.com.dalvovel.android.network.DalvoVelApiClient;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuburbManager {

    /**
     * Holds the recent list as a JSON array of Suburb.toJSONObject() entries, newest first.
     */
    public static final String RECENT_SUBURBS_KEY = "au.com.dalvovel.android.RECENT_SUBURBS";

    private SuburbsDBManager mDBManager;

    private Context context;

    private static SuburbManager sSuburbManager;

    /**
     * Newest first, and at most five entries after notifySuburbSelected; getSuggestedSuburbs can
     * put a sixth at the front in memory.
     */
    private List<Suburb> mRecentSuburbs;

    /**
     * The first call creates the instance with the application context, so it keeps no Activity
     * alive; later calls ignore their context argument and return the same instance.
     */
    public static SuburbManager get(Context context) {
        if (sSuburbManager == null) {
            sSuburbManager = new SuburbManager(context.getApplicationContext());
        }
        return sSuburbManager;
    }

    /**
     * The DB manager must exist before loadSuburbsFromStorage, which counts and fills its table.
     * If reading the asset throws, the recent list is never created and stays null, which
     * lastSelectedSuburb checks for.
     */
    private SuburbManager(Context appContext) {

        context = appContext;

        mDBManager = new SuburbsDBManager(context);

        try {
            loadSuburbsFromStorage();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Seeding runs only while the table is empty, so a refreshed table is not overwritten by the
     * bundled copy; after a schema upgrade drops the table, it is seeded again.
     */
    private void loadSuburbsFromStorage() throws IOException {
        // Bring in the suburbs from the bundle to the DB store
        if (mDBManager.getSuburbsCount() == 0) {
            BufferedReader reader = null;
            try {
                InputStream inputStream = context.getResources().getAssets().open("suburbs.json");
                reader = new BufferedReader(new InputStreamReader(inputStream));

                StringBuilder sb = new StringBuilder();
                String line = null;
                // Lines are joined without separators, which JSON tolerates because whitespace
                // between tokens is insignificant.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                // From JSON reconstruct the list
                List<Suburb> suburbs = new ArrayList<>();

                JSONArray array = new JSONArray(sb.toString());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject suburbJsonObject = array.getJSONObject(i);
                    Suburb suburb = new Suburb(suburbJsonObject);
                    suburbs.add(suburb);
                }

                // Put them in the DB store
                if (suburbs.size() > 0) {
                    // purgeFirst is false because the table was just found empty.
                    mDBManager.add(suburbs, false);
                }

            } catch (FileNotFoundException fnfe) {
                Log.i("SuburbManager", "No suburbs bundled.");
            } catch (JSONException e) {
                // A malformed asset stops parsing before any insert, so the table stays empty and
                // the next construction of the manager tries again.
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        // Restore recently selected suburbs from the shared preference entry
        mRecentSuburbs = new ArrayList<>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String recentSuburbsJson = prefs.getString(RECENT_SUBURBS_KEY, null);
        if (recentSuburbsJson != null) {
            try {
                JSONArray recentSuburbsJsonArray = new JSONArray(recentSuburbsJson);
                for (int i = 0; i < recentSuburbsJsonArray.length(); i++) {
                    JSONObject suburbJsonObject = recentSuburbsJsonArray.getJSONObject(i);
                    Suburb suburb = new Suburb(suburbJsonObject);
                    mRecentSuburbs.add(suburb);
                }
            } catch (JSONException e) {
                // Entries parsed before the bad element stay in mRecentSuburbs. The stored string
                // is removed with a synchronous commit, so the next save rewrites it from that
                // list.
                e.printStackTrace();
                // Corrupt jsonArray
                prefs.edit().remove(RECENT_SUBURBS_KEY).commit();
            }
        }
    }

    /**
     * Serializes inside the list's monitor, skipping null suburbs and any suburb whose
     * toJSONObject() returns null.
     */
    private void saveRecentSuburbs() {
        synchronized (mRecentSuburbs) {
            // Convert recent suburbs to a JSON string
            List<JSONObject> jsonObjects = new ArrayList<>();
            for (Suburb s : mRecentSuburbs) {
                if (s != null) {
                    JSONObject jsonObject = s.toJSONObject();
                    if (jsonObject != null) {
                        jsonObjects.add(jsonObject);
                    }
                }
            }
            JSONArray jsonArray = new JSONArray(jsonObjects);
            String recentSuburbsJson = jsonArray.toString();

            // Save to shared preferences
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences
                    (context).edit();
            editor.putString(SuburbManager.RECENT_SUBURBS_KEY, recentSuburbsJson);
            // commit() blocks until the preference file is written.
            editor.commit();
        }
    }

    public Suburb lastSelectedSuburb() {
        if (mRecentSuburbs != null && mRecentSuburbs.size() > 0) {
            // Index 0 is the newest selection, or the location suburb if getSuggestedSuburbs moved
            // it there.
            return mRecentSuburbs.get(0);
        }
        return null;
    }

    public void refreshSuburbs(Context context, final RefreshSuburbsListener listener) {
        // The API client is fetched with the stored application context, while the caller's
        // context is passed to the request itself.
        DalvoVelApiClient.get(this.context).getSuburbs(context,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONArray data = response.optJSONArray("data");
                        List<Suburb> suburbs = new ArrayList<>();

                        for (int i = 0; i < data.length(); i++) {
                            JSONObject suburbJSON = data.optJSONObject(i);
                            Suburb suburb = new Suburb(suburbJSON);
                            suburbs.add(suburb);
                        }

                        // Save to db store
                        mDBManager.add(suburbs, true);

                        // A null error means the response arrived and add ran. Because add catches
                        // SQLException itself, a rolled-back insert still reports null here.
                        if (listener != null) {
                            listener.refreshSuburbsFinished(null);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            listener.refreshSuburbsFinished(error);
                        }
                    }
        });
    }

    /**
     * Returns every row whose name, uppercased, is one of the eight capital names.
     */
    public List<Suburb> getCapitalSuburbs() {
        return mDBManager.getCapitalCities();
    }

    public List<Suburb> getSuburbsByQueryString(String queryString) {
        return mDBManager.getSuburbsBySearchString(queryString);
    }

    public Suburb getSuburbById(int id) {
        return mDBManager.getSuburbById(id);
    }

    public List<Suburb> getSuggestedSuburbs() {
        // Suggested suburbs are returned in the following order:
        // 1) Suburb based on user device's location
        // 2) Suburbs user recently selected

        List<Suburb> suggestedSuburbs = new ArrayList<>();

        // Add the suburb user device is currently at, if we can reverse geocode their location
        String currentLocality = LocationManager.get(context).getCurrentLocality();
        String currentPostcode = LocationManager.get(context).getCurrentPostcode();

        // The location suburb is moved to the front of the stored recent list itself, not only the
        // result, but this is not saved. remove() relies on Suburb equality, so with recent
        // [A,B,C,D,E] and location F the list becomes [F,A,B,C,D,E] until the next selection trims
        // it.
        if (currentLocality != null && currentPostcode != null) {
            Suburb currentSuburb =
                    mDBManager.getSuburbByNameAndPostCode(currentLocality, currentPostcode);
            if (currentSuburb != null) {
                mRecentSuburbs.remove(currentSuburb);
                mRecentSuburbs.add(0, currentSuburb);
            }
        }

        // Recently selected suburbs
        if (mRecentSuburbs.size() > 0) {
            suggestedSuburbs.addAll(mRecentSuburbs);
        }

        // A new list is returned, so callers may change it without touching mRecentSuburbs.
        return suggestedSuburbs;
    }

    /**
     * Returns the live list, so a caller's changes affect what saveRecentSuburbs writes later.
     */
    public List<Suburb> getRecentSuburbs() {
        return mRecentSuburbs;
    }

    /**
     * Moves the suburb to the front and trims to five before saving. With [A,B,C,D,E], choosing C
     * gives [C,A,B,D,E]; choosing F gives [F,A,B,C,D,E], and then index 5 is removed to leave
     * [F,A,B,C,D]. A null suburb is not added, but the list is still trimmed and saved.
     */
    public void notifySuburbSelected(Suburb suburb) {

        if (mRecentSuburbs.contains(suburb)) {
            mRecentSuburbs.remove(suburb);
        }

        if (suburb != null) {
            mRecentSuburbs.add(0, suburb);
        }

        if (mRecentSuburbs.size() > 5) {
            // Walks from the end down to index 5, so a removal never shifts an index still to be
            // visited.
            for (int i = mRecentSuburbs.size() - 1; i > 4; i--) {
                mRecentSuburbs.remove(i);
            }
        }

        // Save mRecentSuburbs to disk
        saveRecentSuburbs();
    }

    public void removeRecentSuburbById(int id) {
        // Matched by id in the recent list itself, so a suburb that a refresh dropped from the
        // table is removed too.
        boolean removed = false;
        // Every entry with the id is removed, and the list is saved only if at least one was.
        for (Iterator<Suburb> recent = mRecentSuburbs.iterator(); recent.hasNext(); ) {
            if (recent.next().getId() == id) {
                recent.remove();
                removed = true;
            }
        }
        if (removed) {

            // Save mRecentSuburbs to disk
            saveRecentSuburbs();
        }
    }

    /**
     * Receives null on success and the Volley error otherwise.
     */
    public interface RefreshSuburbsListener {
        void refreshSuburbsFinished(VolleyError error);
    }

    /**
     * Wrapper class for Suburbs table. Provides functionality for creating, reading, updating and
     * deleting suburbs.
     */
    public class SuburbsDBManager {
        private SQLiteDatabase mDatabase;
        private SuburbDBHelper mHelper;

        /**
         * getWritableDatabase opens or creates suburbs.db on the calling thread, running
         * SuburbDBHelper.onCreate or onUpgrade as needed.
         */
        public SuburbsDBManager(Context context) {
            mHelper = new SuburbDBHelper(context);
            mDatabase = mHelper.getWritableDatabase();
        }

        public void add(List<Suburb> suburbs, boolean purgeFirst) {
            // The purge and the inserts share one transaction, so the table is never left half
            // replaced.
            mDatabase.beginTransaction();
            try {
                if (purgeFirst) {
                    // Reset the table
                    mDatabase.execSQL("DELETE FROM suburb");
                }

                for (Suburb suburb : suburbs) {
                    // Values are positional, so their order must match the column order in
                    // SuburbDBHelper.onCreate. A duplicate id violates the primary key and throws,
                    // and endTransaction then rolls back the reset and every insert in this batch.
                    mDatabase.execSQL("INSERT INTO suburb VALUES(?, ?, ?, ?, ?, ?)",
                            new Object[]{
                                    suburb.getId(),
                                    suburb.getName(),
                                    suburb.getPostcode(),
                                    suburb.getStateId(),
                                    suburb.getLatitude(),
                                    suburb.getLongitude()
                            });
                }
                // Only this call marks the transaction for commit; endTransaction in finally rolls
                // back when it was skipped.
                mDatabase.setTransactionSuccessful();
            } catch (SQLException e) {
                // The table keeps the suburbs it had.
                e.printStackTrace();
            } finally {
                mDatabase.endTransaction();
            }
        }

        public List<Suburb> getCapitalCities() {
            List<Suburb> suburbs = new LinkedList<>();

            String query = "SELECT * FROM " + SuburbDBHelper.SUBURB_TABLE_NAME + " WHERE " +
                    "UPPER(name) IN (%s)";

            String[] capitalCities = new String[] {
                    "'ADELAIDE'","'BRISBANE'","'CANBERRA'","'DARWIN'","'HOBART'","'MELBOURNE'",
                    "'PERTH'","'SYDNEY'"
            };

            // TextUtils.join gives 'ADELAIDE','BRISBANE',...,'SYDNEY' to fill the IN list; the
            // names are already quoted and uppercase to match UPPER(name).
            query = String.format(query, TextUtils.join(",", capitalCities));

            Cursor cursor = mDatabase.rawQuery(query, null);
            while (cursor.moveToNext()) {
                Suburb suburb = new Suburb(cursor);
                suburbs.add(suburb);
            }
            cursor.close();
            return suburbs;
        }

        public List<Suburb> getSuburbsBySearchString(String searchString) {
            List<Suburb> suburbs = new LinkedList<>();

            // Escape single quotes
            searchString = searchString.replaceAll("'", "''");

            // In the format string %% becomes a literal %, so "st" yields name LIKE '%st%'
            // anywhere in the name, case-insensitively, or postcode LIKE 'st%' as a prefix. Quotes
            // were doubled first, so O'Connor becomes O''Connor inside the literal. At most 20
            // rows come back.
            String query = "SELECT * FROM " + SuburbDBHelper.SUBURB_TABLE_NAME + " WHERE "
                    + "LOWER(name) LIKE LOWER('%%%s%%') OR postcode LIKE '%s%%' LIMIT 20";

            query = String.format(query, searchString, searchString);

            Cursor cursor = mDatabase.rawQuery(query, null);
            while (cursor.moveToNext()) {
                Suburb suburb = new Suburb(cursor);
                suburbs.add(suburb);
            }
            cursor.close();
            return suburbs;
        }

        public Suburb getSuburbById(int id) {
            Suburb returnSuburb = null; // can be null

            // id is an int, so only digits are concatenated into the query; when no row matches,
            // null is returned.
            String query = "SELECT * FROM " + SuburbDBHelper.SUBURB_TABLE_NAME + " WHERE "
                    + "id=" + id;

            Cursor cursor = mDatabase.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                returnSuburb = new Suburb(cursor);
            }
            cursor.close();

            return returnSuburb;
        }

        public Suburb getSuburbByNameAndPostCode(String name, String postCode) {
            Suburb returnSuburb = null; // can be null

            if (name != null && postCode != null) {

                // Escape single quotes
                name = name.replaceAll("'", "''");

                // The name is compared case-insensitively after quote doubling, while the postcode
                // is bound as a parameter and must match exactly.
                String query = "SELECT * FROM " + SuburbDBHelper.SUBURB_TABLE_NAME + " WHERE "
                        + "LOWER(name) = LOWER('" + name + "') AND postcode = ?";

                Cursor cursor = mDatabase.rawQuery(query, new String[]{postCode});
                if (cursor.moveToFirst()) {
                    returnSuburb = new Suburb(cursor);
                }
                cursor.close();
            }

            return returnSuburb;
        }

        /**
         * Counts by fetching every row; loadSuburbsFromStorage uses the result only to test for an
         * empty table.
         */
        public int getSuburbsCount() {
            int count = 0;
            String query = "SELECT * FROM " + SuburbDBHelper.SUBURB_TABLE_NAME;
            Cursor cursor = mDatabase.rawQuery(query, null);
            count = cursor.getCount();
            cursor.close();
            return count;
        }
    }

    /**
     * Raising SUBURB_DB_VERSION triggers onUpgrade, which drops and recreates the table;
     * loadSuburbsFromStorage then finds it empty and reseeds it from the asset.
     */
    public class SuburbDBHelper extends SQLiteOpenHelper {
        public static final String SUBURB_DB_NAME = "suburbs.db";
        public static final String SUBURB_TABLE_NAME = "suburb";
        public static final int SUBURB_DB_VERSION = 2;

        public SuburbDBHelper(Context context) {
            super(context, SUBURB_DB_NAME, null, SUBURB_DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // In SQLite, id INTEGER PRIMARY KEY makes id the rowid, so getSuburbById is a key
            // lookup and a duplicate id fails the insert.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + SUBURB_TABLE_NAME
                    + "(id INTEGER PRIMARY KEY,"
                    + "name TEXT,"
                    + "postcode TEXT,"
                    + "stateId INTEGER,"
                    + "latitude DOUBLE,"
                    + "longitude DOUBLE)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrades discard all rows rather than migrating them.
            db.execSQL("DROP TABLE IF EXISTS " + SUBURB_TABLE_NAME);
            onCreate(db);
        }
    }
}
