/*
 * String value holder: setValue requires a non-null value, and getValue may return null.
 */
package applog.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ValueStore {
    void setValue(@NonNull String value);

    @Nullable
    String getValue();
}
