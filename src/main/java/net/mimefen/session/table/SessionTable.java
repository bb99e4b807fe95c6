/*
 * A snapshot that can be changed and is filled through setters: a total count, three per-state
 * counters and the row list. Nothing here keeps the counts in line with the list, so whoever fills
 * it sets each value.
 */
package net.mimefen.session.table;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Snapshot of all sessions with their counts by state.
 */
public class SessionTable {

    private int sessionCount;
    private long activeSessions;
    private long expiredSessions;
    private long unstableSessions;
    private List<SessionTableEntry> sessionList = new ArrayList<>();

    public int getSessionCount() {
        return sessionCount;
    }

    public void setSessionCount(int sessionCount) {
        this.sessionCount = sessionCount;
    }

    public long getActiveSessions() {
        return activeSessions;
    }

    public void setActiveSessions(long activeSessions) {
        this.activeSessions = activeSessions;
    }

    public long getExpiredSessions() {
        return expiredSessions;
    }

    public void setExpiredSessions(long expiredSessions) {
        this.expiredSessions = expiredSessions;
    }

    public long getUnstableSessions() {
        return unstableSessions;
    }

    public void setUnstableSessions(long unstableSessions) {
        this.unstableSessions = unstableSessions;
    }

    @NotNull
    public List<SessionTableEntry> getSessionList() {
        // Returns the stored list itself, so changes made by the caller alter the table.
        return sessionList;
    }

    public void setSessionList(@NotNull List<SessionTableEntry> sessionList) {
        // Keeps the given list by reference; the field starts as an empty list.
        this.sessionList = sessionList;
    }
}
