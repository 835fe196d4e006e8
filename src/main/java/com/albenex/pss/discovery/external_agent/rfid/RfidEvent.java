/*
 * A reader or controller event passed along as one object: its type and an untyped value that the
 * receiver must cast.
 */
package com.albenex.pss.discovery.external_agent.rfid;

public class RfidEvent
{
  public enum EventType
  {
    READER_EVENT_STATE_READY,
    READER_EVENT_INPUT_RECEIVED,
    CONTROLLER_EVENT_SUCCESS,
    CONTROLLER_EVENT_FAIL,
    CONTROLLER_EVENT_READY,
    CONTROLLER_EVENT_BEEP,
    ENABLE,
    DISABLE,
    SHUTDOWN
  }

  public final EventType type;
  public final Object    value;

  public RfidEvent( EventType type, Object value )
  {
    this.type = type;
    this.value = value;
  }
}
