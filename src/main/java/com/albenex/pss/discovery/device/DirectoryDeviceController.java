/*
 * Device controller backed by a local directory. Regular files directly under the root, except the
 * metadata dot-files, are listed as device files. Assignment metadata is kept as JSON in those
 * dot-files. File content is served through a range content provider. Each public operation runs
 * on the device executor and answers through its callbacks.
 */
package com.albenex.pss.discovery.device;

import com.albenex.pss.discovery.external_agent.dto.ExternalAgentDeviceMetadataAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.discovery.ssh.json.BatteryStatus;
import com.albenex.pss.discovery.ssh.json.ChargerStatus;
import com.albenex.pss.discovery.util.StringUtil;
import com.albenex.pss.discovery.util.jetty.PathRangeContentProvider;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import pss.com.google.gson.Gson;
import pss.com.google.gson.GsonBuilder;

public class DirectoryDeviceController extends BaseDeviceController implements DeviceController {

    private static Log LOG=Log.makeLog ();
    private static Gson gson=new GsonBuilder ().create ();
    /**
     * Names excluded from file listings; they match the three constants below.
     */
    private static List<String> metadataFiles=new ArrayList<> ();
    static {
        metadataFiles.add(".serial");
        metadataFiles.add(".fieldtrip");
        metadataFiles.add(".reassign");
    }

    private static final String SERIAL_FILE=".serial";
    private static final String FIELD_TRIP_FILE=".fieldtrip";
    private static final String REASSIGN_FILE=".reassign";

    Path root;
    /**
     * Result of the latest scan; null until scan first runs.
     */
    List<ExternalAgentFileAdto> files;


    public DirectoryDeviceController (Device device, ScheduledExecutorService executor) {
        super (device,executor);
        root=Paths.get (device.getPath ());
    }


    private List<ExternalAgentFileAdto> getFiles() {
        return files;
    }


    private List<ExternalAgentFileAdto> scan() throws IOException {
        files=new ArrayList<> ();
        // The directory stream is not recursive, so files in subdirectories are never listed.
        try (DirectoryStream<Path> stream=Files.newDirectoryStream (root);) {
            for (Path file : stream) {
                if (Files.isDirectory (file))
                    continue;
                if (metadataFiles.contains (file.getFileName ().toString ()))
                    continue;
                ExternalAgentFileAdto record=new ExternalAgentFileAdto ();
                // The name relative to the root, e.g. root /mnt/dev and file /mnt/dev/a.log give
                // a.log. Both name counts come from the same root, so they line up.
                record.deviceFile=file.subpath(root.getNameCount(),file.getNameCount ()).toString ();
                record.importFile=record.deviceFile;
                record.size=Files.size (file);
                record.startTimestamp=new Date (Files.getLastModifiedTime (file).toMillis ());
                // The suffix picks the flag: ".ignore" gives 0, ".delete" gives 2, anything else
                // 1, e.g. x.delete is 2.
                if (record.deviceFile.endsWith (".ignore"))
                    record.flags=0;
                else if (record.deviceFile.endsWith (".delete"))
                    record.flags=2;
                else
                    record.flags=1;
                files.add (record);

            }
        }
        return files;
    }


    @Override
    public void updateDevice (Device device) {
        LOG.info ("Update DirectoryDeviceController not required.");
    }


    @Override
    public void idle (final OnComplete onComplete) {
        // Nothing to idle; the callback just runs on the executor.
        executor.execute (new Runnable () {
            @Override
            public void run () {
                onComplete.onComplete ();
            }
        });
    }


    @Override
    public void shutdown () {
        LOG.info (getDid ()+": Shutdown");
    }


    @Override
    public BatteryStatus getBatteryStatus () {
        // A directory has no battery, so the charger status is always done.
        return new BatteryStatus (ChargerStatus.done);
    }


    @Override
    public void listFiles (final boolean rescan,final OnFiles onFiles) {
        executor.execute (new Runnable () {
            @Override
            public void run () {
                // Without rescan the cached list is returned, which is null if no scan has run
                // yet.
                if (!rescan) {
                    onFiles.onFiles (getFiles());
                    return;
                }
                try {
                    onFiles.onFiles (scan());
                } catch (IOException e) {
                    LOG.error (e, "Error accessing device %s", getDid ());
                    // A failed scan is reported as a null list.
                    onFiles.onFiles(null);
                }
            }
        });

    }


    /**
     * Returns null when the file is missing, unreadable or blank.
     */
    private ExternalAgentDeviceMetadataAdto readMetadata (String name) {
        String data=readFile (name);
        if (!StringUtil.isEmpty (data))
            return gson.fromJson (data, ExternalAgentDeviceMetadataAdto.class);
        return null;
    }


    /**
     * Starts from an empty object and merges the reassign file, then the field trip file, in that
     * order; a missing file is skipped.
     */
    private ExternalAgentDeviceMetadataAdto readMetadata () throws IOException {
        ExternalAgentDeviceMetadataAdto metadata=new ExternalAgentDeviceMetadataAdto ();
        ExternalAgentDeviceMetadataAdto reassign=readMetadata (REASSIGN_FILE);
        if (reassign!=null)
            metadata.merge (reassign);
        ExternalAgentDeviceMetadataAdto fieldTrip=readMetadata (FIELD_TRIP_FILE);
        if (fieldTrip!=null)
            metadata.merge (fieldTrip);

        return metadata;
    }


    @Override
    public void readMetadata (final OnMetadata onMetadata) {
        executor.execute (new Runnable () {
            @Override
            public void run () {
                try {
                    onMetadata.onMetadata(readMetadata());
                } catch (IOException e) {
                    // An IOException yields an empty metadata object rather than an error
                    // callback.
                    onMetadata.onMetadata(new ExternalAgentDeviceMetadataAdto());
                }
            }
        });
    }


    @Override
    public void assign (final ExternalAgentDeviceMetadataAdto metadata,boolean reboot,
                        final OnComplete onComplete, final OnError onError) {
        executor.execute (new Runnable () {
            @Override
            public void run () {
                try {
                    // When reassign is true, the full metadata goes to the reassign file. The flag
                    // is then nulled on the caller's object, so the Gson output for the field trip
                    // file leaves it out. Gson drops null fields by default.
                    if (metadata.reassign!=null && metadata.reassign){
                        writeFile(REASSIGN_FILE,gson.toJson(metadata));
                        metadata.reassign=null;
                    }
                    writeFile(FIELD_TRIP_FILE,gson.toJson(metadata));
                    onComplete.onComplete ();
                } catch (IOException e) {
                    LOG.error ("Failed to assign device "+getDid());
                    onError.onError ();
                }
            }
        });
    }


    /**
     * Deletes only the two assignment files; a missing file is skipped and the serial file is
     * kept.
     */
    private void unassign() throws IOException {
        deleteFile(REASSIGN_FILE);
        deleteFile(FIELD_TRIP_FILE);
    }




    @Override
    public void unassign (final OnComplete onComplete, final OnError onError) {
        executor.execute (new Runnable () {
            @Override
            public void run () {
                try {
                    unassign();
                    onComplete.onComplete ();
                } catch (IOException e) {
                    onError.onError ();
                }
            }
        });

    }


    @Override
    public void getFile (String file,long offset,Long length,
                         OnUploadStarted onUploadStarted,OnError onError) {
        executor.execute (new Runnable () {
            @Override
            public void run () {
                Path p=null;
                try {
                    // A path that escapes the root throws here and reaches the error callback.
                    // Offset and length pass straight to the provider.
                    p=resolveDeviceFile(file);
                    onUploadStarted.onUploadStarted (new PathRangeContentProvider (p,offset,length));
                } catch (IOException e) {
                    LOG.error (getDid ()+" failed to start upload "+file+" "+p);
                    onError.onError ();
                }

            }
        });
    }


    private void deleteFile (String file) throws IOException {

            Path actualPath=resolveDeviceFile(file);
            if (Files.exists (actualPath))
                Files.delete (actualPath);

    }


    /**
     * Example: root dev and file ../x resolve outside the base and throw, while sub/../a.log
     * resolves to dev/a.log and passes. Path.startsWith compares whole name elements, so a sibling
     * directory devX does not count as inside dev.
     */
    private Path resolveDeviceFile (String file) throws IOException {
        Path base=root.toAbsolutePath ().normalize ();
        Path resolved=base.resolve (file).normalize ();
        if (!resolved.startsWith (base))
            throw new IOException ("Path outside device directory: "+file);
        return resolved;
    }


    @Override
    public void deleteFile (final String file, final OnComplete onComplete, final OnError onError) {
        executor.execute (new Runnable () {
            @Override
            public void run () {
                try {
                    deleteFile (file);
                    onComplete.onComplete ();
                } catch (IOException e) {
                    LOG.error ("Unable to delete file"+file);
                    onError.onError ();
                }
            }
        });
    }


    /**
     * Returns trimmed UTF-8 text, or null when the file is not readable or reading fails.
     */
    private String readFile (String deviceFile) {
        try {
            Path absolutePath=root.resolve(deviceFile);
            if (!Files.isReadable (absolutePath))
                return null;
            return new String (Files.readAllBytes (absolutePath), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            LOG.error (e);
            return null;
        }
    }


    private void writeFile (String deviceFile,String data) throws IOException {
        // Creates or truncates the file. SYNC makes each write reach storage before the call
        // returns.
        Files.write (root.resolve (deviceFile), data.getBytes (StandardCharsets.UTF_8),
                     StandardOpenOption.WRITE,StandardOpenOption.CREATE,
                     StandardOpenOption.TRUNCATE_EXISTING,StandardOpenOption.SYNC);
    }

}
