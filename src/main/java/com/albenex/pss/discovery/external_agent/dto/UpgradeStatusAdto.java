/*
 * Reports upgrade progress through optional step and percent fields and a string of
 * single-character flags. The factories each build a typical state: idle sets i, downloading sets
 * d, reboot sets r, and unavailable sets none.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class UpgradeStatusAdto {

    public String stepKey; // Nullable
    public String stepText; // Nullable
    public Integer stepPercent; // Nullable
    public Integer overallPercent; // Nullable

    /**
     * Upgrade status flags, one character per flag.
     */
    public String flags;

    /**
     * Searches flags for the character passed as a code point. A null or empty flags string makes
     * every query false, and flags "id" would answer true for both accepting and downloading.
     */
    private boolean isFlagSet(int f) {
        return (this.flags != null) && (this.flags.indexOf(f) != -1);
    }

    public boolean isAcceptingUpgradeRequests() {
        return isFlagSet('i');
    }

    public boolean isDownloading() {
        return isFlagSet('d');
    }

    public boolean isRestartExpected() {
        return isFlagSet('r');
    }

    public static UpgradeStatusAdto idle() {
        var s = new UpgradeStatusAdto();
        s.flags = "i"; // idle
        return s;
    }

    public static UpgradeStatusAdto downloading(String key, String text) {
        var s = new UpgradeStatusAdto();
        s.flags = "d"; // downloading
        s.stepKey = key;
        s.stepText = text;
        return s;
    }

    public static UpgradeStatusAdto reboot() {
        var s = new UpgradeStatusAdto();
        s.flags = "r";
        s.stepKey = "upgradeReboot";
        s.stepText = "booting new firmware";
        return s;
    }

    /**
     * An empty but non-null flags string makes all three flag queries return false.
     */
    public static UpgradeStatusAdto unavailable() {
        var s = new UpgradeStatusAdto();
        s.flags = "";
        return s;
    }
}
