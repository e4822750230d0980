package app.ui;

import java.util.function.Predicate;

/**
 * removeIf filters: kind 2 matches a DeletedEntry by id, kind 5 a Reminder with the same id.
 */
public final class ItemFilter implements Predicate {
    public final int kind;
    public final Object value;

    public ItemFilter(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final boolean test(Object item) {
        if (kind == 5) return ((Reminder) item).id.equals(((Reminder) value).id);
        return ((DeletedEntry) item).id.equals(value);
    }
}
