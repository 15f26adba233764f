/*
 * Holds one silent schedule and decides whether a given moment falls inside it. isActive checks
 * the enabled flag and the weekday, then compares minutes of the day, all worked out in the
 * calendar's own time zone so the dates inside the stored times do not matter. Equality and
 * hashing go by id alone.
 */
package model;

import com.facebook.react.bridge.ReadableMap;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A schedule without speech. Days are JS week days (0 Sunday to 6 Saturday); start and end are JS
 * time values in ms, of which only the local hour and minute count.
 */
public class SilentHour {
    private String id;
    private String name;
    /**
     * With no days listed, isActive is always false.
     */
    private Object[] days = new Object[0];
    private long startTime;
    private long endTime;
    private boolean enabled;

    public SilentHour() {
    }

    /**
     * Numbers reach the bridge as doubles, so the times are cast to long and the days stay Number
     * objects.
     */
    public SilentHour(ReadableMap map) {
        id = map.getString("id");
        name = map.getString("name");
        days = map.getArray("days").toArrayList().toArray();
        startTime = (long) map.getDouble("startTime");
        endTime = (long) map.getDouble("endTime");
        enabled = map.getBoolean("enabled");
    }

    /**
     * An end at or before the start runs past midnight.
     */
    public boolean isActive(Calendar now) {
        // DAY_OF_WEEK runs from 1 Sunday to 7 Saturday; minus 1 gives the JS 0 to 6. Only today's
        // weekday is checked, also for the part of a window after midnight.
        if (!enabled || !isListedDay(now.get(Calendar.DAY_OF_WEEK) - 1)) {
            return false;
        }
        int minute = minuteOfDay(now.getTimeInMillis(), now.getTimeZone());
        int start = minuteOfDay(startTime, now.getTimeZone());
        int end = minuteOfDay(endTime, now.getTimeZone());
        // A 9:00 to 17:00 window is 540 to 1020, so 17:00 itself is outside it.
        if (end > start) {
            return minute >= start && minute < end;
        }
        // A 22:00 to 6:00 window is 1320 to 360: 23:30 (1410) and 5:00 (300) are inside, 7:00
        // (420) is not. Equal start and end, such as 480 and 480, make every minute of a listed
        // day silent.
        return minute >= start || minute < end;
    }

    private boolean isListedDay(int day) {
        for (Object listed : days) {
            if (((Number) listed).intValue() == day) {
                return true;
            }
        }
        return false;
    }

    private static int minuteOfDay(long time, TimeZone zone) {
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTimeInMillis(time);
        // 13:45 gives 13 * 60 + 45 = 825; results range from 0 to 1439.
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public Object[] getDays() {
        return days;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(Object other) {
        // Two schedules with the same id are equal whatever their times or days; two null ids are
        // equal as well.
        return other instanceof SilentHour && java.util.Objects.equals(id, ((SilentHour) other).id);
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, matching equals.
        return java.util.Objects.hashCode(id);
    }
}
