package model;

import java.util.ArrayList;
import java.util.List;

/**
 * What the listener remembers of one app: spoken entries (newest first), the last text lines and
 * the last post and announce times.
 */
public class PackageHistory {
    /**
     * Notifications of one app closer together than this, in ms, are not spoken again.
     */
    public static final long THROTTLE_INTERVAL = 3000;

    /**
     * Newest first, as the class says; callers keep that order.
     */
    private final List<HistoryEntry> entries = new ArrayList<>();
    private CharSequence[] textLines;
    /**
     * 0 until set, so with wall-clock times the first notification is far more than
     * THROTTLE_INTERVAL after it.
     */
    private long lastPostTime;
    private long lastAnnounceTime;

    public List<HistoryEntry> getEntries() {
        return entries;
    }

    /**
     * Never null: empty when no lines are kept.
     */
    public CharSequence[] getTextLines() {
        // A new empty array on each call while none is set.
        return textLines == null ? new CharSequence[0] : textLines;
    }

    public void setTextLines(CharSequence[] textLines) {
        this.textLines = textLines;
    }

    public long getLastPostTime() {
        return lastPostTime;
    }

    public void setLastPostTime(long lastPostTime) {
        this.lastPostTime = lastPostTime;
    }

    public long getLastAnnounceTime() {
        return lastAnnounceTime;
    }

    public void setLastAnnounceTime(long lastAnnounceTime) {
        this.lastAnnounceTime = lastAnnounceTime;
    }
}
