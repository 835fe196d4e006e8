/*
 * Callback contract through which an RFID reader controller reports its connection, each
 * discovered tag with its assign initiator, and its disconnection.
 */
package com.albenex.pss.discovery.external_agent.rfid;

import com.albenex.pss.discovery.bas.other.TouchAssignInitiator;

public interface RfidReaderControllerListener
{
  public void rfidDeviceConnected( RfidReaderController controller );
  void rfidDeviceTagDiscovered( String tagId, TouchAssignInitiator triggerEvent );
  public void rfidDeviceDisconnected( RfidReaderController controller );
}
