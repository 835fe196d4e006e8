/*
 * Names the capabilities an external agent can have, from file upload and device configuration to
 * dock controller and certificate operations, with unrecognised as the first constant.
 */
package com.albenex.pss.discovery.external_agent.dto;

public enum ExternalAgentCapability {
    unrecognised,
    device_configuration,
    upload_file,
    delete_file,
    upload_idle, // TODO rename upload_idle_files?
    save_object,
    assign, // TODO rename assign_file?
    rfid,
    firmware_upgrade,
    restart,
    upload_logs,
    factory_reset,
    rate_limit,
    configure_dc,
    upload_absolute_url,
    ws_stream,
    rec_ctl,
    set_rfid_config,
    ble_pairing_db,
    file_signing,
    generate_certificate,
    upload_file_push,
    fips,
    get_state_capture,
    bas_dc,
    web_rtc,
    ratf,
    dc_settings,
    ;
}
