/*
 * Declares what a dock controller exposes: identity and hardware getters, its configuration, the
 * agent connection timeout check, BAS state, logic and configuration updates, a short id, the
 * devagent proxy port and whether BAS is active.
 */
package com.albenex.pss.discovery;

import com.albenex.pss.discovery.bas.BasLogic;
import com.albenex.pss.discovery.bas.DockControllerBasState;
import com.albenex.pss.discovery.external_agent.DockControllerBasConfiguration;

import java.util.List;

public interface IntelligentChargerBase {

    String getDid();
    String getSerialNumber();
    String getMacAddress();
    String getHardwareRevision();
    Long getMaxUpload_bps();
    String getSvnUrlTail();
    String getImgUuid();
    List<String> getUpgradeExtraHwRevs();

    /**
     * Gets the configuration.
     */
    DockControllerConfiguration getConfig();
    /**
     * returns true if the agent connection has timed out
     */
    boolean agentConnectionTimeout();

    DockControllerBasState getBasState();

    void updateBasState(DockControllerBasState basState, boolean forceUpdate);

    BasLogic getBasLogic();

    void updateBasConfiguration(DockControllerBasConfiguration configuration);

    String getShortId();

    int getDevagentProxyServerPort();

    boolean isBasActive();

}
