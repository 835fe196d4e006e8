/*
 * Holds one ConfigurationState each for the Profile, User and Jar data, and each starts at
 * UpdateRequired. isReady is true only when all three are Synchronised.
 */
package com.albenex.pss.discovery.bas.sync;

import com.albenex.pss.discovery.bas.DataType;

public class BasSyncState {

    public enum ConfigurationState {
        MissingHash,
        UpdateRequired,
        Synchronised,
        Loading, AvailableInTemp
    }

    private ConfigurationState usersState = ConfigurationState.UpdateRequired;
    private ConfigurationState deviceInfoState = ConfigurationState.UpdateRequired;
    private ConfigurationState jarState = ConfigurationState.UpdateRequired;

    /**
     * A type not listed in this switch leaves every state unchanged.
     */
    public final void setStatus(DataType type, ConfigurationState state) {
        switch (type) {
            case Profile:
                deviceInfoState = state;
                break;
            case User:
                usersState = state;
                break;
            case Jar:
                jarState = state;
                break;
        }
    }

    /**
     * Every type other than Profile or User reads the Jar state.
     */
    public final ConfigurationState getStatus(DataType type) {
        switch (type) {
            case Profile:
                return deviceInfoState;
            case User:
                return usersState;
            default:
                return jarState;
        }
    }

    public final boolean isReady() {
        return jarState == ConfigurationState.Synchronised && usersState == ConfigurationState.Synchronised && deviceInfoState == ConfigurationState.Synchronised;
    }
}
