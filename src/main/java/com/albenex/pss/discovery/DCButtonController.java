/*
 * Reads raw Linux input events from a dock controller's button device and reports presses and
 * releases to registered ButtonListeners. The constructor scans /sys/class/input for an event*
 * entry whose device/name matches a known driver name, and remembers that entry and its
 * KeyboardType. isAvailable is true only if such an entry was found. run then opens the matching
 * /dev/input node and reads 16-byte events in a loop. Each key code is mapped to a Button through
 * the KeyboardType and dispatched as a press or a release. Once the device is available, run never
 * returns: when the stream ends or fails, it reopens the device.
 */
package com.albenex.pss.discovery;

import com.albenex.pss.discovery.fs.PlatformUtil;
import com.albenex.pss.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DCButtonController implements ButtonController {

	private static final Log LOG = Log.makeLog();

	/**
	 *  Predefined type with an implementation for buttonForCode.
	 */
	private enum KeyboardType {
		/**
		 * Each constant pairs a driver name, compared with the device's name file, with its own
		 * mapping from code to button.
		 */
		DC_200("gpio-keys-polled") {
			@Override
			public Button buttonForCode(int code) {
				switch(code) {
				case BTN_1: return Button.FUNCTION;
				case BTN_2: return Button.RESET;
				default: return Button.UNKNOWN;
				}
			}
		},
		DC_100("1c22800.lradc") {
			@Override
			public Button buttonForCode(int code) {
				switch(code) {
				case KEY_ENTER: return Button.RESET;
				default: return Button.UNKNOWN;
				}
			}
		};

		public final String driver;

		private KeyboardType(String driver) {
			this.driver = driver;
		}

		/** Get which button maps to a given event code.
		 */
		public abstract Button buttonForCode(int code);
	}

	private static final int KEY_ENTER = 0x1c;

	// Key codes reported by the DC200's gpio-keys-polled driver for its two buttons.
	private static final int BTN_1 = 0x101;
	private static final int BTN_2 = 0x102;

	/**
	 * Represents an Input Event. The current code only understands keyboard events.
	 */
	protected static class KeyboardEvent {
		/**
		 * The parser reads 8 bytes of time, then a 2-byte type, a 2-byte code and a 4-byte value:
		 * 8+2+2+4 = 16.
		 */
		private static final int RAW_EVENT_LEN = 16;
        private static final int STRUCT_TIMEVAL_LEN = 8;
		private static final int TYPE_EV_KEY = 0x01;

		protected enum KeyEventType {
			RELEASED(0), PRESSED(1), REPEATED(2);
			private int value;

			private KeyEventType(int value) {
				this.value = value;
			}

			public static KeyEventType get(int value) {
				for(KeyEventType ket:values()) {
					if(ket.value==value) return ket;
				}
				// Any value other than 0, 1 or 2 is treated as a release.
				return RELEASED;
			}
		}

		/**
		 * Create a keyboard event based on the bytes of an Input Event structure.
		 */
		public KeyboardEvent(byte[] bytes) throws IOException {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));

            // Skip over the "time" structure that comes first in the structure
            dis.skip(STRUCT_TIMEVAL_LEN);

            // Read the rest of the fields. The structure is little-endian, so reversing the bytes
            // of each big-endian read gives the field value.
			int type = Short.reverseBytes((short) dis.readUnsignedShort());
            if(type!=TYPE_EV_KEY) { // Type = 1 ; EV_KEY
            	throw new IllegalArgumentException("Invalid keyboard event type (read " + type + ")");
            }

            // For example, the bytes 02 01 read as 0x0201 and reverse to 0x0102, which DC_200 maps
            // to RESET.
            code = Short.reverseBytes((short) dis.readUnsignedShort());
            // The value field gives 0 for released, 1 for pressed and 2 for repeated.
            int eventTypeCode = Integer.reverseBytes(dis.readInt());
            this.eventType = KeyEventType.get(eventTypeCode);
		}

		public int code;
		public KeyEventType eventType;

		public String toString() {
			return "Keyboard Event: " + eventType + " code "+code;
		}
	}

	/**
	 * The event entry under /sys/class/input that matched; its file name also names the /dev/input
	 * node read by run.
	 */
	private Path sysRoot;
	private KeyboardType keyboardType;

	/**
	 * Listeners are called in the order they were added.
	 */
	private List<ButtonListener> listeners =  new ArrayList<ButtonListener>();

	/** Construct a button controller for supported DC platforms, dependent on availability of the appropriate keyboard device.
	 */
	public DCButtonController() {
		detectSupportedKeyboard();
	}

	public void addListener(ButtonListener listener) {
		this.listeners.add(listener);
	}

	private void detectSupportedKeyboard() {
		Path sysClassInput = PlatformUtil.getPath("/sys/class/input");

		if (!Files.exists(sysClassInput)) {
			LOG.error("Could not find input devices directory(" + sysClassInput + ")");
			return;
		}

		try (Stream<Path> stream = Files.list(sysClassInput)) {
			// The first event entry whose driver matches wins, and later entries are not checked.
			for (Path sysClassInputEntry : stream.collect(Collectors.toList())) {
				if (!Files.isDirectory(sysClassInputEntry))
					continue;
				if (sysClassInputEntry.getFileName().toString().startsWith("event")) {
					keyboardType = checkSupportedInputDriver(sysClassInputEntry);
					if (keyboardType != null) {
						LOG.info("Detected " + keyboardType + " keyboard at " + sysClassInputEntry + ", driver " + keyboardType.driver);
						sysRoot = sysClassInputEntry;
						break;
					}
				}
			}
		} catch (Throwable e) {
			LOG.error(e, "Failed to list input devices (" + sysClassInput + ")");
		}

		// sysRoot stays null in this case, so isAvailable is false and run returns at once.
		if (keyboardType == null) {
			LOG.error("Failed to locate a supported keyboard device");
		}
	}


	private KeyboardType checkSupportedInputDriver(Path sysClassInputEvent) {
		for(KeyboardType type:KeyboardType.values()) {
			// Types are tried in declaration order, DC_200 before DC_100.
			if(isKeyboardDriver(sysClassInputEvent, type.driver)) {
				return type;
			}
		}
		return null;
	}

	private boolean isKeyboardDriver(Path sysClassInputEvent, String name) {
		Path nameFile = sysClassInputEvent.resolve("device/name");
		if(!Files.exists(nameFile)) {
			LOG.error("Cannot find name file for device (" + nameFile + ")");
			return false;
		}

		try (BufferedReader reader = Files.newBufferedReader(nameFile)) {
			// A name file that is not ready to read counts as a read failure rather than a
			// mismatch.
			if (!reader.ready())
				throw new IOException();
			// Only the first line is compared, and it must equal the driver name exactly.
			return name.equals(reader.readLine());
		} catch (IOException e) {
			LOG.error("Failed to read input device driver name (" + sysClassInputEvent.getFileName() + ")");
			return false;
		}
	}

	private void buttonPressed(Button button) {
		for(ButtonListener listener:listeners) {
			listener.buttonPressed(button);
		}
	}

	private void buttonReleased(Button button) {
		for(ButtonListener listener:listeners) {
			listener.buttonReleased(button);
		}
	}

	public void run() {
		if(!isAvailable()) return;

		// The device node has the same name as the sysfs entry, so an entry named event0 gives
		// /dev/input/event0.
		final Path device = PlatformUtil.getPath("/dev/input").resolve(sysRoot.getFileName());
		LOG.info("Using path: " + device);

		// The device is reopened after end of stream or an IO error, with no delay between
		// attempts.
		while (true) {
			try {
				try (InputStream in = Files.newInputStream(device)) {
					// A read of fewer than 16 bytes ends the inner loop, which closes the stream
					// and leads to reopening.
					byte[] eventBytes = new byte[KeyboardEvent.RAW_EVENT_LEN];
					// keep the device open while it gives events: closing it drops those queued
					while (in.readNBytes(eventBytes, 0, KeyboardEvent.RAW_EVENT_LEN) == KeyboardEvent.RAW_EVENT_LEN) {
						try {
							KeyboardEvent event = new KeyboardEvent(eventBytes);
							LOG.debug(event);
							// Codes the detected type does not know become UNKNOWN and are still
							// dispatched.
							Button button = keyboardType.buttonForCode(event.code);
							switch(event.eventType) {
							case PRESSED: buttonPressed(button); break;
							case RELEASED: buttonReleased(button); break;
							// Repeated events are ignored.
							default:
							}
						} catch(IllegalArgumentException e) {
							// A non-key event is logged and skipped, and reading continues with
							// the next event.
							LOG.warn(e,"Failed to parse input event");
						}
					}
				}
			} catch(FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// node is logged as an error rather than a warning.
				LOG.error(e,"Failed to open keyboard input file (%s)", device);
			}
			catch(IOException e) {
				LOG.warn(e,"IO error attempting to read input event");
			}
		}
	}

	public boolean isAvailable() {
		return sysRoot!=null;
	}
}
