/*
 * Contract for a named participant that exposes a millisecond timeout, a local flag, a
 * per-Controller scope check and callbacks for outcomes and badge events.
 */
package com.albenex.pss.discovery.bas.other;

public interface TouchAssignInitiator {

  String getName();

  boolean isDeviceInScope(Controller controller);

  long getCollectBadgeTimeoutMs();

  boolean isLocal();

  void notifyAssignSuccessful();

  void notifyFailed();

  void notifyBadgeRemoved(Controller controller);

  void notifyBadgeReturned(Controller controller);

  void notifySuccess();

}
