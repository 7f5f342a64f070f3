/*
 * Listener for service status: session key and value data, app events with status and reason, JSON
 * results, upload outcomes described as string fields, and report results. onUpload is the only
 * method that may throw JSONException.
 */
package applog.api;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.annotation.Nullable;

public interface EventListener {
    void onSessionData(@NonNull String key, @NonNull String value);

    void onAppEvent(@NonNull String event, @NonNull String status, @NonNull String reason);

    void onJsonResult(boolean succeedOrFailed, @NonNull JSONObject result);

    void onUpload(boolean succeedOrFailed, @Nullable String countOrString, @NonNull String toCacheOrEventV3, @NonNull String realTime, @NonNull String cacheHasMore, @NonNull String compress, @NonNull String encrypt) throws JSONException;

    void onReportResult(boolean succeedOrFailed, @Nullable JSONObject object);
}
