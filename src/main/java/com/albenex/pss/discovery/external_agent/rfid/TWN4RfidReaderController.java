/*
 * Drives a TWN4 RFID reader over a Netty channel: it writes text commands, matches each reply to
 * its command, and turns detected tags into IDs for the listener. Every command goes through
 * request(), which queues a reply callback and writes the command under the same lock;
 * messageReceived hands each incoming line to the oldest queued callback. Scanning is a
 * self-rescheduling loop: awaitTag starts READ_TAG, processReadResponse either schedules the next
 * poll on the executor or decodes the tag according to the configured mode. Some modes chain
 * further device requests, each sent from the previous reply's callback. The scanning and enabled
 * flags decide whether a loop is already running and whether it may continue.
 */
package com.albenex.pss.discovery.external_agent.rfid;

import com.albenex.pss.discovery.external_agent.dto.RfidReaderConfigAdto;
import com.albenex.pss.discovery.external_agent.rfid.TWN4Util.Request;
import com.albenex.pss.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import pss.io.netty.channel.Channel;

import static com.albenex.pss.discovery.external_agent.rfid.TWN4Util.Request.*;
import static com.albenex.pss.discovery.external_agent.rfid.TWN4Util.Response.TAG_NOT_FOUND;
import static com.albenex.pss.discovery.util.StringUtil.areEqual;
import static com.albenex.pss.discovery.util.StringUtil.byteOrderReverse;
import static com.albenex.pss.discovery.util.StringUtil.isHex;
import static java.lang.String.format;
import static java.util.Optional.ofNullable;

public class TWN4RfidReaderController extends RfidReaderController {

    /**
     * Gap between READ_TAG polls while no tag is present; the loop is rescheduled with this delay
     * only while the device is enabled.
     */
    protected static final long SCAN_INTERVAL_MS = 75;
    private static final Log LOG = Log.makeLog();

    private ScheduledExecutorService executor;

    /**
     * Replies carry no request id, so they are paired with callbacks purely by order: every write
     * adds exactly one handler, and each incoming line goes to the oldest one waiting.
     */
    private Queue<Consumer<TWN4Util.Response>> handlers;

    /**
     * Above zero, every written command and every received line is logged; it starts at 1 and
     * setConfig replaces it.
     */
    private int dumpLevel;

    /**
     * Chooses how processReadResponse turns a read tag into an ID; key is read by modes 1, 2, 6
     * and 7, and setConfig changes both together.
     */
    private int mode;
    private String key;
    /**
     * In modes 1 and 2 this holds the raw tag from READ_TAG and is the fallback ID when the block
     * read can't be decoded; each new scan resets it to empty.
     */
    private String stashedTag;

    private String lowFrequencyMask;
    private String highFrequencyMask;

    /**
     * scanning stays true while a poll is in flight or scheduled, or while a mode 1/2 login chain
     * runs, so awaitTag never starts a second loop; enabled gates rescheduling and tag handling.
     */
    private boolean scanning;
    private boolean enabled;

    /**
     * The setup commands are written at once in this order and their callbacks queued in the same
     * order; the listener is told of the connection after they are written, not after they are
     * answered.
     */
    public TWN4RfidReaderController(RfidReaderControllerListener listener, Channel channel, ScheduledExecutorService executor) {
        super(channel, listener);
        handlers = new ArrayDeque<>();
        mode = MODE_0;
        this.executor = executor;
        dumpLevel = 1;
        lowFrequencyMask = DEFAULT_MASK;
        highFrequencyMask = DEFAULT_MASK;
        request(GET_VERSION, (response) -> LOG.info(format("TWN4 firmware version %s", response.asVersion())));
        request(SetTagTypes(lowFrequencyMask, highFrequencyMask), (response) -> LOG.info(format("TWN4 set tag type mask %s", response)));
        request(GET_TAG_TYPES, (response) -> LOG.info(format("TWN4 tag type mask %s", response)));
        request(GET_SUPPORTED_TAG_TYPES, (response) -> LOG.info(format("TWN4 supported tags %s", response)));
        request(INITIALIZE_LEDS);
        listener.rfidDeviceConnected(this);
    }

    private void request (Request request) {
        request(request, r -> {});
    }

    /**
     * Queueing the handler and writing inside one lock keeps queue order equal to wire order when
     * several threads send commands at once.
     */
    private void request (Request request, Consumer<TWN4Util.Response> handler) {
        synchronized(handlers) {
            handlers.add(handler);
            if (dumpLevel > 0) LOG.info(format("write %s", request.toString()));
            channel.writeAndFlush(request.toString());
        }
    }

    @Override
    public void messageReceived(String message) {
        if (dumpLevel > 0) LOG.info(format("read %s", message));
        TWN4Util.Response response = new TWN4Util.Response(message);
        Consumer<TWN4Util.Response> handler;
        synchronized(handlers) {
            // poll() gives null when no callback is waiting, such as for a line that no request
            // asked for.
            handler = handlers.poll();
        }
        if (response.isSuccess() && handler != null) {
            handler.accept(response);
        } else {
            LOG.error("invalid response from TWN4 device");
            request(RESET);
            // the request's step still goes on: a failed tag read counts as no tag found
            if (handler != null)
                handler.accept(response);
        }
    }

    @Override
    public void deviceDisconnected() {
        enabled = false;
        super.deviceDisconnected();
    }


    /**
     * Only the first eight characters are read as hex. Example: "00080010" is 524304; after the
     * mask and shift by 3 it is 0x10002, so facility is 1 and badge 2. Mode 1 gives "45382" and
     * any other mode gives "45380002", because the badge is zero-padded to four digits there.
     */
    public String decodeMode1Or2Tag(String response) {
        long v = Long.valueOf(response.substring(0, 8), 16);
        // The mask clears the top bit of the 32-bit value, and the shift then drops its three
        // lowest bits.
        v = (v & 0x7FFFFFFF) >> 3;
        long facility = (v >> 16);
        long badgeNum = v & 0xFFFF;
        String tag;
        if (mode == MODE_1) {
            tag = format("%d%d", 4537 + facility, badgeNum);
        } else {
            tag = format("%d%04d", 4537 + facility, badgeNum);
        }
        return tag;
    }

    /**
     * For a reply too short for a block, asBlock gives null and the decode throws, so the stashed
     * tag is reported instead. Both paths clear scanning, and no new poll is scheduled here.
     */
    private void processReadBlockResponse(TWN4Util.Response response) {
        try {
            ofNullable(decodeMode1Or2Tag(response.asBlock()))
                .ifPresent(this::tagDiscovered);
        } catch (Exception e) {
            LOG.warn("incorrect block response, defaulting to cleartext tag");
            ofNullable(stashedTag)
                    .ifPresent(this::tagDiscovered);
        }
        scanning = false;
    }

    private void processReadResponse(TWN4Util.Response response) {
        synchronized(this) {
            // Cleared first so that a return without rescheduling leaves awaitTag free to start a
            // new loop.
            scanning = false;

            // always continue scanning if no tag is detected
            if (TAG_NOT_FOUND.equals(response) || !response.isSuccess()) {
                if (enabled) {
                    scanning = true;
                    executor.schedule(() -> scanForTags(), SCAN_INTERVAL_MS, TimeUnit.MILLISECONDS);
                }
                return;
            }

            // tag detection is only active while the device is enabled, which may have changed since async scheduling of requests
            if (!enabled)
                return;

            // The tag type is read from characters 4 and 5 of the raw reply.
            LOG.info(format("detected tag type %s", parseTagType(response.raw())));

            switch (mode) {
                // The block read is sent from the login callback whatever the login reply is,
                // because messageReceived calls the handler on failed replies too.
                case MODE_1: case MODE_2:
                    // Kept true while the login chain runs, so awaitTag can't start another poll
                    // until processReadBlockResponse clears it.
                    scanning = true;
                    stashedTag = response.asTag();
                    Request login = Mode1LoginRequest(key);
                    request(login, (r) -> {
                        request(MODE1_READ_BLOCK, (r2) -> {
                            processReadBlockResponse(r2);
                        });
                    });
                    break;
                case MODE_3:
                    ofNullable(response.asTag()).ifPresent(tag -> {
                        // Only an eight-character hex tag goes through byteOrderReverse; any other
                        // tag is reported unchanged.
                        if (isHex(tag) && tag.length() == 8) {
                            String reversed = byteOrderReverse(tag);
                            LOG.info(format("received tag in mode %s: %s -> %s", mode, tag, reversed));
                            tagDiscovered(reversed);
                        } else {
                            LOG.info(format("received tag in mode %s: %s", mode, tag));
                            tagDiscovered(tag);
                        }
                    });
                    break;
                case MODE_4:
                    ofNullable(response.asTag()).ifPresent(tag -> {
                        String reversed;
                        if (isHex(tag) && (reversed = byteOrderReverse(tag)) != null) {
                            try {
                                // Example: a decimal value of "1234567890" is trimmed to its last
                                // eight digits, "34567890", and shorter values are kept whole. A
                                // value too large for a long makes parseLong throw; the error is
                                // logged and no tag is reported.
                                String decimal = Long.toString(Long.parseLong(reversed, 16));
                                String result = decimal.substring(Math.max(0, decimal.length() - 8));
                                LOG.info(format("received tag in mode %s: %s -> %s -> %s -> %s", mode, tag, reversed, decimal, result));
                                tagDiscovered(result);
                            } catch (Exception e) {
                                LOG.error(e, "failed to parse mode %s UID from %s", mode, reversed);
                            }
                        } else {
                            LOG.info(format("received tag in mode %s: %s", mode, tag));
                            tagDiscovered(tag);
                        }
                    });
                    break;
                case MODE_5:
                    ofNullable(response.asTag()).ifPresent(tag -> {
                        String reversed;
                        if (isHex(tag) && (reversed = byteOrderReverse(tag)) != null) {
                            try {
                                // Unlike mode 4, the full decimal value is reported without
                                // trimming.
                                long decimal = Long.parseLong(reversed, 16);
                                LOG.info(format("received tag in mode %s: %s -> %s -> %s", mode, tag, reversed, decimal));
                                tagDiscovered(Long.toString(decimal));
                            } catch (NumberFormatException e) {
                                LOG.error(e, "failed to parse mode %s UID from %s", mode, reversed);
                            }
                        } else {
                            LOG.info(format("received tag in mode %s: %s", mode, tag));
                            tagDiscovered(tag);
                        }
                    });
                    break;

                case MODE_6: // desfire
                    {
                        // Without a key, failure() signals an error and calls awaitTag after the
                        // lockout, which restarts the scan.
                        if (key == null) {
                            LOG.warn("rfid key not set");
                            failure();
                            break;
                        }
                        // Fields in order: application id, key index, key, key type, auth mode,
                        // file index, offset, length, read mode. split drops trailing empty
                        // strings, so a key ending in ':' gives fewer than nine parts and is
                        // rejected.
                        String[] bits=key.split(":");
                        if (bits.length == 9) {
                            // Each step runs only from the previous step's success callback; a
                            // failed step calls failure() and ends the chain.
                            desfireSelectApplication(
                                    bits[0],
                                    () -> desfireAuthenticate(
                                            bits[1],
                                            bits[2],
                                            bits[3],
                                            bits[4],
                                            () -> desfireReadData(bits[5], bits[6], bits[7], bits[8], this::tagDiscovered))
                                    );
                        } else {
                            LOG.warn(format("invalid key format. %s parameters found.", bits.length));
                            failure();
                        }

                    }
                    break;

                case MODE_7:
                    {
                        if (key == null) {
                            LOG.warn("rfid key not set");
                            failure();
                            break;
                        }
                        String[] bits=key.split(":");
                        if (bits.length == 9) {
                            desfireSelectApplication(
                                    bits[0],
                                    () -> desfireAuthenticate(
                                            bits[1],
                                            bits[2],
                                            bits[3],
                                            bits[4],
                                            () -> desfireGetFileIDs(
                                                    files -> {
                                                        // File IDs come back as two-character strings, so
                                                        // bits[5] must have the same form, such as "01", to
                                                        // match.
                                                        if (files.contains(bits[5])) {
                                                            LOG.info(format("mode 7 - reading ID from file: %s", bits[5]));
                                                            desfireReadData(bits[5], bits[6], bits[7], bits[8], this::tagDiscovered);
                                                        } else {
                                                            LOG.info("mode 7 - using card UID");
                                                            desfireGetCardUID(this::tagDiscovered);
                                                        }
                                                    }
                                    )));
                        } else {
                            LOG.warn(format("invalid key format. %s parameters found.", bits.length));
                            failure();
                        }
                    }
                    break;

                default:
                    // Any mode not listed, including MODE_0, reports the tag text as it stands.
                    ofNullable(response.asTag()).ifPresent(this::tagDiscovered);
                    break;

            }
        }
    }

    private void desfireSelectApplication(String id, Runnable successHandler) {
        request(TWN4Util.Request.desfireSelectApplication(id), response -> {
            String message = response.raw();
            // Only replies starting with "0001" count as success here; anything else calls
            // failure(), which restarts scanning after the lockout.
            if (message.startsWith("0001")) {
                successHandler.run();
            } else {
                LOG.warn(format("failed to select desfire application %s", id));
                failure();
            }
        });
    }

    private void desfireAuthenticate(String keyIndex, String key, String keyType, String authMode, Runnable successHandler) {
        request(TWN4Util.Request.desfireAuthenticate(keyIndex, key, keyType, authMode), response -> {
            String message = response.raw();
            if (message.startsWith("0001")) {
                successHandler.run();
            } else {
                LOG.warn("desfire authentication failed");
                failure();
            }
        });
    }

    private void desfireReadData(String fileIndex, String offset, String length, String mode,  Consumer<String> successHandler) {
        request(TWN4Util.Request.desfireReadData(fileIndex, offset, length, mode), response -> {
            String message = response.raw();
            // Example: "0001xxABCD" is longer than six characters, so "ABCD" is passed on after
            // the first six are dropped.
            if (message.length() > 6 && message.startsWith("0001")) {
                successHandler.accept(message.substring(6));
            } else {
                LOG.warn(format("desfire read data failed %s %s %s %s", fileIndex, offset, length, mode));
                failure();
            }
        });
    }

    private void desfireGetFileIDs(Consumer<List<String>> successHandler) {
        request(TWN4Util.Request.desfireGetFileIDs(), response -> {
            String message = response.raw();
            if (message.startsWith("0001")) {
                // Example: "0001020105" gives count "02" and IDs "01" and "05"; the count is only
                // checked for zero, and the IDs are taken from every remaining character pair.
                String count = message.substring(4,6);
                if ("00".equals(count)) {
                    successHandler.accept(Collections.emptyList());
                } else {
                    String list = message.substring(6);
                    List<String> files = new ArrayList<>();
                    for (int i=0; i<list.length(); i+=2) {
                        files.add(list.substring(i, i+2));
                    }
                    successHandler.accept(files);
                }
            } else {
                LOG.warn("desfire get file ids failed");
                failure();
            }
        });
    }

    private void desfireGetCardUID(Consumer<String> successHandler) {
        request(TWN4Util.Request.desfireGetCardUID(), response -> {
            String message = response.raw();
            // The UID is whatever follows the first six characters, and the reply must be longer
            // than six characters.
            if (message.startsWith("0001") && message.length() > 6) {
                successHandler.accept(message.substring(6));
            } else {
                LOG.warn("desfire get card UID failed");
                failure();
            }
        });
    }

    /**
     * Callers set scanning before calling this; the reply goes to processReadResponse, which
     * continues or ends the loop.
     */
    private void scanForTags() {
        stashedTag = "";
        request(READ_TAG, (response) -> processReadResponse(response));
    }

    // two second success indication
    @Override
    public void shortSuccess() {
        // The scan restarts through awaitTag after SHORT_SUCCESS_LOCK_OUT_MS, and awaitTag does
        // nothing if a loop is already running.
        request(BEEP_HIGH_LONG);
        executor.schedule(() -> awaitTag(), SHORT_SUCCESS_LOCK_OUT_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void success() {
        // Only signals; this doesn't restart scanning.
        request(LED_GREEN_BLINK);
        request(BEEP_LOW);
        request(BEEP_HIGH);
    }

    @Override
    public void failure() {
        request(LEDS_OFF);
        request(LED_RED_BLINK);
        // Queues three separate BEEP_LOW commands, each with its own no-op handler, so the reply
        // queue grows by three.
        Collections.nCopies(3, BEEP_LOW).forEach(this::request);
        // back to work after 5 seconds
        executor.schedule(() -> awaitTag(), FAILURE_LOCK_OUT_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void awaitTag() {
        request(LEDS_OFF);
        request(LED_GREEN_ON);
        // The check and the set share the monitor that processReadResponse uses, so two callers
        // can't both start a loop.
        synchronized(this) {
            if (!scanning) {
                scanning = true;
                scanForTags();
            }
        }
    }

    @Override
    public void enableDevice(boolean enabled) {
        // Set before awaitTag so that the first poll reply is processed; when disabling, a poll in
        // flight ends on its next reply.
        this.enabled = enabled;
        if (enabled) {
            awaitTag();
        } else {
            request(LEDS_OFF);
            request(LEDS_BLINK);
        }
    }

    @Override
    public void setConfig(RfidReaderConfigAdto rfidConfig) {
        synchronized(this) {
            // Mode and key are replaced together when either one differs.
            if (rfidConfig.mode != mode || !areEqual(rfidConfig.key, key)) {
                mode = rfidConfig.mode;
                key = rfidConfig.key;
            }
            // The tag type mask is written to the device only when it changes, so repeating the
            // same config sends no command.
            if (!areEqual(lowFrequencyMask, rfidConfig.lowFrequencyMask) ||
                    !areEqual(highFrequencyMask, rfidConfig.highFrequencyMask)) {
                lowFrequencyMask = rfidConfig.lowFrequencyMask;
                highFrequencyMask = rfidConfig.highFrequencyMask;
                LOG.info(format("tag type mask low=%s high=%s", lowFrequencyMask, highFrequencyMask));
                request(SetTagTypes(lowFrequencyMask, highFrequencyMask),
                        (response) -> LOG.info(format("TWN4 set tag type mask %s", response)));
            }
            // Applied on every call, even when nothing else changed.
            dumpLevel = rfidConfig.dumpLevel;
        }
    }

    /**
     * Characters 4 and 5 are parsed as hex; for example "80" gives "ISO14443A/MIFARE (0x80)". A
     * reply that is too short or not hex gives "unknown".
     */
    private static String parseTagType(String message) {
        try {
            int type = Integer.parseInt(message.substring(4, 6), 16);
            return format("%s (0x%02X)", tagTypeToString(type), type);
        } catch (Exception e) {
            LOG.error(e, "failed to parse tag type");
            return "unknown";
        }
    }

    private static String tagTypeToString(int tagType) {
        switch (tagType) {
            case 0x40: return "EM4x02/CASI-RUSCO";
            case 0x41: return "HITAG 1/HITAG S";
            case 0x42: return "HITAG 2";
            case 0x43: return "EM4x50";
            case 0x44: return "T55x7";
            case 0x45: return "ISO FDX-B";
            case 0x46: return "EM4026";
            case 0x47: return "HITAGU";
            case 0x48: return "EM4305";
            case 0x49: return "HID Prox";
            case 0x4A: return "ISO HDX/TIRIS";
            case 0x4B: return "Cotag";
            case 0x4C: return "ioProx";
            case 0x4D: return "Indala";
            case 0x4E: return "NexWatch";
            case 0x4F: return "AWID";
            case 0x50: return "G-Prox";
            case 0x51: return "Pyramid";
            case 0x52: return "Keri";
            case 0x53: return "Deister";
            case 0x80: return "ISO14443A/MIFARE";
            case 0x81: return "ISO14443B";
            case 0x82: return "ISO15693";
            case 0x83: return "LEGIC";
            case 0x84: return "HID iCLASS";
            case 0x85: return "FeliCa";
            case 0x86: return "SRX";
            case 0x87: return "NFC Peer-to-Peer";
            default: return "unknown";
        }
    }

}
