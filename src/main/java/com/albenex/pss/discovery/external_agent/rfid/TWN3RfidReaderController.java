/*
 * Drives an RFID reader over a Netty channel through a state machine run on one daemon worker
 * thread. Every public entry point, including device input from messageReceived and outcomes from
 * the ScanEvent callbacks, only puts an RfidEvent on a queue. The worker takes events one at a
 * time in handle, writes commands to the channel and, in most states, waits for an "S" reply
 * before the next step. A transition with a non-negative timeout arms a 40-second watchdog on a
 * Timer thread, which restarts the handshake from init_1 if it fires. A SHUTDOWN event or
 * shutdown() ends the loop, after which the worker reports the disconnection to the listener.
 */
package com.albenex.pss.discovery.external_agent.rfid;

import com.albenex.pss.discovery.external_agent.dto.RfidReaderConfigAdto;
import com.albenex.pss.discovery.util.StringUtil;
import com.albenex.pss.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import pss.io.netty.channel.Channel;

public class TWN3RfidReaderController extends RfidReaderController implements Runnable
{
  private static final Log LOG = Log.makeLog();

  private final static int BEEP_DELAY_MS = 200;
  private final static int STATE_TIMEOUT_MS = 40000;
  /**
   * The version replies accepted in init_2; read_1 also ignores any input equal to one of them
   * instead of taking it as a tag id.
   */
  private static final Set<String> supportedVersions;

  static
  {
    supportedVersions = new HashSet<String>();
    supportedVersions.add( "Mifare 1.11" );
    supportedVersions.add( "MifareNFC 1.06" );
    supportedVersions.add( "MifareNFC 1.07" );
    supportedVersions.add( "MultiISO 1.20" );
  }

  private Thread thread;
  /**
   * Unbounded, so callers never block on put; only runEventLoop on the worker thread drains it.
   */
  private BlockingQueue<RfidEvent> eventQueue = new LinkedBlockingQueue<RfidEvent>();
  /**
   * Written mostly by handle on the worker thread, but also by the watchdog task on the timer
   * thread.
   */
  private State state = State.init_1;
  private AtomicBoolean shutdown = new AtomicBoolean();
  /**
   * The tag id captured in read_1 and passed to tagDiscovered in read_2.
   */
  private String lastInput;
  /**
   * Extra low beeps still owed in fail_3. It is set to 2 after the first beep in fail_2, which
   * gives three beeps in all.
   */
  private int beepCount = 0;
  /**
   * The lock-out carried by the failure event; it is slept after the last fail beep and then reset
   * to 0.
   */
  private long delay = 0;
  private Timer timer;
  private TimerTask timerTask;
  private long threadId;
  /**
   * Tracks the latest ENABLE or DISABLE in every state. It starts false, so init_2 goes to
   * disabled unless an ENABLE is handled before the version reply.
   */
  private boolean enabled;

  public TWN3RfidReaderController( RfidReaderControllerListener listener, Channel channel )
  {
    super( channel, listener );

    // TODO: This initialization code doesn't belong in the constructor, can throw surprise
    //       exceptions!
    thread = new Thread( this );
    // As a daemon, the worker does not keep the JVM alive on its own.
    thread.setDaemon( true );
    threadId = thread.getId();
    thread.setName( "rfid-reader-" + threadId );
    thread.start();
    // The worker handles this first, moving from init_1 to init_2 and asking for the version; run
    // itself writes "." before looping.
    queueEvent( new RfidEvent( RfidEvent.EventType.READER_EVENT_STATE_READY, null ) );

    // The listener is told here directly rather than through started().
    listener.rfidDeviceConnected( this );
  }

  @Override
  public void success()
  {
    queueEvent( new RfidEvent( RfidEvent.EventType.CONTROLLER_EVENT_SUCCESS, null ) );
  }

  @Override
  public void failure()
  {
    // The failure lock-out travels as the event value and is slept in fail_3 after the beeps.
    queueEvent( new RfidEvent( RfidEvent.EventType.CONTROLLER_EVENT_FAIL, FAILURE_LOCK_OUT_MS ) );
  }

  @Override
  public void awaitTag()
  {
    // The value is slept in success_4 before the return to ready_1; read_3 ignores it and simply
    // restarts reading.
    queueEvent( new RfidEvent( RfidEvent.EventType.CONTROLLER_EVENT_READY, SHORT_SUCCESS_LOCK_OUT_MS ) );
  }
  
  @Override
  public void shortSuccess()
  {
    queueEvent( new RfidEvent( RfidEvent.EventType.CONTROLLER_EVENT_BEEP, null ) );    
  }
  
  @Override
  public void enableDevice( boolean enabled )
  {
    queueEvent( new RfidEvent( enabled ? RfidEvent.EventType.ENABLE : RfidEvent.EventType.DISABLE, null ) );        
  }
  
  @Override
  public void messageReceived( String message )
  {
    // Empty or null input is dropped, so every READER_EVENT_INPUT_RECEIVED that handle casts
    // carries a non-empty String.
    if (!StringUtil.isEmpty( message ))
    { 
      queueEvent( new RfidEvent( RfidEvent.EventType.READER_EVENT_INPUT_RECEIVED, message ) );
    }
  }
  
  @Override
  public void deviceDisconnected()
  {
    // Disconnection is processed on the worker; the listener is notified by run's finally block
    // once the loop ends.
    queueEvent( new RfidEvent( RfidEvent.EventType.SHUTDOWN, null ) );
  }

  @Override
  public void setConfig(RfidReaderConfigAdto rfidConfig)
  {
  }

  /**
   * Numbered states are sub-steps of one phase, and each usually waits for the "S" that answers
   * the command written on entering it. The _ready variants record that an await-tag request has
   * already arrived.
   */
  private enum State
  {
    init_1, init_2, init_3, ready_1, ready_2, // normal states
    read_1, read_2, read_3, // read states
    success_1, success_2, success_3, success_4, // success states
    success_1_ready, success_2_ready, success_3_ready, // success ready
                                                        // states
    fail_1, fail_2, fail_3, // fail states
    beep_1, // beep
    disabled; // disabled
  }

  private enum Led
  {
    /**
     * Two-digit ids that setLed concatenates into LED commands.
     */
    GREEN( "01" ), RED( "02" );

    private final String id;

    Led( String id )
    {
      this.id = id;
    }

    public String getValue()
    {
      return id;
    }
  };

  private enum LedFunction
  {
    OFF( "00" ), ON( "01" ), BLINK( "02" ), TOGGLE( "03" ), BLINKFAST( "04" );

    private final String id;

    LedFunction( String id )
    {
      this.id = id;
    }

    public String getValue()
    {
      return id;
    }
  };

  private enum BeepFunction
  {
    /**
     * Two-digit ids that beep appends to ":b".
     */
    LOW( "00" ), HIGH( "01" ), SUCCESS( "02" ), FAIL( "03" ), NO_BEEP( "04" ), LOW_LONG( "05" ), HIGH_LONG( "06" );

    private final String id;

    BeepFunction( String id )
    {
      this.id = id;
    }

    public String getValue()
    {
      return id;
    }
  };

  @Override
  public void run()
  {
    // Created on the worker thread, so its name is the worker's rfid-reader-<id> name plus
    // "-timer".
    timer = new Timer( Thread.currentThread().getName() + "-timer" );
    write( "." );
    
    try
    {
      runEventLoop();
    }
    catch (InterruptedException e)
    {
      if (!shutdown.get())
      {
        LOG.error( e, e.getMessage() );
      }
    }
    finally
    {
      // Runs however the loop ends. It calls the base implementation, which clears currentEvent
      // and notifies the listener; this class's override would only queue another SHUTDOWN.
      super.deviceDisconnected();
    }
  }

  /**
   * Used on shutdown. It cancels the pending watchdog and the Timer itself, after which nothing
   * more can be scheduled on it.
   */
  private void cancelTimers()
  {
    if (timerTask != null)
    {
      timerTask.cancel();
    }
    timer.cancel();
  }

  private void scheduleTimeout( long timeout )
  {
    // Runs on the timer thread and resets the machine straight to init_1, then repeats the startup
    // sequence: it writes "." and queues READY so init_1 asks for the version again.
    timerTask = new TimerTask()
    {

      @Override
      public void run()
      {
        LOG.info( "state timeout in state: " + state );
        transition( State.init_1 );
        write( "." );
        queueEvent( new RfidEvent( RfidEvent.EventType.READER_EVENT_STATE_READY, null ) );
      }
    };
    timer.schedule( timerTask, timeout );
  }

  private void cancelTimeout()
  {
    if (timerTask != null)
    {
      timerTask.cancel();
    }
  }

  private void transition( State state )
  {
    transition( state, 0 );
  }

  /**
   * The timeout argument only decides whether a watchdog is armed. Any value of 0 or more arms the
   * fixed STATE_TIMEOUT_MS, and -1 arms none. For example, fail_3 passes a delay of 5000 and still
   * gets a 40000 ms watchdog, while read_1 and disabled, entered with -1, can wait indefinitely.
   */
  private void transition( State state, long timeout )
  {
    LOG.trace( "transition: ( " + this.state + " ) -> ( " + state + " )" );
    // Cancelling first keeps at most one watchdog pending, so re-entering the same state restarts
    // its full 40 seconds.
    cancelTimeout();
    if (timeout >= 0)
    {
      scheduleTimeout( STATE_TIMEOUT_MS );
    }
    this.state = state;
  }

  private void doDisable()
  {
    LOG.info( "Disabling rfid reader" );
    // Entered with -1, so a disabled reader never times out back into the handshake.
    transition( State.disabled, -1 );
    setLed( Led.GREEN, LedFunction.BLINK );
    setLed( Led.RED, LedFunction.BLINK );
    write( "." );
  }

  private void handle( RfidEvent event ) throws InterruptedException
  {
    LOG.trace( "state: ( " + state + " ), event: ( " + event.type + " ), input: ( " + event.value + " )" );

    // SHUTDOWN is honoured in every state. Here shutdown runs on the worker, so it sets the flag
    // without joining itself, and the loop exits after this event.
    if (event.type == RfidEvent.EventType.SHUTDOWN) {
      LOG.info ( "Shutdown called due to SHUTDOWN_EVENT. ");
      shutdown();
      return;
    }
    // The flag is updated before dispatch, so the init_2 check sees the newest request.
    if (event.type == RfidEvent.EventType.DISABLE)
    {
      enabled = false;
    }
    else if (event.type == RfidEvent.EventType.ENABLE)
    {
      enabled = true;
    }
    switch (state)
    {
      case disabled:
      {
        // Only ENABLE leaves disabled. The red-LED command then starts the chain of "S" replies
        // from ready_1 through ready_2 to read_1.
        if (event.type == RfidEvent.EventType.ENABLE)
        {
          transition( State.ready_1 );
          setLed( Led.RED, LedFunction.OFF );
        }
        return;
      }
      case init_1:
      {
        if (event.type == RfidEvent.EventType.READER_EVENT_STATE_READY)
        {
          transition( State.init_2 );
          write( "v" );
        }
        return;
      }
      case init_2:
      {
        if (event.type == RfidEvent.EventType.READER_EVENT_INPUT_RECEIVED)
        {
          assert event.value.getClass() == String.class;
          String s = (String) event.value;
          // Removes every character outside printable ASCII (space through tilde), such as CR or
          // LF, so they cannot stop the reply matching the set.
          s = s.replaceAll( "[^ -~]", "" );
          if (supportedVersions.contains( s ))
          {
            if (enabled)
            {
              transition( State.init_3 );
            }
            else
            {
              doDisable();
            }
            // The same command follows whether or not the reader is enabled; disabled ignores the
            // reply.
            write( ":v04" );
          }
          else
          {
            // An unsupported reader stays in init_2 until the watchdog restarts the handshake.
            LOG.warn( "Unsupported RFID device: " + s );
          }
        }
        return;
      }
      case init_3:
      {
        if (event.type == RfidEvent.EventType.READER_EVENT_INPUT_RECEIVED)
        {
          assert event.value.getClass() == String.class;
          if (StringUtil.areEqual( (String) event.value, "S" ))
          {
            transition( State.ready_1 );
            setLed( Led.RED, LedFunction.OFF );
          }
        }
        else if (event.type == RfidEvent.EventType.DISABLE)
        {
          doDisable();
        }
        return;
      }
      case ready_1:
      {
        if (event.type == RfidEvent.EventType.READER_EVENT_INPUT_RECEIVED)
        {
          assert event.value.getClass() == String.class;
          if (StringUtil.areEqual( (String) event.value, "S" ))
          {
            transition( State.ready_2 );
            setLed( Led.GREEN, LedFunction.ON );
          }
        }
        else if (event.type == RfidEvent.EventType.DISABLE)
        {
          doDisable();
        }
        return;
      }
      case ready_2:
      {
        if (event.type == RfidEvent.EventType.READER_EVENT_INPUT_RECEIVED)
        {
          assert event.value.getClass() == String.class;
          if (StringUtil.areEqual( (String) event.value, "S" ))
          {
            // Entered with -1, so waiting for a tag has no time limit.
            transition( State.read_1, -1 );
            write( "c" );
          }
        }
        else if (event.type == RfidEvent.EventType.DISABLE)
        {
          doDisable();
        }
        return;
      }
      case read_1:
      {
        if (event.type == RfidEvent.EventType.READER_EVENT_INPUT_RECEIVED)
        {
          assert event.value.getClass() == String.class;
          // Input equal to a supported version string is ignored instead of being taken as a tag
          // id.
          if (supportedVersions.contains( event.value ))
          {
            return;
          }
          // Any other input is the tag id. After it is stored and "." is written, the case falls
          // through into read_2 with the same event.
          transition( State.read_2 );
          lastInput = (String) event.value;
          write( "." );
        }
        else
        {
          if (event.type == RfidEvent.EventType.DISABLE)
          {
            doDisable();
          }
          return;
        }
        // an input falls through into read_2
      }
      case read_2:
      {
        // Reached by fall-through from read_1, so tagDiscovered runs in the same handle call that
        // read the tag.
        if (event.type == RfidEvent.EventType.DISABLE)
        {
          doDisable();
        }
        else
        {
          transition( State.read_3 );
          // broadcast discovery of tag with id lastInput
          tagDiscovered( lastInput );
        }
        return;
      }
      case read_3:
      {
        // The verdict comes from ScanEvent callbacks: a removal or return queues READY, an assign
        // success queues SUCCESS, a failure queues FAIL, and a plain success queues BEEP.
        if (event.type == RfidEvent.EventType.CONTROLLER_EVENT_READY)
        {
          transition( State.read_1, -1 );
          write( "c" );
        }
        else if (event.type == RfidEvent.EventType.CONTROLLER_EVENT_SUCCESS)
        {
          transition( State.success_1 );
          beep( BeepFunction.SUCCESS );
        }
        else if (event.type == RfidEvent.EventType.CONTROLLER_EVENT_FAIL)
        {
          assert event.value.getClass() == Long.class;
          transition( State.fail_1 );
          delay = (Long) event.value;
          setLed( Led.RED, LedFunction.BLINKFAST );
        }
        else if (event.type == RfidEvent.EventType.CONTROLLER_EVENT_BEEP)
        {
          transition( State.beep_1 );
          beep( BeepFunction.LOW_LONG );
        }
        else if (event.type == RfidEvent.EventType.DISABLE)
        {
          doDisable();
        }
        return;
      }
      // Success runs three steps, each acknowledged by "S": red off, green blink, then success_4.
      // A READY arriving meanwhile switches to the _ready twin, so the sequence ends directly in
      // ready_1 after a fixed SHORT_SUCCESS_LOCK_OUT_MS pause instead of waiting in success_4.
      case success_1:
      case success_1_ready:
      {
        if (event.type == RfidEvent.EventType.READER_EVENT_INPUT_RECEIVED)
        {
          assert event.value.getClass() == String.class;
          if (StringUtil.areEqual( (String) event.value, "S" ))
          {
            transition( state == State.success_1 ? State.success_2 : State.success_2_ready );
            setLed( Led.RED, LedFunction.OFF );
          }
        }
        else if (event.type == RfidEvent.EventType.CONTROLLER_EVENT_READY)
        {
          transition( State.success_1_ready );
        }
        else if (event.type == RfidEvent.EventType.DISABLE)
        {
          doDisable();
        }
        return;
      }
      case success_2:
      case success_2_ready:
      {
        if (event.type == RfidEvent.EventType.READER_EVENT_INPUT_RECEIVED)
        {
          assert event.value.getClass() == String.class;
          if (StringUtil.areEqual( (String) event.value, "S" ))
          {
            transition( state == State.success_2 ? State.success_3 : State.success_3_ready );
            setLed( Led.GREEN, LedFunction.BLINK );
          }
        }
        else if (event.type == RfidEvent.EventType.CONTROLLER_EVENT_READY)
        {
          transition( State.success_2_ready );
        }
        else if (event.type == RfidEvent.EventType.DISABLE)
        {
          doDisable();
        }
        return;
      }
      case success_3:
      case success_3_ready:
      {
        if (event.type == RfidEvent.EventType.READER_EVENT_INPUT_RECEIVED)
        {
          assert event.value.getClass() == String.class;
          if (StringUtil.areEqual( (String) event.value, "S" ))
          {
            if (state == State.success_3)
            {
              transition( State.success_4 );
            }
            else
            {
              transition( State.ready_1 );
              // Blocks the worker for 2000 ms, so events queued meanwhile wait. The red-off
              // command that follows feeds the ready_1 chain.
              Thread.sleep( SHORT_SUCCESS_LOCK_OUT_MS );
              setLed( Led.RED, LedFunction.OFF );
            }
          }
        }
        else if (event.type == RfidEvent.EventType.CONTROLLER_EVENT_READY)
        {
          transition( State.success_3_ready );
        }
        else if (event.type == RfidEvent.EventType.DISABLE)
        {
          doDisable();
        }
        return;
      }
      case success_4:
      {
        // Waits, with no command outstanding, for READY. Its value, SHORT_SUCCESS_LOCK_OUT_MS from
        // awaitTag, is slept before the return to ready_1.
        if (event.type == RfidEvent.EventType.CONTROLLER_EVENT_READY)
        {
          assert event.value.getClass() == Long.class;
          transition( State.ready_1 );
          Thread.sleep( (Long) event.value );
          setLed( Led.RED, LedFunction.OFF );
        }
        else if (event.type == RfidEvent.EventType.DISABLE)
        {
          doDisable();
        }
        else if (event.type == RfidEvent.EventType.CONTROLLER_EVENT_SUCCESS)
        {
          // A repeated SUCCESS only restarts the watchdog.
          transition( State.success_4 );
        }
        return;
      }
      // The failure path has a step per "S" reply: red fast blink on entry, green off, three low
      // beeps BEEP_DELAY_MS apart, then the lock-out. For example, with a delay of 5000 the reader
      // returns to ready_1 after the reply to the third beep and a 5-second sleep.
      case fail_1:
      {
        if (event.type == RfidEvent.EventType.READER_EVENT_INPUT_RECEIVED)
        {
          assert event.value.getClass() == String.class;
          if (StringUtil.areEqual( (String) event.value, "S" ))
          {
            transition( State.fail_2 );
            setLed( Led.GREEN, LedFunction.OFF );
          }
        }
        else if (event.type == RfidEvent.EventType.DISABLE)
        {
          doDisable();
        }
        return;
      }
      case fail_2:
      {
        if (event.type == RfidEvent.EventType.READER_EVENT_INPUT_RECEIVED)
        {
          assert event.value.getClass() == String.class;
          if (StringUtil.areEqual( (String) event.value, "S" ))
          {
            transition( State.fail_3 );
            beep( BeepFunction.LOW );
            Thread.sleep( BEEP_DELAY_MS );
            // Two more beeps follow in fail_3. A count of 2 or 1 gives a beep and a decrement, and
            // 0 moves on.
            beepCount = 2;
          }
        }
        else if (event.type == RfidEvent.EventType.DISABLE)
        {
          doDisable();
        }
        return;
      }
      case fail_3:
      {
        if (event.type == RfidEvent.EventType.READER_EVENT_INPUT_RECEIVED)
        {
          assert event.value.getClass() == String.class;
          if (StringUtil.areEqual( (String) event.value, "S" ))
          {
            if (beepCount > 0)
            {
              // Re-entering fail_3 restarts its watchdog for the next reply.
              transition( State.fail_3 );
              beepCount--;
              beep( BeepFunction.LOW );
              Thread.sleep( BEEP_DELAY_MS );
            }
            else
            {
              // Here delay only arms the watchdog; the lock-out itself is the sleep that follows.
              transition( State.ready_1, delay );
              Thread.sleep( delay );
              delay = 0;
              setLed( Led.RED, LedFunction.OFF );
            }
          }
        }
        else if (event.type == RfidEvent.EventType.DISABLE)
        {
          doDisable();
        }
        return;
      }
      // After the short-success beep, the next "S" goes straight back to reading without any LED
      // steps.
      case beep_1:
      {
        if (event.type == RfidEvent.EventType.READER_EVENT_INPUT_RECEIVED)
        {
          assert event.value.getClass() == String.class;
          if (StringUtil.areEqual( (String) event.value, "S" ))
          {
            transition( State.read_1, -1 );
            write( "c" );
          }
        }
        else if (event.type == RfidEvent.EventType.DISABLE)
        {
          doDisable();
        }
        return;
      }
    }
  }

  private void runEventLoop() throws InterruptedException
  {
    // The flag is checked between events. A shutdown from another thread also interrupts take,
    // which ends the loop through run's catch.
    while (!shutdown.get())
    {
      handle( eventQueue.take() );
    }
  }

  @SuppressWarnings( "boxing" )
  public void queueEvent( RfidEvent event )
  {
    try
    {
      // The queue is unbounded, so put returns at once; if the caller is interrupted, the
      // exception is logged and the event is dropped.
      eventQueue.put( event );
    }
    catch (InterruptedException e)
    {
      LOG.error( e, e.getMessage() );
    }
  }

  public void write( String command )
  {
    // One-character commands are sent bare and longer ones get a trailing carriage return; for
    // example, "c" is sent as is and ":b02" as ":b02\r".
    if (command.length() == 1)
    {
      channel.writeAndFlush( command );
    }
    else
    {
      channel.writeAndFlush( command + "\r" );
    }
  }

  private void close()
  {
    cancelTimers();
  }

  /**
   * Unlike the base version, this does not close the channel. It cancels the timers, sets the flag
   * and, unless called on the worker, interrupts the worker and waits for it to notify the
   * listener.
   */
  @Override
  public synchronized void shutdown()
  {
    close();
    shutdown.set( true );
    try
    {
      // A SHUTDOWN event reaches here on the worker itself, and joining would then wait on its own
      // thread forever.
      if (thread != Thread.currentThread())
      {
        thread.interrupt(); // it may be waiting for an event
        thread.join();
      }
    }
    catch (InterruptedException e)
    {
      LOG.error( e, "unable to cleanly shutdown rfid reader session" );
    }
  }

  /**
   * For example, Led.GREEN with LedFunction.ON writes ":l0101" followed by a carriage return.
   */
  public void setLed( Led led, LedFunction ledFunction )
  {
    write( ":l" + led.getValue() + ledFunction.getValue() );
  }

  public void beep( BeepFunction beepFunction )
  {
    write( ":b" + beepFunction.getValue() );
  }
}
