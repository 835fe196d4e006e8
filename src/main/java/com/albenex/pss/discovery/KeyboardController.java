/*
 * Reads a six-digit serial number typed on a USB keyboard by decoding raw Linux input events. The
 * constructor checks that a sysfs input directory reports bus type 3 and picks its event
 * subdirectory, whose name is then resolved under /dev/input for reading. run reads the serial
 * twice and stores it only when both reads agree. getSerial returns null until run has stored a
 * value. KeyboardEvent decodes each fixed-size record, using the timestamp width and byte order
 * that the caller supplies.
 */
package com.albenex.pss.discovery;

import com.albenex.pss.discovery.fs.PlatformUtil;
import com.albenex.pss.discovery.util.FileInputStream;
import com.albenex.pss.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class KeyboardController implements Runnable {
    private static Log LOG = Log.makeLog();

    private static final String DEV_INPUT = "/dev/input";

    /**
     * Sysfs event directory found by makeKeyboard; only its file name is used, to build the device
     * node path.
     */
    private Path event;
    /**
     * Stays null until run sees two matching reads.
     */
    private String serial;
    /**
     * Word size of the running platform; 64 selects a 16-byte timestamp in each event, and any
     * other value selects an 8-byte one.
     */
    private int bits;
    /**
     * Byte order used to decode the type, code and value fields of each event.
     */
    private boolean littleEndian;

    /**
     * Throws IsNotAKeyboardException before any field is set when the directory is not a USB
     * device with an event subdirectory.
     */
    public KeyboardController(Path deviceRoot, int bits, boolean littleEndian) throws IsNotAKeyboardException {
        this.event = this.makeKeyboard(deviceRoot);
        this.serial = null;
        this.bits = bits;
        this.littleEndian = littleEndian;
    }

    /**
     * Reads the first line of id/bustype as a decimal integer. A missing file, a directory, an
     * empty file (readLine gives null, which parseInt rejects) or non-numeric text all count as
     * not a keyboard.
     */
    private boolean isKeyboard(Path deviceRoot) {
        Path busTypeFile = PlatformUtil.getPath(deviceRoot.toString(), "id", "bustype");
        if (!Files.exists(busTypeFile) || Files.isDirectory(busTypeFile)) return false;
        int busType = -1;
        BufferedReader reader = null;
        try {
            reader = Files.newBufferedReader(busTypeFile);
            busType = Integer.parseInt(reader.readLine());
            return busType == 3; // USB bus type
        } catch (IOException e) {
            LOG.error("Failed to read bus type for %s", deviceRoot);
            return false;
        } catch (NumberFormatException e) {
            LOG.error(e.getMessage());
            return false;
        } finally {
            // A failure closing the reader is only logged; the result already chosen stands.
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    LOG.error(e);
                }
        }
    }

    /**
     * The bus type check comes first, so the directory is listed only for USB devices.
     */
    private Path makeKeyboard(Path deviceRoot) throws IsNotAKeyboardException {
        if (!this.isKeyboard(deviceRoot)) throw new IsNotAKeyboardException(deviceRoot);

        Path root = deviceRoot;
        if (!Files.exists(root) || !Files.isDirectory(root)) throw new IsNotAKeyboardException(deviceRoot);

        try (Stream<Path> stream = Files.list(root)) {
            List<Path> ps = stream.collect(Collectors.toList());
            // Returns the first subdirectory whose name starts with event, in whatever order the
            // listing yields; plain files with that prefix are skipped.
            for (Path potEvent : ps) {
                if (!Files.exists(potEvent) || !Files.isDirectory(potEvent)) continue;
                if (potEvent.getFileName().toString().startsWith("event")) return potEvent;
            }
        } catch (IOException e) {
            // This will revert us back to throwing the IsNotAKeyboardException below
        }
        throw new IsNotAKeyboardException(deviceRoot);
    }

    /**
     * Collects digits from key releases only. A key outside the table clears the buffer. Enter or
     * keypad Enter (value 10) ends the read when exactly six digits are held and clears the buffer
     * otherwise. A seventh digit also clears it. Example: releases of 1,2,3,4,5,6 then Enter give
     * "123456"; releases of 1,2,3,4,5,6,7 clear the buffer at the 7, so six fresh digits and Enter
     * are needed.
     */
    private String readSerial() {
        String devPath = PlatformUtil.getPath(DEV_INPUT).resolve(this.event.getFileName()).toString();
        boolean finished = false;
        StringBuilder sb = new StringBuilder();
        while (!finished) {
            try {
                try (FileInputStream in = new FileInputStream(devPath)) {
                    // A 64-bit timeval holds two 8-byte longs, and a 32-bit one holds two 4-byte
                    // ints.
                    int timevalLen = (this.bits == 64) ? 16 : 8;
                    while (true) {
                        byte[] eventBytes = new byte[KeyboardEvent.RAW_EVENT_LEN];
                        in.read(eventBytes, 0, eventBytes.length);
                        KeyboardEvent event = new KeyboardEvent(eventBytes, timevalLen, this.littleEndian);
                        // The key-event test comes first, so keyCode, which is null for other
                        // event types, is never read for them.
                        if (!event.isKeyEvent() || event.eventCode != KeyboardEvent.KeyEventCode.RELEASED) continue;
                        if (event.keyCode.value == -1) {
                            sb.setLength(0); // reset
                        } else if (event.keyCode.value == 10) {
                            if (sb.length() == 6) break;
                            else sb.setLength(0); // reset
                        } else if (sb.length() < 6) {
                            // Appends the key's digit value, so main-row and keypad digits produce
                            // the same characters.
                            sb.append(event.keyCode.value);
                        } else {
                            sb.setLength(0); // reset
                        }
                    }
                    // Reached only through the break on Enter with six digits, which then leaves
                    // the outer retry loop.
                    finished = true;
                }
            } catch (IllegalArgumentException e) {
                LOG.warn(e, "Failed to parse input event");
            }
            catch (FileNotFoundException e) {
                LOG.error(e, "Failed to open keyboard input file (" + devPath + ")");
                return ""; // no serial: the caller waits and looks for the keyboard again
            } catch (IOException e) {
                LOG.fatal(e, "IO error attempting to read input event");
                return "";
            }
        }
        LOG.info("Read input " + sb.toString());
        return sb.toString();
    }

    /**
     * Repeats pairs of reads until both match. Example: "123456" then "123465" starts another
     * pair. Two empty results from failed opens also match, so the stored serial can then be the
     * empty string.
     */
    @Override
    public void run() {
        String first_serial, second_serial;
        boolean finished;
        finished = false;
        while (!finished) {
            finished = true;
            first_serial = readSerial();
            /* read twice, taking the serial only when it is decoded the same
               both times
             */
            second_serial = readSerial();
            if (!first_serial.equals(second_serial))
                finished = false;
            else this.serial = first_serial;
        }
    }

    public String getSerial() {
        return serial;
    }

    /**
     * Decoded form of one input event record; for records whose type is not a key event, only
     * bytes is set and keyEvent stays false.
     */
    protected static class KeyboardEvent {
        public short keyCodeValue;
        public KeyCode keyCode;
        public KeyEventCode eventCode;
        public int eventCodeValue;
        public byte[] bytes;
        public boolean keyEvent;
        public int value;

        /**
         * Number of bytes readSerial reads for each event.
         */
        private static final int RAW_EVENT_LEN = 24;
        private static final int TYPE_EV_KEY = 1;

        protected enum KeyEventCode {
            RELEASED(0), PRESSED(1), REPEATED(2);
            private int value;

            KeyEventCode(int value) {
                this.value = value;
            }

            /**
             * Any value other than 0, 1 or 2 maps to RELEASED.
             */
            public static KeyEventCode get(int value) {
                for (KeyEventCode ket : KeyEventCode.values()) {
                    if (ket.value == value) return ket;
                }
                return RELEASED;
            }
        }

        /**
         * Maps Linux key codes for the digit keys, keypad digits and both Enter keys to the digit
         * they stand for, with 10 marking Enter; KEY_UNKNOWN (-1) stands for everything else.
         */
        protected enum KeyCode {
            KEY_1(0x02, 1), KEY_2(0x03, 2), KEY_3(0x04, 3), KEY_4(0x05, 4), KEY_5(0x06, 5), KEY_6(0x07, 6), KEY_7(0x08, 7),
            KEY_8(0x09, 8), KEY_9(0x0A, 9), KEY_0(0x0B, 0), KEY_KP7(0x47, 7), KEY_KP8(0x48, 8), KEY_KP9(0x49, 9),
            KEY_KP4(0x4B, 4), KEY_KP5(0x4C, 5), KEY_KP6(0x4D, 6), KEY_KP1(0x4F, 1), KEY_KP2(0x50, 2), KEY_KP3(0x51, 3),
            KEY_KP0(0x52, 0), KEY_KPENTER(0x60, 10), KEY_ENTER(0x1C, 10), KEY_UNKNOWN(-1, -1);
            private int code;
            private int value;

            KeyCode(int code, int value) {
                this.code = code;
                this.value = value;
            }

            /**
             * Searches the table linearly. An unmatched code is logged at debug level and gives
             * KEY_UNKNOWN, whose value -1 makes readSerial clear its buffer.
             */
            public static KeyCode get(int code) {
                for (KeyCode kec : KeyCode.values()) {
                    if (kec.code == code) {
                        return kec;
                    }
                }
                LOG.debug(String.format("%d unrecognised.", code));
                return KEY_UNKNOWN;
            }
        }

        /**
         * After skipping the timestamp, reads type, code and value as 2, 2 and 4 bytes. In
         * little-endian mode each field is read big-endian and then byte-reversed: type bytes 01
         * 00 read as 0x0100 and reverse to 1, a key event.
         */
        public KeyboardEvent(byte[] bytes, int timevalLen, boolean littleEndian) throws IOException {
            this.bytes = bytes;
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
            int type;
            dis.skip(timevalLen);
            if (littleEndian) {
                type = Short.reverseBytes((short) dis.readUnsignedShort());
                // A non-key record returns here with keyEvent false and with keyCode and eventCode
                // left null.
                if (type != TYPE_EV_KEY) return;
                this.keyEvent = true;
                this.keyCodeValue = Short.reverseBytes((short) dis.readUnsignedShort());
                this.keyCode = KeyCode.get(this.keyCodeValue);
                this.eventCodeValue = Integer.reverseBytes(dis.readInt());
                this.eventCode = KeyEventCode.get(this.eventCodeValue);
            } else {
                type = (short)dis.readUnsignedShort();
                if (type != TYPE_EV_KEY) return;
                this.keyEvent = true;
                this.keyCodeValue = (short)dis.readUnsignedShort();
                this.keyCode = KeyCode.get(this.keyCodeValue);
                this.eventCodeValue = dis.readInt();
                this.eventCode = KeyEventCode.get(this.eventCodeValue);
            }
        }

        public boolean isKeyEvent() {
            return this.keyEvent;
        }

        @Override
        public String toString() {
            if (isKeyEvent()) {
                return String.format("Keyboard Event: %s(%d), Key: %s(%d)\n%s",
                        this.eventCode, this.eventCodeValue, this.keyCode, this.keyCodeValue, Arrays.toString(bytes));
            } else {
                return "Not a key event!";
            }
        }
    }
}
