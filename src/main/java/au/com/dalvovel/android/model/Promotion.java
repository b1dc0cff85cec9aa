/*
 * Holds one restaurant promotion read from JSON and passes it between Android components as a
 * Parcelable. The JSON constructor and the Parcel constructor fill the same six fields.
 * writeToParcel writes them in the order the Parcel constructor reads them back, so the two must
 * change together. Identity rests on the id alone.
 */
package au.com.dalvovel.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Promotion implements Parcelable {

    public static final String TYPE_FIELD = "type";
    public static final String TITLE_FIELD = "title";
    public static final String SUBTITLE_FIELD = "subtitle";
    public static final String DETAILS_FIELD = "details";
    public static final String VALUE_FIELD = "value";
    public static final String ID_FIELD = "id";

    /**
     * Known values of the type field.
     */
    public interface PromotionType {
        String LOYALTY = "loyaltyCreditSelected";
        String FIRST_ORDER = "firstOrderDiscountSelected";
        String PERCENTAGE_OFF = "percentageOffOverSelected";
        String FREE_ITEM = "freeItemOverSelected";
    }

    private String type;
    private String title;
    private String subtitle;
    private String details;
    /**
     * Boxed, but always filled: the JSON constructor defaults it to 0 and the Parcel constructor
     * reads a primitive double.
     */
    private Double value;
    private String id;

    public Promotion(JSONObject jsonObject) {
        type = jsonObject.optString(TYPE_FIELD, "");
        title = jsonObject.optString(TITLE_FIELD, "");
        subtitle = jsonObject.optString(SUBTITLE_FIELD, "");
        details = jsonObject.optString(DETAILS_FIELD, "");
        value = jsonObject.optDouble(VALUE_FIELD, 0);
        // Android's optString gives an empty string for a missing key, so id is not null after
        // this constructor; equals and hashCode call methods on it.
        id = jsonObject.optString(ID_FIELD);
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDetails() {
        return details;
    }

    public Double getValue() {
        return value;
    }

    public String getId() {
        return id;
    }

    /**
     * Equality depends only on the id. Type, title and value are ignored. hashCode follows it.
     */
    @Override
    public boolean equals(Object o) {
        // null and getClass() check
        if (o == null || getClass() != o.getClass())
            return false;
        Promotion promotion = (Promotion) o;
        // field comparison
        String thisId = getId();
        String otherId = promotion.getId();
        return thisId.equals(otherId);

    }

    @Override
    public int hashCode() {
        // Must stay consistent with equals so that hash-based collections find a promotion by its
        // id.
        return getId().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order here must match the reads in the Parcel constructor, since a Parcel is
        // read back by position.
        parcel.writeString(type);
        parcel.writeString(title);
        parcel.writeString(subtitle);
        parcel.writeString(details);
        parcel.writeDouble(value);
        parcel.writeString(id);
    }

    /**
     * Lets Android rebuild promotions from a Parcel through the protected constructor.
     */
    public static final Creator<Promotion> CREATOR = new Creator<Promotion>() {
        public Promotion createFromParcel(Parcel source) {
            return new Promotion(source);
        }

        public Promotion[] newArray(int size) {
            return new Promotion[size];
        }
    };

    protected Promotion(Parcel in) {
        this.type = in.readString();
        this.title = in.readString();
        this.subtitle = in.readString();
        this.details = in.readString();
        this.value = in.readDouble();
        this.id = in.readString();
    }
}
