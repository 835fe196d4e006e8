package stubs.device;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import pss.com.google.gson.JsonArray;
import pss.com.google.gson.JsonObject;
import pss.com.google.gson.JsonParser;
import pss.org.eclipse.jetty.websocket.api.WebSocketAdapter;
import pss.org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * Stands in for a docked device (an eh05 body-worn camera): it connects to the dock's /devices/websocket,
 * naming itself in the URL (?type=eh05&did=DID&path=PATH), and answers the dock's commands from a folder of
 * files: list, uploadFile (answer, then binary frames [uploadId][bytes]), cancelUpload, writeFile, deleteFile.
 * Usage: DockedDevice ws://HOST:PORT/devices/websocket?type=eh05&did=DID&path=PATH FOLDER
 */
public class DockedDevice extends WebSocketAdapter {

    private static final int CHUNK = 32 * 1024;

    private final Path folder;
    private final Map<String, Long> ids = new HashMap<>();
    private final Set<Byte> cancelled = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "docked-device");
        t.setDaemon(true);
        return t;
    });
    private final WebSocketClient client = new WebSocketClient();
    private final CountDownLatch closed = new CountDownLatch(1);
    private final Object sendLock = new Object();

    public DockedDevice(Path folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        DockedDevice device = new DockedDevice(Paths.get(args[1]));
        device.connect(URI.create(args[0]));
        device.closed.await();
        device.close();
    }

    public void connect(URI dock) throws Exception {
        client.start();
        client.connect(this, dock).get(10, TimeUnit.SECONDS);
        // the dock drops a device it has not heard from for 5 minutes
        worker.scheduleAtFixedRate(() -> send(null), 60, 60, TimeUnit.SECONDS);
    }

    public void close() throws Exception {
        worker.shutdownNow();
        client.stop();
    }

    @Override
    public void onWebSocketText(String message) {
        JsonObject command = JsonParser.parseString(message).getAsJsonObject();
        JsonObject response = new JsonObject();
        response.addProperty("id", command.get("id").getAsInt());
        boolean success;
        try {
            success = execute(command, response);
        } catch (IOException | RuntimeException e) {
            System.err.println("docked device: " + message + ": " + e);
            success = false;
        }
        response.addProperty("success", success);
        send(response.toString());
        if (success && command.get("command").getAsString().equals("uploadFile")) {
            worker.execute(() -> upload(command));
        }
    }

    private boolean execute(JsonObject command, JsonObject response) throws IOException {
        switch (command.get("command").getAsString()) {
        case "list":
            JsonArray files = new JsonArray();
            for (Path p : files()) {
                JsonObject f = new JsonObject();
                f.addProperty("id", idOf(p.getFileName().toString()));
                f.addProperty("file", p.getFileName().toString());
                f.addProperty("fileSize", Files.size(p));
                f.addProperty("createTimestamp", Files.getLastModifiedTime(p).toMillis());
                files.add(f);
            }
            response.add("files", files);
            return true;
        case "uploadFile":
            cancelled.remove(command.get("uploadId").getAsByte());
            return fileOf(command) != null;
        case "cancelUpload":
            cancelled.add(command.get("uploadId").getAsByte());
            return true;
        case "writeFile":
            String name = command.get("file").getAsString();
            Files.write(folder.resolve(name), command.get("data").getAsString().getBytes(StandardCharsets.UTF_8));
            response.addProperty("fileId", idOf(name));
            return true;
        case "deleteFile":
            Path file = fileOf(command);
            return file != null && Files.deleteIfExists(file);
        default:
            return false;
        }
    }

    /**
     * Sends the file (from offset, length bytes or to the end) as binary frames [uploadId][bytes]; an empty
     * range is one frame holding only the uploadId, so that the dock sees the upload end.
     */
    private void upload(JsonObject command) {
        byte uploadId = command.get("uploadId").getAsByte();
        try (FileChannel in = FileChannel.open(fileOf(command))) {
            long offset = command.has("offset") ? command.get("offset").getAsLong() : 0;
            long left = command.has("length") ? command.get("length").getAsLong() : in.size() - offset;
            in.position(offset);
            do {
                ByteBuffer frame = ByteBuffer.allocate((int) Math.min(CHUNK, Math.max(left, 0)) + 1);
                frame.put(uploadId);
                while (frame.hasRemaining() && in.read(frame) > 0) {
                }
                if (frame.position() == 1 && left > 0) {
                    break; // the file is shorter than asked
                }
                left -= frame.position() - 1;
                frame.flip();
                send(frame);
            } while (left > 0 && !cancelled.remove(uploadId));
        } catch (IOException | RuntimeException e) {
            System.err.println("docked device: upload " + uploadId + ": " + e);
        }
    }

    private List<Path> files() throws IOException {
        try (Stream<Path> s = Files.list(folder)) {
            return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    private synchronized long idOf(String name) {
        return ids.computeIfAbsent(name, n -> (long) ids.size() + 1);
    }

    private synchronized Path fileOf(JsonObject command) {
        if (!command.has("fileId")) {
            return null;
        }
        long id = command.get("fileId").getAsLong();
        for (Map.Entry<String, Long> e : ids.entrySet()) {
            if (e.getValue() == id && Files.isRegularFile(folder.resolve(e.getKey()))) {
                return folder.resolve(e.getKey());
            }
        }
        return null;
    }

    /** One frame at a time: a String as text, a ByteBuffer as binary, null as a ping. */
    private void send(Object frame) {
        synchronized (sendLock) {
            try {
                if (frame instanceof String) {
                    getRemote().sendString((String) frame);
                } else if (frame instanceof ByteBuffer) {
                    getRemote().sendBytes((ByteBuffer) frame);
                } else {
                    getRemote().sendPing(ByteBuffer.allocate(0));
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("docked device: send failed: " + e);
            }
        }
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        super.onWebSocketClose(statusCode, reason);
        System.err.println("docked device: closed " + statusCode + " " + reason);
        closed.countDown();
    }

    @Override
    public void onWebSocketError(Throwable cause) {
        System.err.println("docked device: " + cause);
    }
}
