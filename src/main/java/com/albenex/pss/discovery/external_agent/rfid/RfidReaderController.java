/*
 * Base class for RFID reader drivers that talk over a Netty channel and report to an
 * RfidReaderControllerListener. A subclass parses device traffic and calls tagDiscovered with each
 * tag id, then gets the outcome back through the abstract success, failure, awaitTag and
 * shortSuccess calls. Each tag read creates a ScanEvent, which is stored in currentEvent and
 * handed to the listener as the TouchAssignInitiator. Its notify callbacks act only while it is
 * still the current event, so a newer read or a disconnect silences older ones. Static helpers
 * check a mode and key pair and normalise a hex tag-type mask.
 */
package com.albenex.pss.discovery.external_agent.rfid;

import com.albenex.pss.discovery.bas.other.Controller;
import com.albenex.pss.discovery.bas.other.TouchAssignInitiator;
import com.albenex.pss.discovery.external_agent.dto.RfidReaderConfigAdto;
import com.albenex.pss.discovery.util.StringUtil;
import com.albenex.pss.util.Log;

import java.util.Locale;

import pss.io.netty.channel.Channel;

public abstract class RfidReaderController
{
  private static final Log  LOG          = Log.makeLog();
  /**
   * Returned by sanitizeTagTypeMask whenever the input is blank, has more than eight hex digits
   * after the prefix, or cannot be parsed as hex.
   */
  public final static String DEFAULT_MASK = "FFFFFFFF";

  protected static final int MODE_0 = 0;
  protected static final int MODE_1 = 1;
  protected static final int MODE_2 = 2;
  protected static final int MODE_3 = 3;
  protected static final int MODE_4 = 4;
  protected static final int MODE_5 = 5;
  protected static final int MODE_6 = 6;
  protected static final int MODE_7 = 7;

  protected Channel                           channel;
  private RfidReaderControllerListener        listener;
  /**
   * The ScanEvent of the most recent tag read; it is replaced on every tagDiscovered and cleared
   * by eventFinished or deviceDisconnected.
   */
  private ScanEvent                           currentEvent;

  /**
   * Returned by each ScanEvent as its badge-collect timeout of 15 seconds.
   */
  public static final long ASSIGN_COLLECT_TIMEOUT_DELAY_MS = 15000;
  /**
   * Lock-out durations in milliseconds that TWN3RfidReaderController attaches as values to its
   * failure and await-tag events.
   */
  protected final static long FAILURE_LOCK_OUT_MS = 5000;
  protected final static long SHORT_SUCCESS_LOCK_OUT_MS = 2000;

  /**
   * Initiator for one tag read. As an inner class, each callback can compare itself with the
   * enclosing controller's currentEvent and ignore calls once a newer read has replaced it.
   */
  class ScanEvent implements TouchAssignInitiator
  {
    RfidReaderController controller;
    
    public ScanEvent( RfidReaderController controller )
    {
      this.controller = controller;
    }
    
    @Override
    public String getName()
    {
      return "USB";
    }

    @Override
    public boolean isDeviceInScope(Controller device)
    {
      return true;
    }

    @Override
    public long getCollectBadgeTimeoutMs()
    {
      return RfidReaderController.ASSIGN_COLLECT_TIMEOUT_DELAY_MS;
    }

    @Override
    public boolean isLocal()
    {
      return true;
    }

    @Override
    public void notifyAssignSuccessful()
    {
      // Unlike the other callbacks, this one leaves the event current, so a later failure,
      // removal, return or success notification for the same read still reaches the controller.
      if (RfidReaderController.this.currentEvent == this)
      {
        LOG.info( "Touch assign success" );
        controller.success();
      }
    }

    @Override
    public void notifyFailed()
    {
      if (RfidReaderController.this.currentEvent == this)
      {
        LOG.info( "Touch assign failure" );
        controller.failure();
        eventFinished();
      }
    }

    @Override
    public void notifyBadgeRemoved(Controller device)
    {
      if (RfidReaderController.this.currentEvent == this)
      {
        LOG.info( "Device removed" );
        controller.awaitTag();
        eventFinished();
      }
    }

    @Override
    public void notifyBadgeReturned(Controller device)
    {
      if (RfidReaderController.this.currentEvent == this)
      {
        LOG.info( "Device automatically returned" );
        controller.awaitTag();
        eventFinished();
      }
    }

    @Override
    public void notifySuccess()
    {
      if (RfidReaderController.this.currentEvent == this)
      {
        LOG.info( "Notify success" );
        controller.shortSuccess();
        eventFinished();
      }
    }
    
    /**
     * Clearing currentEvent turns every further callback on this event into a no-op.
     */
    void eventFinished()
    {
      RfidReaderController.this.currentEvent = null;
    }
    
  }
  
  public RfidReaderController( Channel channel, RfidReaderControllerListener listener )
  {
    this.channel = channel;
    this.listener = listener;
  }

  /**
   * Notifies the listener that a device has been connected and is ready to be
   * used.
   */
  protected void started()
  {
    listener.rfidDeviceConnected( this );
  }

  /**
   * Called by the listener to signal that the device should be shut down.
   * Implementors must call the {@link #deviceDisconnected()} method when the
   * connection to the device has finally been terminated.
   */
  public void shutdown()
  {
    channel.close();
  }

  /**
   * Must be called by a subclass when a tag has been identified. Forwards this
   * information to the listener.
   * 
   * @param id
   *          the id of the discovered tag.
   */
  protected void tagDiscovered( String id )
  {
    // Replacing currentEvent here retires any earlier ScanEvent, whose callbacks then stop
    // reaching the controller.
    currentEvent = new ScanEvent(this);
    listener.rfidDeviceTagDiscovered( id, currentEvent );
  }

  /**
   * Must be called by a subclass when the connection to an rfid device has been
   * lost.
   */
  protected void deviceDisconnected()
  {
    // Cleared first, so a late callback from the last read can no longer drive a device that has
    // gone.
    currentEvent = null;
    listener.rfidDeviceDisconnected( this );
  }

  public abstract void messageReceived( String message );
  public abstract void success();
  public abstract void failure();
  public abstract void awaitTag();
  public abstract void shortSuccess();
  public abstract void enableDevice( boolean enable );
  public abstract void setConfig( RfidReaderConfigAdto rfidConfig );
  
  /**
   * Only MODE_1 and MODE_2 need a key, and it must be exactly twelve hex digits parsed in radix
   * 16. Twelve digits fit easily in a long. For example, mode 1 with a null key becomes the empty
   * string and fails. Mode 2 with a twelve-digit lowercase hex key passes after upper-casing.
   * Every other mode returns true whatever the key.
   */
  public static boolean validateConfig( int mode, String authKey )
  {
    authKey = (authKey == null ? "" : authKey.toUpperCase());
    if (mode == MODE_1 || mode == MODE_2)
    {
      try
      {
        if (StringUtil.isEmpty( authKey ) || (authKey.length() != 12))
        {
          // A failed length check is sent to the same catch as the NumberFormatException from a
          // non-hex key, so both give false.
          throw new Exception();
        }
        Long.valueOf( authKey, 16 );
      }
      catch (Exception e)
      {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Normalises a mask to exactly eight upper-case hex digits. For example, " 0xff " is trimmed,
   * upper-cased to "0XFF", stripped to "FF", parsed as 255 and returned as "000000FF".
   */
  public static String sanitizeTagTypeMask( String originalValue )
  {
    originalValue = StringUtil.trimToEmpty( originalValue );
    if ( StringUtil.isEmpty(originalValue) )
    {
      return DEFAULT_MASK;
    }
    
    originalValue = originalValue.toUpperCase( Locale.ROOT );
    // Only the leading prefix is removed, because replaceFirst runs only after startsWith has
    // matched it.
    if (originalValue.startsWith( "0X" ))
    {
      originalValue = originalValue.replaceFirst("0X", "");
    }
    
    // Values longer than eight digits get the default rather than being truncated.
    if ( originalValue.length() > 8 ) 
    {
      return DEFAULT_MASK;
    }
    try
    {
      Long num = Long.parseLong( originalValue,16 );
    
      return String.format( "%08X", num );
    }
    catch (NumberFormatException e)
    {
      LOG.error( e, "invalid rfid mask %s", originalValue );
      return DEFAULT_MASK;
    }
  }
}
