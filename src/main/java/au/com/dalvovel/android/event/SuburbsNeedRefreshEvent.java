/*
 * An empty marker object with no fields; only its type carries meaning.
 */
package au.com.dalvovel.android.event;

public class SuburbsNeedRefreshEvent {
}
