package applog.api;

import java.util.HashMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Set through AppLog.setHeaderProvider. Returning null is allowed by the annotation.
 */
public interface HeaderProvider {
    /**
     * Get custom headers
     *
     * @param initListener init listener
     * @return the custom headers
     */
    @Nullable
    HashMap<String, String> provideHeaders(@NonNull InitListener initListener);
}
