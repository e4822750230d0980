package app.ui;

/**
 * A member's reminder. type is "interval" (value = days between) or "fixed" (value = yyyy-MM-dd);
 * nextDueAt is the next due time in ms, Long.MAX_VALUE once a fixed reminder is done.
 */
public final class Reminder {
    public String id = "", type = "interval", value = "", content = "";
    public long nextDueAt;
}
