/*
 * Receives a configuration either as a raw string or as parsed JSON; both may be null.
 */
package applog.api;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface ConfigCallback {
    void onStringConfig(@Nullable String config);

    void onJsonConfig(@Nullable JSONObject config);
}
