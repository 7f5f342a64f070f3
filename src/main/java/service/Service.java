/*
 * Anything that identifies itself by a fixed, non-null name string.
 */
package service;

import androidx.annotation.NonNull;

public interface Service {
    @NonNull
    String getName();
}
