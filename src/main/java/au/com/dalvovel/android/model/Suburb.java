/*
 * Holds a suburb's id, name, postcode, state id and coordinates. It is built from a database
 * Cursor row, a JSON object or plain values, and written back to JSON. One set of field names
 * serves as both column names and JSON keys. Equality and hashing rest on the id, with the name
 * compared case-insensitively and the postcode exactly. getFullName and toString join the
 * capitalised name, the state abbreviation from nameForStateID and the postcode.
 */
package au.com.dalvovel.android.model;

import android.database.Cursor;

import au.com.dalvovel.android.util.DalvoVelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Suburb {
    /**
     * These names are both JSON keys and the column names the Cursor constructor looks up, so
     * renaming one changes both formats.
     */
    public static final String ID_FIELD = "id";
    public static final String NAME_FIELD = "name";
    public static final String POSTCODE_FIELD = "postcode";
    public static final String STATEID_FIELD = "stateId";
    public static final String LATITUDE_FIELD = "latitude";
    public static final String LONGITUDE_FIELD = "longitude";
    private int id;
    private String name;
    private String postcode;
    private int stateId;
    private double latitude;
    private double longitude;

    public Suburb() {

    }

    public Suburb(int id, String name, String postcode, int stateId,
            double latitude, double longitude) {
        super();
        this.id = id;
        this.name = name;
        this.postcode = postcode;
        this.stateId = stateId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Reads the row the cursor currently points at, so the query must include all six columns; a
     * missing column gives getColumnIndex -1.
     */
    public Suburb(Cursor cursor) {
        this(cursor.getInt(cursor.getColumnIndex(ID_FIELD)), cursor
                .getString(cursor.getColumnIndex(NAME_FIELD)), cursor
                .getString(cursor.getColumnIndex(POSTCODE_FIELD)),
                cursor.getInt(cursor.getColumnIndex(STATEID_FIELD)), cursor
                        .getDouble(cursor.getColumnIndex(LATITUDE_FIELD)),
                cursor.getDouble(cursor.getColumnIndex(LONGITUDE_FIELD)));
    }

    public Suburb(JSONObject jsonObject) {
        this.id = jsonObject.optInt(ID_FIELD, 0);
        this.name = jsonObject.optString(NAME_FIELD, "");
        this.postcode = jsonObject.optString(POSTCODE_FIELD, "");
        // A missing stateId falls back to NOT_SPECIFIED, which nameForStateID turns into "".
        this.stateId = jsonObject.optInt(STATEID_FIELD, STATE_ID.NOT_SPECIFIED);
        this.latitude = jsonObject.optDouble(LATITUDE_FIELD, 0);
        this.longitude = jsonObject.optDouble(LONGITUDE_FIELD, 0);
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ID_FIELD, id);
            jsonObject.put(NAME_FIELD, name);
            jsonObject.put(POSTCODE_FIELD, postcode);
            jsonObject.put(STATEID_FIELD, stateId);
            jsonObject.put(LATITUDE_FIELD, latitude);
            jsonObject.put(LONGITUDE_FIELD, longitude);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns null rather than a partial object when any put fails, for example on a NaN
            // coordinate.
            return null;
        }
    }

    @Override
    public int hashCode() {
        // Consistent with equals, because equal suburbs always share an id; suburbs with the same
        // id but different names also share a hash.
        return this.id;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && this.getClass().equals(o.getClass())) {
            Suburb otherSuburb = (Suburb) o;

            // Name and postcode must be non-null on both sides. Example: "RICHMOND" and "Richmond"
            // with the same id and postcode are equal, while "3121" and "03121" are not.
            return (this.id == otherSuburb.getId() && this.name.toUpperCase()
                    .equals(otherSuburb.getName().toUpperCase()) && this.postcode
                    .equals(otherSuburb.getPostcode()));
        }
        return false;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPostcode() {
        return postcode;
    }

    public int getStateId() {
        return stateId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getFullName() {
        // Example: stateId 1 and postcode "3121" give the capitalised name followed by ", VIC
        // 3121"; an unspecified state leaves a comma and two spaces before the postcode.
        return DalvoVelUtils.capitalizeString(this.getName()) + ", "
                + nameForStateID(this.getStateId()) + " " + this.getPostcode();
    }

    @Override
    public String toString() {
        return getFullName();
    }

    public static String nameForStateID(int stateID) {
        // Any id outside 1 to 7, including NOT_SPECIFIED, maps to "".
        switch (stateID) {
        case STATE_ID.ACT:
            return "ACT";
        case STATE_ID.NSW:
            return "NSW";
        case STATE_ID.VIC:
            return "VIC";
        case STATE_ID.QLD:
            return "QLD";
        case STATE_ID.WA:
            return "WA";
        case STATE_ID.SA:
            return "SA";
        case STATE_ID.TAS:
            return "TAS";
        default:
            return "";
        }
    }

    public interface STATE_ID {
        public static final int NOT_SPECIFIED = 0;
        public static final int VIC = 1;
        public static final int NSW = 2;
        public static final int ACT = 3;
        public static final int SA = 4;
        public static final int QLD = 5;
        public static final int WA = 6;
        public static final int TAS = 7;

        // number of state ids, including NOT_SPECIFIED
        public static final int COUNT = 8;
    }

}
