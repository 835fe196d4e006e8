/*
 * Implements the watchdog interface for local runs by logging each kick, periodic kick and
 * expected restart with its arguments, without timing or restarting anything.
 */
package com.albenex.pss.discovery.external_agent.local;

import com.albenex.pss.discovery.util.Watchdog;
import com.albenex.pss.util.Log;

public class LocalWatchdog implements Watchdog {

  private static final Log LOG = Log.makeLog();

  @Override
  public void kick(String reason) {
    LOG.info("kick: %s", reason);
  }

  @Override
  public void kickPeriodically(String reason, long time) {
    LOG.info("kickPeriodically: %s [%s]", reason, time);
  }

  @Override
  public void expectRestart(String reason) {
    LOG.info("expectRestart: %s", reason);
  }
}
