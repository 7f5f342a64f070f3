package core;

import java.io.IOException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The app's own network stack. When set, every HTTP call of AppLog goes through it.
 */
public interface ConfigListener {
    /**
     * @param body the JSON body to POST, or null for a GET
     * @return the response body
     */
    @NonNull
    String onRequest(@NonNull String url, @Nullable String body) throws IOException;
}
