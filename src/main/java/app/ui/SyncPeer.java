package app.ui;

/** The other side of an active share: id is the share id, role is "owner" when this account shared the member out. */
public final class SyncPeer {
    public final String id, role;

    public SyncPeer(String id, String role) {
        this.id = id;
        this.role = role;
    }
}
