/*
 * Callback contract for page exposure events, with start time and duration, and for named action
 * events carrying optional JSON data.
 */
package applog.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface ActionListener {
    /**
     * 事件监听回调
     */
    void onPageEvent(@NonNull String type, @NonNull String event, String pageName, long exposedStartTime, long exposedDuration, String tracerData);


    /**
     * action事件回调
     */
    void onActionEvent(@NonNull String event, @Nullable JSONObject data);
}
