/*
 * A single-method callback that receives the boolean outcome of a step. BasSyncGetHashDelegate
 * passes false when no hash set arrived.
 */
package com.albenex.pss.discovery.bas.sync;

public interface OnComplete {
    void complete(boolean result);
}
