/*
 * Empty interface whose instances are passed to TouchAssignInitiator's scope and badge callbacks.
 */
package com.albenex.pss.discovery.bas.other;

public interface Controller {
}
