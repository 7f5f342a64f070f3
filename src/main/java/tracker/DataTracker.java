/*
 * Counts the events tracked, dropped and uploaded in atomic longs, so any thread can update or
 * read them without locks.
 */
package tracker;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Event counts since start.
 */
public class DataTracker {
    private final AtomicLong tracked = new AtomicLong();
    private final AtomicLong dropped = new AtomicLong();
    private final AtomicLong uploaded = new AtomicLong();

    public long getTracked() {
        return tracked.get();
    }

    public long getDropped() {
        return dropped.get();
    }

    public long getUploaded() {
        return uploaded.get();
    }

    public void addTracked() {
        tracked.incrementAndGet();
    }

    public void addDropped() {
        dropped.incrementAndGet();
    }

    /**
     * Adds a whole batch at once, for example 2 after a two-event upload, while the other counters
     * step by one.
     */
    public void addUploaded(int count) {
        uploaded.addAndGet(count);
    }
}
