/*
 * Controls a device over a websocket. Each command carries a one-byte id cycling through 1..99,
 * its reply callback waits in commands, and onDeviceResponse dispatches the matching reply. Data
 * uploaded from the device arrives as binary frames whose first byte selects a registered Upload,
 * and reading pauses until each frame is written. A file listing fills the files and nameToId
 * caches, which uploads, metadata reads and deletes then rely on. Assignment writes metadata JSON
 * into the FIELDTRP.jsn and reassign files, and reading metadata uploads and parses them back.
 */
package com.albenex.pss.discovery.device;

import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceMetadataAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.discovery.external_agent.websocket.DeviceCommand;
import com.albenex.pss.discovery.external_agent.websocket.DeviceResponse;
import com.albenex.pss.discovery.external_agent.websocket.DeviceWebSocket;
import com.albenex.pss.discovery.external_agent.websocket.DeviceWebSocketListener;
import com.albenex.pss.discovery.external_agent.websocket.upload.FileUpload;
import com.albenex.pss.discovery.external_agent.websocket.upload.ProxyingUpload;
import com.albenex.pss.discovery.external_agent.websocket.upload.Upload;
import com.albenex.pss.discovery.external_agent.websocket.upload.UploadCallback;
import com.albenex.pss.discovery.ssh.json.BatteryStatus;
import com.albenex.pss.discovery.ssh.json.ChargerStatus;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import pss.com.google.gson.Gson;
import pss.com.google.gson.GsonBuilder;

public class WebSocketDeviceController extends BaseDeviceController implements DeviceController, DeviceWebSocketListener {

    private static final Log LOG = Log.makeLog();

    /**
     * Names of metadata files: they stay in the caches, so they can be read and deleted, but they
     * are left out of the lists given to callers.
     */
    private static List<String> metadataFiles = new ArrayList<>();
    private static final String SERIAL_FILE = "serial";
    private static final String FIELD_TRIP_FILE = "FIELDTRP.jsn";
    private static final String REASSIGN_FILE = "reassign";

    static {
        metadataFiles.add(SERIAL_FILE);
        metadataFiles.add(FIELD_TRIP_FILE);
        metadataFiles.add(REASSIGN_FILE);
    }

    private Gson gson = new GsonBuilder().create();

    private DeviceWebSocket webSocket;
    /**
     * Reply callbacks keyed by command id; an entry is removed when its reply arrives.
     */
    private Map<Byte, OnResponse> commands = new ConcurrentHashMap<>();
    /**
     * Active uploads keyed by upload id, which is the first byte of every binary frame.
     */
    private Map<Byte, Upload> uploads = new ConcurrentHashMap<>();
    private byte id;

    private Map<String, ExternalAgentFileAdto> files = new HashMap<>();
    /**
     * Maps a file name to the device's numeric file id, which upload and delete commands need; it
     * is kept in step with files by addFile and removeFile.
     */
    private Map<String, Long> nameToId = new HashMap<>();

    public WebSocketDeviceController(Device device,
                                     DeviceWebSocket webSocket,
                                     ScheduledExecutorService executor) {
        super(device, executor);

        this.webSocket = webSocket;
        webSocket.addListener(this);
    }

    /**
     * Copies the non-metadata records under the lock, so the caller gets a list it can use after
     * the lock is released.
     */
    private List<ExternalAgentFileAdto> getFiles() {
        List<ExternalAgentFileAdto> f;
        synchronized (this) {
            f = new ArrayList<>();
            for (Map.Entry<String, ExternalAgentFileAdto> entry : files.entrySet()) {
                if (!metadataFiles.contains(entry.getKey())) f.add(entry.getValue());
            }
        }

        return f;
    }

    public void setWebSocket(DeviceWebSocket webSocket) {
        this.webSocket = webSocket;
        webSocket.addListener(this);
    }

    /**
     * Cycles 1..99 and never returns 0: starting from 0 it gives 1, then 2, and after 99 it gives
     * 99 % 99 + 1 = 1 again.
     */
    private synchronized byte getNextId() {
        return id = (byte)(id % 99 + 1);

    }

    private synchronized void addFile(String file, long id, ExternalAgentFileAdto record) {
        files.put(file, record);
        nameToId.put(file, id);
    }

    private synchronized void removeFile(String file) {
        files.remove(file);
        nameToId.remove(file);
    }

    /**
     * Only the suffix check ignores case: "CLIP.AV" becomes "CLIP.avi" and "a.b.av" becomes
     * "a.b.avi".
     */
    public String fixExtension(String file) {
        if (file.toLowerCase().endsWith(".av")) {
            return file.substring(0, file.lastIndexOf('.')) + ".avi";
        }

        return file;
    }

    /**
     * Without rescan the cached list is handed over on the executor. With rescan a list command is
     * sent; on success both caches are rebuilt from the reply. Any failure passes null to the
     * callback.
     */
    @Override
    public void listFiles(boolean rescan, OnFiles callback) {
        try {

            if (!rescan) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFiles(getFiles());
                    }
                });
            } else {
                // Perform a fresh listing of all files
                doAsyncCommand(DeviceCommand.list(getNextId()), new OnResponse() {
                    @Override
                    public void onResponse(DeviceResponse response) {
                        if (!response.success) {
                            LOG.error("device " + getDid() + " failed to list files");
                            callback.onFiles(null);
                            return;
                        }

                        List<ExternalAgentFileAdto> fileList = new ArrayList<>();
                        // The caches are cleared before the reply is replayed, so files gone from
                        // the device also drop out of files and nameToId.
                        synchronized (WebSocketDeviceController.this) {
                            files.clear();
                            nameToId.clear();
                        }

                        for (DeviceResponse.FileRecord f : response.files) {
                            ExternalAgentFileAdto record = new ExternalAgentFileAdto();
                            record.deviceFile = f.file;
                            record.importFile = fixExtension(f.file);
                            record.size = f.fileSize;
                            record.startTimestamp = new Date(f.createTimestamp);

                            if (getDevice().getType() == Device.DeviceType.eh05) {
                                // eh05 start times are shifted back by one hour
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(record.startTimestamp);
                                cal.add(Calendar.HOUR, -1);
                                Date oneHourBack = cal.getTime();

                                LOG.info(String.format("Mangling start time for eh05 device from %d to %d (%s to %s)",
                                        record.startTimestamp.getTime(),
                                        oneHourBack.getTime(),
                                        record.startTimestamp,
                                        oneHourBack));

                                record.startTimestamp = oneHourBack;
                                // Sets bit 3 (value 8) on the record to mark its start time as
                                // adjusted, e.g. 10:00 stored as 09:00.
                                record.flags |= 1 << 3;
                            }

                            addFile(f.file, f.id, record);
                            // Metadata files are cached with their ids for later reads and deletes
                            // but are not returned.
                            if (!metadataFiles.contains(f.file)) fileList.add(record);
                        }
                        callback.onFiles(fileList);
                    }
                });
            }
        } catch (IOException e) {
            // A failed send is reported on the executor, not on the calling thread.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    LOG.error("failed to send list files command");
                    callback.onFiles(null);
                }
            });
        }
    }

    /**
     * Unregistering the upload id means any later frames with this id are dropped by onBinary.
     */
    private void uploadFailed(byte uploadId, OnError onError) {
        uploads.remove(uploadId);
        LOG.error("failed to start upload " + uploadId);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                onError.onError();
            }
        });
    }

    /**
     * Uses two ids from the same counter: commandId matches the reply and uploadId tags the binary
     * frames. complete fires once the device accepts the command, and the data then arrives
     * through onBinary.
     */
    private void asyncStartUpload(String file, Upload upload, long offset, Long length, OnComplete complete, OnError error) {
        Long fileId = nameToId.get(file);
        byte commandId = getNextId();
        final byte uploadId = getNextId();

        final Runnable cancellor = new Runnable() {
            @Override
            public void run() {
                try {
                    doAsyncCommand(DeviceCommand.cancelUpload(getNextId(), uploadId), new OnResponse() {
                        @Override
                        public void onResponse(DeviceResponse response) {
                            if (!response.success) {
                                LOG.error("failed to cancel upload" + uploadId);
                            } else {
                                LOG.error("upload cancelled");
                            }
                        }
                    });
                } catch (IOException e) {
                    LOG.error(e, "failed to cancel upload ");
                }
            }
        };

        upload.onCancel(cancellor);
        // Registered before the command is sent, so frames that arrive right after the acceptance
        // already find their upload.
        uploads.put(uploadId, upload);

        try {
            doAsyncCommand(DeviceCommand.uploadFile(
                    commandId,
                    uploadId,
                    fileId,
                    offset,
                    length), new OnResponse() {
                @Override
                public void onResponse(DeviceResponse response) {
                    if (!response.success) {
                        uploadFailed(uploadId, error);
                    } else {
                        complete.onComplete();
                    }
                }
            });
        } catch (IOException e) {
            uploadFailed(uploadId, error);
        }
    }

    /**
     * An uncached file yields empty metadata at once, on the calling thread. Otherwise the whole
     * file, sized from its cached record, is uploaded and parsed as JSON. A failed start also
     * yields empty metadata, so the callback always receives an object.
     */
    private void asyncReadMetadata(String file, OnMetadata callback) {
        if (!files.containsKey(file)) {
            callback.onMetadata(new ExternalAgentDeviceMetadataAdto());
            return;
        }

        final ExternalAgentFileAdto record = files.get(file);
        FileUpload upload = new FileUpload(executor, record.size);
        upload.onComplete(new FileUpload.OnUploadComplete() {
            @Override
            public void onUploadComplete(String data) {
                LOG.info(data);
                callback.onMetadata(gson.fromJson(data, ExternalAgentDeviceMetadataAdto.class));
            }
        });
        asyncStartUpload(file, upload, 0, null, new OnComplete() {
            @Override
            public void onComplete() {
                LOG.info(getDid() + " upload started " + file);
            }
        }, new OnError() {
            @Override
            public void onError() {
                callback.onMetadata(new ExternalAgentDeviceMetadataAdto());
            }
        });
    }

    /**
     * Reads the reassign file first and then FIELDTRP.jsn, one after the other, and hands over
     * reassignMetadata.merge(ftMetadata).
     */
    @Override
    public void readMetadata(OnMetadata callback) {
        asyncReadMetadata(REASSIGN_FILE, new OnMetadata() {
            @Override
            public void onMetadata(ExternalAgentDeviceMetadataAdto reassignMetadata) {
                asyncReadMetadata(FIELD_TRIP_FILE, new OnMetadata() {
                    @Override
                    public void onMetadata(ExternalAgentDeviceMetadataAdto ftMetadata) {
                        callback.onMetadata(reassignMetadata.merge(ftMetadata));
                    }
                });
            }
        });
    }

    /**
     * Writes the JSON to FIELDTRP.jsn and, only when metadata.reassign is true, then the same JSON
     * to the reassign file. complete fires after the last write, and a failure at either step
     * calls error without undoing the first write.
     */
    @Override
    public void assign(ExternalAgentDeviceMetadataAdto metadata, boolean advertise, OnComplete complete, OnError error) {
        final boolean reassign = metadata.reassign != null && metadata.reassign.booleanValue();

        final String m = gson.toJson(metadata);

        try {
            doAsyncCommand(DeviceCommand.writeFile(
                    getNextId(),
                    FIELD_TRIP_FILE,
                    m), new OnResponse() {
                @Override
                public void onResponse(DeviceResponse response) {
                    if (!response.success) {
                        error.onError();
                        return;
                    }
                    // The cached size is the UTF-8 byte count, which later uploads use as their
                    // length; "é" counts 2, not 1.
                    addFile(FIELD_TRIP_FILE, response.fileId, new ExternalAgentFileAdto(FIELD_TRIP_FILE, m.getBytes(StandardCharsets.UTF_8).length));

                    if (reassign) {
                        try {
                            doAsyncCommand(DeviceCommand.writeFile(
                                    getNextId(),
                                    REASSIGN_FILE,
                                    m), new OnResponse() {
                                @Override
                                public void onResponse(DeviceResponse response) {
                                    if (!response.success) {
                                        error.onError();
                                        return;
                                    }
                                    addFile(REASSIGN_FILE, response.fileId, new ExternalAgentFileAdto(REASSIGN_FILE, m.getBytes(StandardCharsets.UTF_8).length));
                                    complete.onComplete();
                                }
                            });
                        } catch (IOException e) {
                            error.onError();
                        }
                    } else {
                        complete.onComplete();
                    }
                }
            });
        } catch (IOException e) {
            error.onError();
        }
    }

    /**
     * Deletes FIELDTRP.jsn first; the reassign file is deleted only if its id is cached. If the
     * first delete fails, onError runs and the reassign file is left in place.
     */
    @Override
    public void unassign(OnComplete onComplete, OnError onError) {
        deleteFile(FIELD_TRIP_FILE, new OnComplete() {
            @Override
            public void onComplete() {
                if (nameToId.get(REASSIGN_FILE) != null) {
                    deleteFile(REASSIGN_FILE, new OnComplete() {
                        @Override
                        public void onComplete() {
                            onComplete.onComplete();
                        }
                    }, onError);
                } else {
                    onComplete.onComplete();
                }

            }
        }, onError);
    }

    @Override
    public void getFile(String file, long offset, Long length, OnUploadStarted uploadStarted, OnError error) {
        ExternalAgentFileAdto record = files.get(file);
        if (record == null) {
            LOG.warn("Could not find file " + file);
            executor.execute(error::onError);
            return;
        }

        // The expected length is the cached size minus the offset, e.g. 1000 - 200 = 800 bytes.
        final ProxyingUpload upload = new ProxyingUpload(record.size - offset);
        asyncStartUpload(file, upload, offset, length, new OnComplete() {
            @Override
            public void onComplete() {
                uploadStarted.onUploadStarted(upload.getContentProvider());
            }
        }, error);
    }

    /**
     * The file must have a cached id from a listing or a write, otherwise error runs on the
     * executor. On success the file leaves both caches before callback runs.
     */
    @Override
    public void deleteFile(final String file, OnComplete callback, final OnError error) {
        Runnable asyncError = new Runnable() {
            @Override
            public void run() {
                error.onError();
            }
        };

        Long id = nameToId.get(file);
        if (id == null) {
            LOG.warn("Could not find id for file " + file);
            executor.execute(asyncError);
            return;
        }

        try {
            doAsyncCommand(DeviceCommand.deleteFile(getNextId(), id), new OnResponse() {
                @Override
                public void onResponse(DeviceResponse response) {
                    if (!response.success) {
                        LOG.warn("Failed to delete file " + file);
                        error.onError();
                        return;
                    }

                    removeFile(file);
                    callback.onComplete();
                }
            });

        } catch (IOException e) {
            LOG.error(e, "Failed to delete file %s", file);
            executor.execute(asyncError);
        }
    }

    /**
     * The callback is stored before sending, so a reply that arrives quickly still finds it.
     */
    private void doAsyncCommand(DeviceCommand command, OnResponse onResponse) throws IOException {
        commands.put(command.id, onResponse);
        webSocket.sendCommand(command);
    }

    /**
     * After the id byte is read, the buffer's remaining bytes are the frame's data and go to the
     * upload; frames for unknown ids are logged and dropped.
     */
    @Override
    public void onBinary(byte[] payload, int offset, int len) {
        ByteBuffer buffer = ByteBuffer.wrap(payload, offset, len);
        final byte id = buffer.get();
        final Upload upload = uploads.get(id);
        if (upload == null) {
            LOG.error("upload not found for id " + id);
            return;
        }

        // Block any more data from coming in until this frame
        // has been written to its destination
        webSocket.suspend();

		// This callback runs for success and failure alike, so resume is reached in both cases; a
		// finished upload is unregistered so its id can be reused.
		upload.offer(buffer, new UploadCallback((e)-> {
            if (e != null) {
            	LOG.error(e);
            	upload.close();
            }
            
            if (upload.isComplete()) {
                uploads.remove(id);
            }
            
            webSocket.resume();
		}));
    }

    /**
     * The reply id is narrowed to a byte to match the map key, and removing the entry means each
     * callback runs at most once.
     */
    @Override
    public void onDeviceResponse(DeviceResponse response) {
        commands.remove(Byte.valueOf((byte)response.id)).onResponse(response);
    }

    @Override
    public void updateDevice(Device device) {
        // N/A
    }

    /**
     * No device work is needed here; completion is simply scheduled on the executor.
     */
    @Override
    public void idle(OnComplete complete) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                complete.onComplete();
            }
        });
    }

    @Override
    public void shutdown() {
        LOG.info(getDid() + ": Shutdown");
    }

    /**
     * Always reports a fixed status built from ChargerStatus.done.
     */
    @Override
    public BatteryStatus getBatteryStatus() {
        return new BatteryStatus(ChargerStatus.done);
    }

    public interface OnResponse {
        void onResponse(DeviceResponse response);
    }
}
