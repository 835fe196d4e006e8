/*
 * Models one command for the agent: an int id, a CommandType and a set of optional parameter
 * fields that each command type fills in as it needs. The CommandType annotation names
 * unrecognised as its default. Results for a command are reported back as
 * ExternalAgentCommandResponseAdto, which carries an int id in the same form, through
 * commandComplete.
 */
package com.albenex.pss.discovery.external_agent.dto;

import com.albenex.pss.discovery.DockControllerConfiguration;
import com.albenex.pss.discovery.external_agent.DockControllerBasConfiguration;
import com.albenex.pss.discovery.util.json.JsonEnumUnrecognisedDefault;

public class ExternalAgentCommandAdto {

    @JsonEnumUnrecognisedDefault("unrecognised")
    public static enum CommandType {
        unrecognised,
        UPLOAD,
        DELETE_FILE,
        ASSIGN,
        UNASSIGN,
        DEVICE_IDLE,
        UPDATE_RFID_STATE,
        UPGRADE_FIRMWARE,
        RESTART,
        UPLOAD_LOGS,
        RATE_LIMIT,
        SET_DC_CONFIG,
        SET_RFID_CONFIG,
        SET_DC_BAS_CONFIG,
        DC_DISABLE_BAS,
        SET_DC_SETTINGS,
        ;
    }

    public static enum RfidState {
        SUCCESS,
        FAIL,
        REMOVED,
        RETURNED,
    }

    /**
     * This id is the number that commandComplete puts into the response it queues.
     */
    public int id;
    public CommandType type;
    public String did;
    public String file;
    public String url;
    public Long offset;
    public ExternalAgentDeviceMetadataAdto metadata;
    public Boolean touchAssigning; // Nullable
    public Boolean downloaded; // Nullable
    public RfidState rfidState;
    public String upgradeImageId;
    public RateLimitAdto rate;
    public DockControllerConfiguration dcConfig; // TODO just a plain type (e.g. int)
    public RfidReaderConfigAdto rfidConfig;
    public DockControllerBasConfiguration dcBasConfig;
    public DockControllerSettingsAdto dcSettings;

}
