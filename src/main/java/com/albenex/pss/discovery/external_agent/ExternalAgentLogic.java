/*
 * Defines the operations of the external agent's logic: receiving status and commands, recording
 * command outcomes, handling connection lifecycle events, holding the BAS support flag and status
 * listener, and giving access to the polling client, device manager, dock controller and
 * connection settings.
 */
package com.albenex.pss.discovery.external_agent;

import com.albenex.pss.discovery.IntelligentChargerBase;
import com.albenex.pss.discovery.bas.BasStatusListener;
import com.albenex.pss.discovery.device.DeviceManager;
import com.albenex.pss.discovery.external_agent.dto.FeedEventAdto;

public interface ExternalAgentLogic {

    ExternalAgentPollingClient getBasClient();

    void statusReceived();

    void commandsReceived(FeedEventAdto feedEvent);

    void commandComplete(int id, boolean success);

    int getMaxConnectTimeSecs();

    String getAgentId();

    DeviceManager getDeviceManager();

    IntelligentChargerBase getDockController();

    boolean shouldClientLogConnectionErrors();

    boolean isBasSupported();

    void setBasSupported(boolean basSupported);

    BasStatusListener getBasStatusListener();

    void connected();

    void disconnected();

    void connectionFailed();
}
