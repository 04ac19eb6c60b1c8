/*
 * Chooses between two discovery strategies at each start and keeps the choice in current, so
 * stopScan and isScanning act on the strategy that was actually started.
 */
package com.tallero.main.vhfbt;

import app.bluetooth.discovery.DiscoveryStrategy;

/**
 * Runs the primary discovery strategy, or the secondary one when the primary is missing or its
 * adapter is off. Either strategy may be null.
 */
class FallbackScanner {
    private final DiscoveryStrategy primary;
    private final DiscoveryStrategy secondary;
    private DiscoveryStrategy current;

    FallbackScanner(DiscoveryStrategy primary, DiscoveryStrategy secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    boolean isPrimaryAvailable() {
        return primary != null && primary.isEnabled();
    }

    void startScan() {
        // Stopping first keeps a restart from leaving two strategies running, and the choice is
        // made afresh, so a primary enabled since the last start is picked now.
        stopScan();
        current = isPrimaryAvailable() ? primary : secondary;
        // With the primary unavailable and no secondary, current stays null: nothing starts and
        // isScanning reports false.
        if (current != null) {
            current.start();
        }
    }

    void stopScan() {
        if (current != null) {
            current.stop();
            current = null;
        }
    }

    boolean isScanning() {
        return current != null && current.scanning;
    }
}
