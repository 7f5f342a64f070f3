/*
 * Receives either a request's parsed JSON reply or an error message.
 */
package request;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public interface RequestCallback {
    void onSuccess(@NonNull JSONObject response);

    void onError(@NonNull String message);
}
