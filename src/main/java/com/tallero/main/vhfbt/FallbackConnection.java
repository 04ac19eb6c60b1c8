package com.tallero.main.vhfbt;

import app.bluetooth.discovery.DiscoveryStrategy;

/**
 * Runs the primary discovery strategy, or the secondary one when the primary is missing or its
 * adapter is off. Either strategy may be null.
 */
class FallbackConnection {
    private final DiscoveryStrategy primary;
    private final DiscoveryStrategy secondary;
    private DiscoveryStrategy current;

    FallbackConnection(DiscoveryStrategy primary, DiscoveryStrategy secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    boolean isPrimaryAvailable() {
        return primary != null && primary.isEnabled();
    }

    void connectPrimary() {
        disconnect();
        current = isPrimaryAvailable() ? primary : secondary;
        if (current != null) {
            current.start();
        }
    }

    void disconnect() {
        if (current != null) {
            current.stop();
            current = null;
        }
    }

    boolean isCurrentConnected() {
        return current != null && current.scanning;
    }
}
