/*
 * Receives begin, end and error notifications of a report, each with optional JSON.
 */
package applog.api;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface ReportCallback {
    void onBegin(@Nullable JSONObject object);

    void onEnd(@Nullable JSONObject object);

    void onError(@Nullable JSONObject object);

}
