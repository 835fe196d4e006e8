/*
 * Names a dock controller by its did and short id. create copies both from an
 * IntelligentChargerBase at the time of the call.
 */
package com.albenex.pss.discovery.external_agent.dto;

import com.albenex.pss.discovery.IntelligentChargerBase;

/** Which dock controller a device sits in. */
public class DockControllerLocationAdto {
    public String did;
    public String shortId;

    public static DockControllerLocationAdto create(IntelligentChargerBase dockController) {
        var loc = new DockControllerLocationAdto();
        loc.did = dockController.getDid();
        loc.shortId = dockController.getShortId();
        return loc;
    }
}
