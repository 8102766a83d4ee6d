package com.dalvelio.ptt.pttservice.jni;

/**
 * A session the SDK opened for a request, known by the id pushMsg returned.
 */
public class AppXSession {
    private int sessionId;

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }
}
