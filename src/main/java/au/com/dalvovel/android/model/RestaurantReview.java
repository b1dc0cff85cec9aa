/*
 * Holds one restaurant review read from JSON and lets it pass between Android components as a
 * Parcelable. The JSON constructor fills eight fields and uses defaults for missing keys.
 * writeToParcel and the Parcel constructor copy the same fields and must keep the same order,
 * because a Parcel is read back by position.
 */
package au.com.dalvovel.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class RestaurantReview implements Parcelable {

    /**
     * Android uses CREATOR to rebuild reviews from a Parcel, either one at a time or as a sized
     * array.
     */
    public static final Creator<RestaurantReview> CREATOR = new Creator<RestaurantReview>() {
        @Override
        public RestaurantReview createFromParcel(Parcel in) {
            return new RestaurantReview(in);
        }

        @Override
        public RestaurantReview[] newArray(int size) {
            return new RestaurantReview[size];
        }
    };
    private static final String TEXT_FIELD = "text";
    private static final String STAR_RATING_FIELD = "starRating";
    private static final String USER_FIRST_NAME_FIELD = "userFirstName";
    private static final String USER_SUBURB_NAME_FIELD = "userSuburbName";
    private static final String DALVOVEL_RESPONSE_NAME_FIELD = "dalvovelResponse";
    private static final String DALVOVEL_RESPONSE_SOURCE_NAME_FIELD = "dalvovelResponseSource";
    private static final String GRAVATAR_URL_FIELD = "gravatarUrl";
    private static final String USER_REPUTATION_FIELD = "userReputation";
    private String text;
    private int starRating;
    private String userFirstName;
    private String userSuburbName;
    private String dalvoVelResponse;
    private String dalvoVelResponseSource;
    private String gravatarUrl;
    private int userReputation;

    /**
     * Missing string keys become empty strings, and only text is also trimmed of surrounding
     * whitespace. A missing or non-numeric starRating gives 0, and so does userReputation.
     */
    public RestaurantReview(JSONObject review) {
        this.text = review.optString(TEXT_FIELD, "").trim();
        this.starRating = review.optInt(STAR_RATING_FIELD);
        this.userFirstName = review.optString(USER_FIRST_NAME_FIELD, "");
        this.userSuburbName = review.optString(USER_SUBURB_NAME_FIELD, "");
        this.dalvoVelResponse = review.optString(DALVOVEL_RESPONSE_NAME_FIELD, "");
        this.dalvoVelResponseSource = review.optString(DALVOVEL_RESPONSE_SOURCE_NAME_FIELD, "");
        this.gravatarUrl = review.optString(GRAVATAR_URL_FIELD, "");
        this.userReputation = review.optInt(USER_REPUTATION_FIELD, 0);
    }

    public String getText() {
        return text;
    }

    public int getStarRating() {
        return starRating;
    }

    public String getUserFirstName() {
        return userFirstName;
    }

    public String getUserSuburbName() {
        return userSuburbName;
    }

    public String getDalvoVelResponse() {
        return dalvoVelResponse;
    }

    public String getDalvoVelResponseSource() {
        return dalvoVelResponseSource;
    }

    public String getGravatarUrl() {
        return gravatarUrl;
    }

    public int getUserReputation() {
        return userReputation;
    }

    @Override
    public int describeContents() {
        // No special objects such as file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeInt(starRating);
        dest.writeString(userFirstName);
        dest.writeString(userSuburbName);
        dest.writeString(dalvoVelResponse);
        dest.writeString(dalvoVelResponseSource);
        dest.writeString(gravatarUrl);
        dest.writeInt(userReputation);
    }

    /**
     * Reads values in exactly the order writeToParcel wrote them. Swapping two reads would, for
     * example, put the suburb into the first-name field.
     */
    protected RestaurantReview(Parcel in) {
        text = in.readString();
        starRating = in.readInt();
        userFirstName = in.readString();
        userSuburbName = in.readString();
        dalvoVelResponse = in.readString();
        dalvoVelResponseSource = in.readString();
        gravatarUrl = in.readString();
        userReputation = in.readInt();
    }
}
