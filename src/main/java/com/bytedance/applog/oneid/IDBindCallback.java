/*
 * Receives the parsed JSON reply of an identity bind, or an error message.
 */
package com.bytedance.applog.oneid;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public interface IDBindCallback {
    void onSuccess(@NonNull JSONObject result);

    void onFail(@NonNull String message);
}
