/*
 * Contract for device controllers. It covers identity and readiness queries plus asynchronous
 * operations: metadata read, file listing, assign and unassign, file fetch and delete, and idle.
 * These report back through the nested single-method callback interfaces. It also has shutdown, a
 * synchronous battery query, and the timed-removal hooks.
 */
package com.albenex.pss.discovery.device;

import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceMetadataAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.discovery.ssh.json.BatteryStatus;
import com.albenex.pss.discovery.util.jetty.CancellableContentProvider;

import java.util.List;
import java.util.concurrent.ScheduledFuture;

public interface DeviceController {

    interface OnMetadata {
        void onMetadata (ExternalAgentDeviceMetadataAdto metadata);
    }

    interface OnFiles {
        void onFiles (List<ExternalAgentFileAdto> files);
    }

    interface OnUploadStarted {
        void onUploadStarted (CancellableContentProvider provider);
    }

    interface OnError {
        void onError ();
    }

    interface OnComplete {
        void onComplete ();
    }

    Device getDevice ();

    void updateDevice (Device device);

    String getDid ();

    String getPath ();

    boolean isReady ();

    void readMetadata (OnMetadata onMetadata);

    void listFiles (boolean rescan,OnFiles onFiles);

    void assign (ExternalAgentDeviceMetadataAdto metadataAdto,boolean reboot,OnComplete onComplete,OnError onError);
    void unassign (OnComplete onComplete,OnError onError);
    /**
     * The length is a boxed Long, so a caller can pass null instead of a length.
     */
    void getFile (String path,long offset,Long length,OnUploadStarted onUploadStarted,OnError onError);
    void deleteFile (String deviceFile,OnComplete onComplete,OnError onError);

    BatteryStatus getBatteryStatus ();
    void idle (OnComplete onComplete);
    void shutdown ();

    /**
     * The device manager sets this when it delays removal of an eh05 device that has a did. It
     * cancels it when a controller for the same path is added again.
     */
    void setTimedRemovalFuture (ScheduledFuture<?> timedRemoval);
    void cancelTimedRemovalFuture();

}
