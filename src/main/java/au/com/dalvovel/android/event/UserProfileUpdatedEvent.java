package au.com.dalvovel.android.event;

/**
 * need to fire this event whenever user profile has or might have an update
 */
public class UserProfileUpdatedEvent {
    /**
     * Carries no data; receivers act on the event type alone.
     */
    public UserProfileUpdatedEvent() {}
}
