/*
 * Sink for outgoing events: by name with optional JSON params at a timestamp, by id alone, or
 * after a delay.
 */
package applog.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface EventSink {

    void sendEvent(long timestamp, @NonNull String event, @Nullable JSONObject params);

    void sendEventId(long timestamp, @NonNull String eventId);

    void sendEventDelayed(long delay, @NonNull String event, @Nullable JSONObject params);


}
