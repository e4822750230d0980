package app.ui;

/**
 * A reminder that is due, with its member.
 */
public final class DueItem {
    public final PetSnapshot pet;
    public final Reminder reminder;

    public DueItem(PetSnapshot pet, Reminder reminder) {
        this.pet = pet;
        this.reminder = reminder;
    }
}
