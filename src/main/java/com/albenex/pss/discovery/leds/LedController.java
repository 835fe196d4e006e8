/*
 * Drives the status LEDs from volatile state flags that other threads change through the setters.
 * A task on the shared executor runs every 50 ms, picks one pattern per LED from the current
 * flags, hands each to a StatusLeds object built on the same executor, then calls its tick. Losing
 * the connection while IPv4 is up, or losing IPv4, schedules a 10-second check that latches
 * notConnected or noIpv4 only if the state has not come back. Some pattern getters clear those
 * latches again.
 */
package com.albenex.pss.discovery.leds;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.albenex.pss.discovery.leds.LedAnimation.LedPattern;
import com.albenex.pss.discovery.leds.RGBLedAnimation.RGBLedPattern;

public class LedController {
  
  private static final long                 LED_TICK_RATE_MS = 50;
  private ScheduledExecutorService          executor;
  
  public static final long RESTART_DELAY_MS = 150;
  public static final long STATE_TIMEOUT_S = 10;
  
  /**
   * Caller threads write these flags and the executor task reads them; volatile makes each write
   * visible to the next tick without locking.
   */
  volatile boolean isSerialized, isConfigured, isUnconfigured, isConnected, notConnected, isRebooting, isIpv4,
      noIpv4, isDiscovery, isRestarting, isDumpingLogs, isRta;
  
  /**
   * Starts true and is cleared by any setDumpingLogs call; only USBUnplugged sets it back.
   */
  volatile boolean isUSBUnplugged=true;
  
  public LedController(ScheduledExecutorService executor) {
    this.executor = executor;
    leds = new StatusLeds(executor);
    // The doUpdate, conExpired and ipExpired fields are initialised before the constructor body
    // runs, so the Runnable is already set here, and leds is assigned first so the first run finds
    // it.
    executor.scheduleAtFixedRate(doUpdate, 0, LED_TICK_RATE_MS, TimeUnit.MILLISECONDS);
  }
  
  private Runnable doUpdate = new Runnable() {
    
    @Override
    public void run() {
      // Order matters because some getters clear latches. Network red reads noIpv4 before network
      // green may clear it, and video manager red reads notConnected before video manager green
      // may clear it.
      setSoloLed(getSoloPattern());
      setPowerLed(getPowerPattern());
      setSystemLed(getSystemPattern());
      setCommsLed(getCommsPattern());
      setSDPowerRedLed(getSDPowerRedPattern());
      setSDPowerGreenLed(getSDPowerGreenPattern());
      setSDNetworkRedLed(getSDNetworkRedPattern());
      setSDNetworkGreenLed(getSDNetworkGreenPattern());
      setSDVideoManagerRedLed(getSDVideoManagerRedPattern());
      setSDVideoManagerGreenLed(getSDVideoManagerGreenPattern());
      leds.tick();
    }
  };
  
  private StatusLeds leds;
  
  public void setSerialized(boolean isSerialized) {
    this.isSerialized = isSerialized;
  }
  
  public void setConfigured(boolean isConfigured) {
    this.isConfigured = isConfigured;
  }
  
  public void setUnconfigured(boolean isUnconfigured) {
    this.isUnconfigured = isUnconfigured;
  }
  
  public void setConnected(boolean isConnected) {
    this.isConnected = isConnected;
    // The expiry check is armed only while IPv4 is up. Each call schedules a fresh one-shot task
    // and none is cancelled, so a reconnect within 10 s is handled by the re-check in
    // setNotConnected.
    if (!isConnected && isIpv4) {
      executor.schedule(conExpired, STATE_TIMEOUT_S, TimeUnit.SECONDS);
    }
  }
  
  private Runnable conExpired = new Runnable() {
    @Override
    public void run() {
      setNotConnected();
    }
  };
  
  public void setNotConnected() {
    // If setConnected(true) arrived during the 10 s wait, the latch stays unset.
    if (!isConnected) {
      notConnected = true;
    }
  }
  
  public void setRebooting(boolean isRebooting) {
    this.isRebooting = isRebooting;
  }
  
  public void setIpv4(boolean isIpv4) {
    this.isIpv4 = isIpv4;
    if (!isIpv4) {
      // Uses the same one-shot timer as the connection check; setNoIpv4 latches only if IPv4 is
      // still down 10 s later.
      executor.schedule(ipExpired, STATE_TIMEOUT_S, TimeUnit.SECONDS);
    }
  }
  
  private Runnable ipExpired = new Runnable() {
    @Override
    public void run() {
      setNoIpv4();
    }
  };
  
  public void setNoIpv4() {
    if (!isIpv4) {
      noIpv4 = true;
    }
  }
  
  public void setDiscovery(boolean isDiscovery) {
    this.isDiscovery = isDiscovery;
  }
  
  public void setRestarting(boolean isRestarting) {
    this.isRestarting = isRestarting;
  }
  
  public void setDumpingLogs(boolean isDumpingLogs) {
    this.isDumpingLogs = isDumpingLogs;
    // Clears the unplugged flag whether dumping starts or stops. After a dump has started and
    // ended, the SD power green LED therefore fades until USBUnplugged is called.
    isUSBUnplugged=false;
  }
  public void USBUnplugged(){
	  isUSBUnplugged=true;
  }
  /**
   * Checks run in priority order: rebooting overrides dumping logs, which overrides serialized. An
   * unserialized unit blinks slowly.
   */
  private LedPattern getPowerPattern() {
    if (isRebooting) {
      return LedPattern.off;
    }
    else if (isDumpingLogs) {
      return LedPattern.fast_blink;
    }
    else if (isSerialized) {
      return LedPattern.on;
    }
    return LedPattern.slow_blink;
  }
  
  private LedPattern getSystemPattern() {
    if (isRebooting) {
      return LedPattern.off;
    }
    else if (isDumpingLogs) {
      return LedPattern.fast_blink;
    }
    else if (isSerialized) {
      return LedPattern.on;
    }
    return LedPattern.off;
  }
  
  /**
   * After reboot and log dump, the priority is connected, discovery, RTA, then configured and not
   * restarting. In that last case, slow blink means IPv4 is up and fast blink means it is not.
   */
  private LedPattern getCommsPattern() {
    if (isRebooting) {
      return LedPattern.off;
    }
    else if (isDumpingLogs) {
      return LedPattern.fast_blink;
    }
    else if (isConnected) {
      return LedPattern.on;
    }
    else if (isDiscovery) {
      return LedPattern.off_blink_on;
    }
    else if (isRta) {
      return LedPattern.off_double_blink;
    }
    else if (isConfigured && !isRestarting) {
      if (isIpv4) {
        return LedPattern.slow_blink;
      }
      else {
        return LedPattern.fast_blink;
      }
    }
    return LedPattern.off;
  }
  
  private LedPattern getSoloPattern() {
    if (isRebooting) {
      return LedPattern.off;
    }
    else if (isDumpingLogs) {
      return LedPattern.fast_blink;
    }
    else if (isConnected) {
      return LedPattern.triple_blink;
    }
    else if (isConfigured) {
      return LedPattern.quadruple_blink;
    }
    else if (isSerialized) {
      return LedPattern.double_blink;
    }
    return LedPattern.single_blink;
  }
  
  /************** SD RGB LED patterns ******************/
  
  private RGBLedPattern getSDPowerRedPattern() {
    if (isDumpingLogs) {
      return RGBLedPattern.blink;
    }
    else if (isUnconfigured) {
      return RGBLedPattern.on;
    }
    return RGBLedPattern.off;
  }
  
  private RGBLedPattern getSDPowerGreenPattern() {
	  // Dumping alternates orange and green. While the USB flag is set, an unconfigured unit shows
	  // orange and any other unit solid green. The LED fades only when the flag is clear and no
	  // dump is running.
	  if (isDumpingLogs || isUSBUnplugged) {
		 if(isDumpingLogs) {
			 return RGBLedPattern.orange_green_swap; 
	     }
     if (isUnconfigured) {
      return RGBLedPattern.orange_g;
     }
     return RGBLedPattern.on;
	  }
	  return RGBLedPattern.fade;
  }
  
  private RGBLedPattern getSDNetworkRedPattern() {
	  // An unserialized unit lights red whatever the other flags say.
	  if(!isSerialized){
		  return RGBLedPattern.on;
	  }
    if (isUnconfigured) {
      return RGBLedPattern.off;
    }
    if (noIpv4) {
      return RGBLedPattern.on;
    }
    return RGBLedPattern.off;
  }
  
  private RGBLedPattern getSDNetworkGreenPattern() {
    if (isUnconfigured) {
      return RGBLedPattern.off;
    }
    if (isIpv4) {
      // Having IPv4 clears the noIpv4 latch, so a later loss must wait out another 10 s timeout
      // before red shows again.
      noIpv4 = false;
      return RGBLedPattern.on;
    }
    if (isSerialized && noIpv4) {
      return RGBLedPattern.orange_g;
    }
    if(isSerialized && !isIpv4){
    	// A serialized unit without IPv4 whose noIpv4 latch is not yet set blinks green, and any
    	// set connection latch is dropped.
    	if(notConnected){
    		notConnected = false;
    	}
      return RGBLedPattern.blink;
    }
    return RGBLedPattern.off;
  }
  
  private RGBLedPattern getSDVideoManagerRedPattern() {
	  if(!isSerialized){
		  return RGBLedPattern.on;
	  }
    if (isUnconfigured) {
      return RGBLedPattern.off;
    }
    // Red shows only once the connection timeout has latched while IPv4 is still up.
    if (isIpv4 && notConnected) {
      return RGBLedPattern.on;
    }
    return RGBLedPattern.off;
  }
  
  private RGBLedPattern getSDVideoManagerGreenPattern() {
    if (isRebooting) {
      return RGBLedPattern.off;
    }
    if (isUnconfigured) {
      return RGBLedPattern.off;
    }
    if (isIpv4 && isConnected) {
      // A live connection clears the latch. While the latch is set the LED is orange, and during
      // the 10 s before it sets, the LED blinks green.
      notConnected = false;
      return RGBLedPattern.on;
    }
    if (isIpv4 && notConnected) {
      return RGBLedPattern.orange_g;
    }
    if (isIpv4 && !isConnected) {
      return RGBLedPattern.blink;
    }
    return RGBLedPattern.off;
  }
  
  /************** Toggle LED patterns ******************/
  
  private void setPowerLed(LedPattern pattern) {
    leds.setTogglePattern(LedType.power, pattern);
  }
  
  private void setSystemLed(LedPattern pattern) {
    leds.setTogglePattern(LedType.system, pattern);
  }
  
  private void setCommsLed(LedPattern pattern) {
    leds.setTogglePattern(LedType.comms, pattern);
  }
  
  private void setSoloLed(LedPattern pattern) {
    leds.setTogglePattern(LedType.solo, pattern);
  }
  
  /************** RGB LED patterns ******************/
  
  private void setSDPowerRedLed(RGBLedPattern pattern) {
    leds.setRGBPattern(LedType.sd_power_red, pattern);
  }
  
  private void setSDPowerGreenLed(RGBLedPattern pattern) {
    leds.setRGBPattern(LedType.sd_power_green, pattern);
  }
  
  private void setSDNetworkRedLed(RGBLedPattern pattern) {
    leds.setRGBPattern(LedType.sd_network_red, pattern);
  }
  
  private void setSDNetworkGreenLed(RGBLedPattern pattern) {
    leds.setRGBPattern(LedType.sd_network_green, pattern);
  }
  
  private void setSDVideoManagerRedLed(RGBLedPattern pattern) {
    leds.setRGBPattern(LedType.sd_videomanager_red, pattern);
  }
  
  private void setSDVideoManagerGreenLed(RGBLedPattern pattern) {
    leds.setRGBPattern(LedType.sd_videomanager_green, pattern);
  }
  
  public void shutDown() {
    leds.shutDown();
  }
  
  /**
   * Only the comms LED pattern reads this flag.
   */
  public void setRta(boolean isRta) {
    this.isRta = isRta;
  }
}
