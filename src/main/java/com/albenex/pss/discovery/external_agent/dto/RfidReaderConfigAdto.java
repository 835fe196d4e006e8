/*
 * Holds RFID reader settings. key may be null, and both frequency masks default to the same
 * eight-character value.
 */
package com.albenex.pss.discovery.external_agent.dto;

/** RFID reader configuration */
public class RfidReaderConfigAdto {
    public int dumpLevel;
    public int mode;
    public String key; // Nullable

    public String lowFrequencyMask = "FFFFFFFF";
    public String highFrequencyMask = "FFFFFFFF";

}
