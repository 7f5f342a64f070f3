/*
 * Immutable pair of a session id and its start time, both set in the constructor and only read
 * afterwards.
 */
package session;

public class SessionInfo {
    private final String sessionId;
    private final long startTime;

    public SessionInfo(String sessionId, long startTime) {
        this.sessionId = sessionId;
        this.startTime = startTime;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getStartTime() {
        return startTime;
    }
}
