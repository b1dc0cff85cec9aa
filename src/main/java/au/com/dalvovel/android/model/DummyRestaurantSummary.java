/*
 * RestaurantSummary subtype adding a message and an int drawable resource id; the one-argument
 * constructor leaves these as null and 0.
 */
package au.com.dalvovel.android.model;

public class DummyRestaurantSummary extends RestaurantSummary {

    private String contentBlockMessage;
    private int contentBlockIconDrawable;

    public DummyRestaurantSummary(String state) {
        super(state);
    }

    /**
     * Passes the state to the superclass, then stores both extra fields.
     */
    public DummyRestaurantSummary(String state, String contentBlockMessage, int contentBlockIconDrawable) {
        super(state);

        this.contentBlockMessage = contentBlockMessage;
        this.contentBlockIconDrawable = contentBlockIconDrawable;
    }

    public String getContentBlockMessage() {
        return contentBlockMessage;
    }

    public int getContentBlockIconDrawable() {
        return contentBlockIconDrawable;
    }
}
