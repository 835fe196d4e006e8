/*
 * Supplies dock controller identity and capability values for local runs. The device id and serial
 * come from the constructor; the MAC address, hardware revision, upload rate, version tail and
 * image id are fixed constants. BAS is reported as Disabled with no BAS logic, and BAS state and
 * configuration updates are ignored. Short id, proxy server port and BAS-active queries throw
 * UnsupportedOperationException.
 */
package com.albenex.pss.discovery.external_agent.local;

import com.albenex.pss.discovery.DockControllerConfiguration;
import com.albenex.pss.discovery.IntelligentChargerBase;
import com.albenex.pss.discovery.bas.BasLogic;
import com.albenex.pss.discovery.bas.DockControllerBasState;
import com.albenex.pss.discovery.external_agent.DockControllerBasConfiguration;

import java.util.List;

public class LocalIntelligentChargerBase implements IntelligentChargerBase {

  private final String did;
  private final String serial;

  public LocalIntelligentChargerBase(String did, String serial) {
    this.did = did;
    this.serial = serial;
  }

  @Override
  public String getDid() {
      return did;
  }

  @Override
  public String getSerialNumber() {
      return serial;
  }

  @Override
  public String getMacAddress() {
    return "01:02:03:04:05:06";
  }

  @Override
  public String getHardwareRevision() {
    return "E081";
  }

  @Override
  public Long getMaxUpload_bps() {
    return 1_000_000L;
  }

  @Override
  public String getSvnUrlTail() {
    return "V24.5.0";
  }

  @Override
  public String getImgUuid() {
    return "not-really-a-uid";
  }

  @Override
  public List<String> getUpgradeExtraHwRevs() {
    // Returns an immutable empty list, so callers cannot add revisions to it.
    return List.of();
  }

  @Override
  public DockControllerConfiguration getConfig() {
    // Each call builds a new default configuration, so changes made to a returned instance are not
    // seen by later calls.
    return new DockControllerConfiguration();
  }

  @Override
  public boolean agentConnectionTimeout() {
    return false;
  }

  @Override
  public DockControllerBasState getBasState() {
    return DockControllerBasState.Disabled;
  }

  /**
   * Ignores both arguments, so getBasState stays Disabled even when forceUpdate is true.
   */
  @Override
  public void updateBasState(DockControllerBasState dockControllerBasState, boolean forceUpdate) {}

  @Override
  public BasLogic getBasLogic() {
    return null;
  }

  @Override
  public void updateBasConfiguration(DockControllerBasConfiguration config) {}

  @Override
  public String getShortId() {
    throw new UnsupportedOperationException("getShortId unsupported on LocalIntelligentChargerBase");
  }

  @Override
  public int getDevagentProxyServerPort() {
    throw new UnsupportedOperationException("getDevagentProxyServerPort unsupported on LocalIntelligentChargerBase");
  }

  @Override
  public boolean isBasActive() {
    throw new UnsupportedOperationException("isBasActive unsupported on LocalIntelligentChargerBase");
  }

}
