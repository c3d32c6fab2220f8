package app.ui;

/** The underlying (non-VPN) network a session runs over; id is its network handle. */
public final class NetworkSnapshot {
    public final Long id;

    public NetworkSnapshot(long id) {
        this.id = id;
    }
}
