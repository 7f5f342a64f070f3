/*
 * Receives an error with a required header string and an optional throwable.
 */
package applog.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ErrorCallback {
    void onError(@NonNull String header, @Nullable Throwable t);
}
