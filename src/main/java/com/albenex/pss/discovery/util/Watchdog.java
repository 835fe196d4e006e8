package com.albenex.pss.discovery.util;

/**
 * The system watchdog: kicked by the parts of the program that must stay alive.
 */
public interface Watchdog
{
    /** Kick the watchdog once. */
    void kick(String who);

    /** Keep the watchdog kicked for the next secs seconds. */
    void kickPeriodically(String who, long secs);

    /** A restart is coming: stop kicking. */
    void expectRestart(String who);
}
