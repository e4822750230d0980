package app.ui;

import java.util.ArrayList;

/** A loaded list: kind 1 holds FollowUser users, kind 0 FollowEntry messages. */
public final class FollowState {
    public final boolean success;
    public final String message;
    public final ArrayList items, users;

    public FollowState(boolean success, String message, ArrayList items, int kind) {
        this.success = success;
        this.message = message;
        this.items = this.users = items;
    }
}
