/*
 * Callbacks for setting device info from a reader or from another configuration, and for reacting
 * to updated user data.
 */
package com.albenex.pss.discovery.bas.sync;

import java.io.Reader;

public interface Configuration {
    void setDeviceInfo(Reader reader);

    void usersUpdated();

    Object getDeviceInfo();

    void setDeviceInfo(Configuration configuration);
}
