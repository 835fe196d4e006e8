/*
 * Shared base for device controllers. It holds the device and creates a per-device executor on the
 * supplied scheduler. It forwards identity and readiness queries to that device. It also keeps the
 * pending timed-removal future, which the device manager sets and later cancels.
 */
package com.albenex.pss.discovery.device;

import com.albenex.pss.util.Log;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public abstract class BaseDeviceController implements DeviceController {

    private static final Log LOG=Log.makeLog ();

    protected DeviceExecutor executor;
    protected Device device;


    public BaseDeviceController (Device device, ScheduledExecutorService scheduler) {
        this.device=device;
        // The did is read once here, when the executor is created.
        this.executor=new DeviceExecutor (device.getDid (),scheduler);
    }

    @Override
    public Device getDevice () {
        return device;
    }

    @Override
    public String getDid () {
        return device.getDid ();
    }

    @Override
    public String getPath () {
        return device.getPath ();
    }

    @Override
    public boolean isReady () {
        return device.isReady ();
    }

    public void setReady (boolean ready) {
        device.setReady (ready);
    }

    protected ScheduledFuture<?> removalFuture;

    @Override
    public void setTimedRemovalFuture (ScheduledFuture<?> future) {
        // Setting a new future while one is already held only logs a warning, and the field then
        // holds the new future.
        if (removalFuture!=null)
            LOG.warn ("Tried to set new timed removal future while already had existing one");
        removalFuture=future;
    }


    @Override
    public void cancelTimedRemovalFuture () {
        if (removalFuture==null)
            return;
        // Cancels with interruption and clears the field, so a repeated call, or a call with
        // nothing set, returns immediately.
        removalFuture.cancel (true);
        removalFuture=null;
    }

}
