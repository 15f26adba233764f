/*
 * Holds the spoken lines of one notification with a time that can be reset, and compares entries
 * by their lines alone.
 */
package model;

import java.util.List;

/**
 * The lines spoken for one notification, and when.
 */
public class HistoryEntry {
    private final List<String> lines;
    /**
     * Only the time can change after construction, so an entry for a repeated text can be
     * re-stamped.
     */
    private long time;

    public HistoryEntry(List<String> lines, long time) {
        this.lines = lines;
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isSameText(HistoryEntry other) {
        // List.equals needs the same strings in the same order; the time is ignored.
        return lines.equals(other.lines);
    }
}
