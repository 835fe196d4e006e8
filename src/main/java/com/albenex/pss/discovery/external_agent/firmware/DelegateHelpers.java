/*
 * Bundles the version wrapper, image validator and firmware file provider handed to firmware
 * upgrade processors, so callers can pass their own instances or use defaultHelpers, which builds
 * fresh default ones.
 */
package com.albenex.pss.discovery.external_agent.firmware;

import com.albenex.pss.discovery.VersionWrapper;

public class DelegateHelpers {

    final VersionWrapper version;
    final FirmwareImageValidator firmwareImageValidator;
    final FirmwareFileProvider firmwareFileProvider;

    public DelegateHelpers(
            VersionWrapper version,
            FirmwareImageValidator firmwareImageValidator,
            FirmwareFileProvider firmwareFileProvider) {
        this.version = version;
        this.firmwareImageValidator = firmwareImageValidator;
        this.firmwareFileProvider = firmwareFileProvider;
    }

    /**
     * Each call builds new instances; no helpers are shared between results.
     */
    public final static DelegateHelpers defaultHelpers() {
        return new DelegateHelpers(
                new VersionWrapper(),
                new FirmwareImageValidator(),
                new FirmwareFileProvider()
        );
    }
}
