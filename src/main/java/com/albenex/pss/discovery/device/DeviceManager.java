/*
 * Tracks two views of devices. Device controllers are keyed by path and guarded by the map's own
 * monitor. Discovered PSS devices are guarded by devicesAccessLock, and updatePssDevices runs one
 * call at a time under devicesUpdateLock. Adds, removals and port changes are reported to the
 * registered DevicesListeners. Disconnects reported within five seconds of a USB reset carry the
 * USB_RESET reason.
 */
package com.albenex.pss.discovery.device;

import com.albenex.pss.discovery.discovery.Discovery;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceStatusChangeReason;
import com.albenex.pss.discovery.util.ObjectUtil;
import com.albenex.pss.discovery.util.StringUtil;
import com.albenex.pss.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Maintain list of connected devices.
 * An eh05 device can appear to be disconnected and then reconnect. In this case,
 * we need to keep the did information against the device.
 * When an eh05 device that already has a did is removed, its removal is scheduled;
 * if a device without a did comes back on the same path before that, it takes over
 * the did of the old device.
 */
public class DeviceManager implements DiscoveryListener {
    
    private static Log LOG=Log.makeLog ();
    
    private ScheduledExecutorService executor;
    private Discovery discovery;
    
    /**
     * Usable PSS devices. Each one gets this manager registered as its listener when it is first
     * added.
     */
    private List<PssDevice> pssDevices=new ArrayList<> ();
    /**
     * PSS devices seen flagged as unusable. A device leaves this list when it later arrives usable
     * and is not yet tracked.
     */
    private List<PssDevice> pssUnusableDevices=new ArrayList<> ();
    private List<Device> dcAgentCommsDevices=new ArrayList<> ();
    /**
     * Controllers keyed by path. The map itself is the lock for every controller operation below.
     */
    private Map<String,DeviceController> devices=new HashMap<> ();
    /**
     * Serialises whole updatePssDevices calls, including the listener notifications they make.
     */
    private Object devicesUpdateLock=new Object ();
    /**
     * Guards pssDevices, pssUnusableDevices and dcAgentCommsDevices, and is held only briefly.
     */
    private Object devicesAccessLock=new Object ();
    
    private List<DevicesListener> listeners=new ArrayList<> ();
    /**
     * Holds the USB reset window that notifyDisconnect reads to pick the disconnect reason.
     */
    private final UsbResetHandler usbResetHandler=new UsbResetHandler ();


    public DeviceManager (ScheduledExecutorService executor) {
        this.executor=executor;
    }

    public void shutDown () {
        // Stops discovery only when one has been set.
        if (discovery!=null)
            discovery.stop();
    }

    public void addListener (DevicesListener listener) {
        listeners.add (listener);
    }

    public void removeListener (DevicesListener listener) {
        listeners.remove (listener);
    }


    private void notifyConnect (PssDevice pss) {
        // Wraps the PSS device in a new Device for listeners.
        Device device=new Device (pss);
        notifyConnect(device);
    }


    private void notifyConnect (Device device) {
        for (DevicesListener listener : listeners) {
            listener.deviceConnected (device);
        }
    }


    private void notifyDisconnect (Device device) {
        for (DevicesListener listener : listeners) {
            // The reason is null outside a USB reset window.
            listener.deviceDisconnected(device,
                    usbResetHandler.resetInProgress ? ExternalAgentDeviceStatusChangeReason.USB_RESET : null);
        }
    }


    /**
     * Called back by PssDevice instances registered in updatePssDevices, and directly for port
     * changes found there.
     */
    @Override
    public void discoveryResponseUpdated (PssDevice pss) {
        for (DevicesListener listener : listeners)
            listener.discoveryResponseUpdated (new Device (pss));
    }


    public void addDevice (DeviceController controller) {
        synchronized (devices) {
            // A new controller at an occupied path always replaces the old one. The old
            // controller's pending removal is cancelled, and it is removed at once, with shutdown
            // and a disconnect notice if it was ready.
            DeviceController existing=devices.get (controller.getPath ());
            if (existing!=null) {
                // Example: an eh05 at path P with did D is unplugged, so removeDevice schedules
                // its removal. Within five seconds a new eh05 controller with no did appears at P.
                // The pending removal is cancelled, the old controller is removed now, and the new
                // device takes did D.
                if (existing.getDevice ().getType ()==Device.DeviceType.eh05 &&
                        controller.getDevice ().getType ()==Device.DeviceType.eh05 &&
                        !StringUtil.isEmpty (existing.getDid ()) &&
                        StringUtil.isEmpty (controller.getDid ())) {
                    existing.cancelTimedRemovalFuture ();
                    // doRemove locks the same map; Java monitors are reentrant, so this does not
                    // block.
                    doRemove (existing.getPath ());
                    // The did is copied after removal; the old controller object still answers
                    // getDid.
                    controller.getDevice ().setDid (existing.getDid ());
                    
                }
                else {
                    existing.cancelTimedRemovalFuture ();
                    doRemove (controller.getPath ());
                }
            }
            devices.put (controller.getPath (), controller);
            // Listeners hear of a controller only if it is ready when added; doRemove applies the
            // same rule for disconnect notices.
            if (controller.isReady ())
                notifyConnect (controller.getDevice ());
        }
    }


    public void removeDevice (final String path) {
        synchronized (devices) {
            DeviceController device=devices.get (path);
            // if eh05 and has already had a did attached then don't
            // do anything straight away, give it 5 seconds before removing
            // but cancel if its added back in as a new device within that time
            if (device.getDevice ().getType ()==Device.DeviceType.eh05 &&
                    !StringUtil.isEmpty (device.getDid ())) {
                // The task removes whatever controller is at the path when it runs. addDevice
                // cancels it if the path is re-added first.
                ScheduledFuture<?> future=executor.schedule (new Runnable () {
                    @Override
                    public void run () {
                        doRemove (path);
                    }
                }, 5, TimeUnit.SECONDS);
                device.setTimedRemovalFuture (future);
            }
            else
                doRemove (path);
        }
    }


    /**
     * Removing an absent path does nothing. The controller is shut down before listeners are told
     * it disconnected.
     */
    private void doRemove (String path) {
        synchronized (devices) {
            DeviceController controller=devices.remove (path);
            if (controller!=null) {    
                controller.shutdown ();
                if (controller.isReady ())
                    notifyDisconnect (controller.getDevice ());
            }
        }
    }


    public DeviceController getDeviceByPath (String path) {
        synchronized (devices) {
            return devices.get (path);
        }
    }


    /**
     * Linear scan that returns the first match in the map's iteration order, or null.
     */
    public DeviceController getDeviceByDid (final String did) {
        synchronized (devices) {
            for (Map.Entry<String,DeviceController> entry : devices.entrySet ()) {
                DeviceController device=entry.getValue ();
                if (StringUtil.areEqual (did, device.getDid ()))
                    return device;
            }
            return null;
        }
    }


    /**
     * Returns a new list holding only ready controllers, so callers may change it freely.
     */
    public List<DeviceController> getConnectedDevices () {
        synchronized (devices) {
            List<DeviceController> connectedDevices=new ArrayList<> ();
            for (Map.Entry<String,DeviceController> entry : devices.entrySet ()) {
                DeviceController device=entry.getValue ();
                if (device.isReady ())
                    connectedDevices.add (device);
            }
            return connectedDevices;
        }
    }


    /**
     * have been provided with a list of pss devices
     * figure out which ones are new, update existing ones if changed, and
     * tell listeners about added/updated/removed devices
     * @param adto the update holding the current list of pss devices
     */
    public void updatePssDevices (PssDevicesUpdateAdto adto) {
        // Worked example: tracked [A, B] and update [B, C]. A is removed and reported as
        // disconnected. B is checked for address and port changes. C is added and reported as
        // connected. List membership relies on PssDevice.equals.
        synchronized (devicesUpdateLock) {
            // The reset window opens before any disconnects in this same update are reported, so
            // they carry USB_RESET.
            if (adto.usbReset)
                usbResetHandler.resetTriggered ();
            List<PssDevice> removedDevices;
            List<PssDevice> addedDevices;
            List<PssDevice> updatedDevices;
            List<PssDevice> newUnusableDevices;
            PssDevice device,existing;
            // for any pss devices not in new list, remove them
            synchronized (devicesAccessLock) {
                // removedDevices starts as a copy of the tracked list and keeps only devices
                // absent from the update.
                removedDevices=new ArrayList<> (pssDevices);
                removedDevices.removeAll(adto.devices);
                pssDevices.removeAll(removedDevices);
                addedDevices=new ArrayList<> ();
                updatedDevices=new ArrayList<> ();
                newUnusableDevices=new ArrayList<> ();
                // now add in any new devices, and update addresses and ports for current devices
                for (int i=0;i<adto.devices.size ();i++) {
                    device=adto.devices.get (i);
                    // A device is logged as unusable only the first time it is seen unusable.
                    if (device.isUnusable() && !pssUnusableDevices.contains(device)){
                        pssUnusableDevices.add(device);
                        newUnusableDevices.add(device);
                    }
                    if (!pssDevices.contains (device)) {
                        // if the flag is set, device does not contain MAC/SN and can't be used for DC comms
                        if(device.isUnusable())
                            continue;
                        // else remove from pssUnusableDevices
                        pssUnusableDevices.remove(device);
                        device.addListener (this);
                        pssDevices.add (device);
                        addedDevices.add (device);
                    }
                    else { // have existing device
                        // The tracked instance is kept and updated in place, so its listener
                        // registration stays valid.
                        existing=pssDevices.get (pssDevices.indexOf (device));
                        // A tracked device that turns unusable is dropped and reported as a
                        // disconnect.
                        if(device.isUnusable()){
                            pssDevices.remove(device);
                            removedDevices.add(existing);
                        }
                        else {
                            if (!ObjectUtil.areEqual (existing.getIp4Address (),device.getIp4Address ()))
                                existing.setIp4Address(device.getIp4Address());
                            if (!ObjectUtil.areEqual (existing.getInterfaceIp4Address (),device.getInterfaceIp4Address ()))
                                existing.setInterfaceIp4Address (device.getInterfaceIp4Address ());
                            if (!ObjectUtil.areEqual (existing.getInterfaceIp6Address (),device.getInterfaceIp6Address ()))
                                existing.setInterfaceIp6Address (device.getInterfaceIp6Address ());
                            // Only port changes produce an update notice; address changes are
                            // applied silently.
                            if (existing.getHttpPort ()!=device.getHttpPort () ||
                                    existing.getSshPort ()!=device.getSshPort ()) {
                                existing.setPorts (device.getSshPort (), device.getHttpPort ());
                                updatedDevices.add (existing);
                            }
                        }
                    }
                }
            }

            // Notices are sent after devicesAccessLock is released, so listener callbacks do not
            // block list readers. devicesUpdateLock still keeps whole updates in order.
            for (PssDevice pss : removedDevices) {
                LOG.info ("Device removed [" + pss.getDid () + "]");
                notifyDisconnect(new Device (pss));
            }
            for (PssDevice pss : addedDevices) {
                LOG.info ("Device added [" + pss.getDid () + "] -> http(" + pss.getHttpPort () + "), ssh(" + pss.getSshPort () + ")");
                notifyConnect(pss);
            }
            for (PssDevice pss : updatedDevices) {
                LOG.info ("Device updated [" + pss.getDid () + "] -> http(" + pss.getHttpPort () + "), ssh(" + pss.getSshPort () + ")");
                discoveryResponseUpdated(pss);
            }
            for(PssDevice pss : newUnusableDevices){
                // device does not contain MAC/SN, flagged as unusable for dc comms
                LOG.info ("Device ["+pss.getIfName()+"] unusable, MAC and serial number missing");
            }
        }
    }


    /**
     * find and return a pss device based on its ip address
     */
    public PssDevice findPssDevice (InetAddress address) {
        synchronized (devicesAccessLock) {
            for (PssDevice device : pssDevices) {
                InetAddress deviceAddress=device.getIp4Address();
                // Devices with no IPv4 address are skipped rather than compared.
                if (deviceAddress!=null && deviceAddress.equals (address))
                    return device;
            }
            return null;
        }
    }


    /**
     * return pss device with given did
     */
    public PssDevice findPssDevice (String did) {
        synchronized (devicesAccessLock) {
            for (PssDevice device : pssDevices) {
                if (device.getDid ().equals (did))
                    return device;
            }
            return null;
        }
    }


    /**
     * return a copy of the list of pss devices
     */
    public List<PssDevice> getPssDevices () {
        synchronized (devicesAccessLock) {
            // Returns a copy, so iterating it needs no lock.
            return new ArrayList<> (pssDevices);
        }
    }


    public void addDcAgentCommsDevice (Device device) {
        synchronized (devicesAccessLock) {
            dcAgentCommsDevices.add (device);
        }
    }


    public void removeDcAgentCommsDevice (Device device) {
        synchronized (devicesAccessLock) {
            dcAgentCommsDevices.remove (device);
        }
    }
    

    public List<Device> getDcAgentCommsDevices () {
        synchronized (devicesAccessLock) {
            return new ArrayList<> (dcAgentCommsDevices);
        }
    }
    

    public boolean noPssDevices () {
        synchronized (devicesAccessLock) {
            return pssDevices.isEmpty ();
        }
    }

    
    /**
     * Each trigger restarts a five-second window. Example: triggers at t=0 s and t=3 s keep the
     * flag true until about t=8 s.
     */
    private class UsbResetHandler {
        
        /**
         * Volatile because notifyDisconnect reads it without holding the handler's monitor.
         */
        private volatile boolean resetInProgress;
        private ScheduledFuture<?> statusUpdateFuture;
        
        private synchronized void resetTriggered () {
            // Cancelling the earlier timer stops it from ending the new window early.
            if(statusUpdateFuture!=null)
                statusUpdateFuture.cancel(true);

            resetInProgress = true;
            
            statusUpdateFuture = executor.schedule(() -> {
                // Clearing takes the handler's monitor, so it cannot interleave with
                // resetTriggered.
                synchronized (UsbResetHandler.this) {
                    resetInProgress = false;
                    statusUpdateFuture = null;
                }
            }, 5, TimeUnit.SECONDS);

        }
        
    }
}
