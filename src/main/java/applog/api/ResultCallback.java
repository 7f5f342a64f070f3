/*
 * Delivers a result, possibly on any thread, wrapped in a ResultPayload whose single final string
 * value may be null.
 */
package applog.api;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ResultCallback {

    @AnyThread
    void onResult(@NonNull ResultPayload result);

    final class ResultPayload {
        @Nullable
        public final String value;

        public ResultPayload(@Nullable String value) {
            this.value = value;
        }
    }
}
