/*
 * Part of the RxFirebase stand-in: one child event with its key, value and kind.
 */
package durdinapps.rxfirebase2;

public class RxFirebaseChildEvent<T> {

    public enum EventType {
        ADDED, CHANGED, REMOVED, MOVED
    }

    private final String mKey;
    private final T mValue;
    private final EventType mEventType;

    public RxFirebaseChildEvent(String key, T value, EventType eventType) {
        mKey = key;
        mValue = value;
        mEventType = eventType;
    }

    public String getKey() {
        return mKey;
    }

    public EventType getEventType() {
        return mEventType;
    }
}
