/*
 * Supplies device and install identifiers, either of which may be null.
 */
package applog.api;

import androidx.annotation.Nullable;

public interface IdentityProvider {

    @Nullable
    String getDeviceId();

    @Nullable
    String getInstallId();
}
