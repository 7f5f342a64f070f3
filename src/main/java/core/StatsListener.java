/*
 * Called with the DataTracker so the listener can read its counts.
 */
package core;

import androidx.annotation.NonNull;

import tracker.DataTracker;

public interface StatsListener {
    void onStats(@NonNull DataTracker tracker);
}
