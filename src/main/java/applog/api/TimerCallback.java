/*
 * Timer outcome callbacks: completion with optional JSON, timeout, or elapsed duration.
 */
package applog.api;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface TimerCallback {
    void onComplete(@Nullable JSONObject json);

    void onTimeout();

    void onDuration(long duration);
}
