/* Stand-in for the Android 16 ranging API (android.ranging), absent from SDK 35: only the members AndroidFindRanging uses. */
package android.ranging;

public final class RangingPreference {
    public static final int DEVICE_ROLE_RESPONDER = 0;
    public static final int DEVICE_ROLE_INITIATOR = 1;

    /**
     * Public fields here, where the Android class exposes these values through getters.
     */
    public final int role;
    public final RangingConfig config;
    public final SessionConfig session;

    private RangingPreference(int role, RangingConfig config, SessionConfig session) {
        this.role = role;
        this.config = config;
        this.session = session;
    }

    public static final class Builder {
        private final int role;
        private final RangingConfig config;
        private SessionConfig session;

        public Builder(int role, RangingConfig config) {
            this.role = role;
            this.config = config;
        }

        public Builder setSessionConfig(SessionConfig value) {
            session = value;
            return this;
        }

        public RangingPreference build() {
            return new RangingPreference(role, config, session);
        }
    }
}
