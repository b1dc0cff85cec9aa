/*
 * Message object with one public, mutable flag that stays false unless the sender sets it.
 */
package au.com.dalvovel.android.event;

public class UserLoginStatusChangedEvent {
    public boolean needsImmediateRefresh = false;
}
