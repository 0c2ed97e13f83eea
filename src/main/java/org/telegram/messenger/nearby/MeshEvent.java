/*
 * Immutable record of one participant joining or leaving, holding a time plus identity and login
 * strings exactly as given.
 */
package org.telegram.messenger.nearby;

public final class MeshEvent {
    public final long at;
    public final String identity, login;
    public final boolean joined;

    public MeshEvent(long at, String identity, String login, boolean joined) {
        this.at = at;
        this.identity = identity;
        this.login = login;
        this.joined = joined;
    }
}
