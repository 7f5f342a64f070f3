/*
 * Callback pair told when a session starts and when one ends.
 */
package callback;

import androidx.annotation.NonNull;

import session.SessionInfo;

public interface SessionCallback {
    void onSessionStart(@NonNull SessionInfo session);

    void onSessionEnd(@NonNull SessionInfo session);
}
