// Stand-in for com.google.android.gms.nearby.connection.DiscoveryOptions.
package com.google.android.gms.nearby.connection;

/** Discovery settings: the strategy only. */
public final class DiscoveryOptions {
    private final Strategy strategy;

    private DiscoveryOptions(Strategy strategy) {
        this.strategy = strategy;
    }

    public Strategy getStrategy() {
        return strategy;
    }

    /** Builds {@link DiscoveryOptions}. */
    public static final class Builder {
        /**
         * LocalConnections never reads these options, so the strategy chosen has no effect.
         */
        private Strategy strategy = Strategy.P2P_CLUSTER;

        public Builder setStrategy(Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public DiscoveryOptions build() {
            return new DiscoveryOptions(strategy);
        }
    }
}
