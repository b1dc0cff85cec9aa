/*
 * Immutable message carrying one success flag, set at construction and read back through
 * isSuccess.
 */
package au.com.dalvovel.android.event;

public class LocationUpdatedEvent {
    private boolean success;

    public LocationUpdatedEvent(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
