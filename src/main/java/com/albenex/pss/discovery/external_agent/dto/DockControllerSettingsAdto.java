/*
 * Dock controller settings with BAS download chunk defaults of 1000 ms delay and 50000 size and an
 * HTTP-only policy. Only defaultSettings sets both mode-switch timeouts to 2; the protected
 * constructor leaves them at 0.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class DockControllerSettingsAdto {
    public Integer basDownloadChunkDelayMs = 1000;
    public Integer basMaxDownloadChunkSize = 50000;
    public AcsConnectorPolicy acsConnectorPolicy = AcsConnectorPolicy.HTTP_ONLY;

    public int switchToBasModeTimeout;
    public int switchToVmModeTimeout;

    protected DockControllerSettingsAdto() { };

    public static DockControllerSettingsAdto defaultSettings() {
        var settings = new DockControllerSettingsAdto();
        settings.switchToBasModeTimeout = 2;
        settings.switchToVmModeTimeout = 2;
        return settings;
    }
}
