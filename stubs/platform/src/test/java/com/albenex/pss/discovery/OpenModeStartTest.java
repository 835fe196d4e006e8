package com.albenex.pss.discovery;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.discovery.discovery.DiscoveryRequestHandler;
import com.albenex.pss.discovery.discovery.DiscoveryRequestListener;
import com.albenex.pss.discovery.discovery.DiscoveryResponseListener;
import com.albenex.pss.discovery.fs.PlatformUtil;
import com.albenex.pss.discovery.leds.LedController;
import com.albenex.pss.discovery.util.FileSystemUtil;
import com.albenex.pss.discovery.util.OsUtil;
import com.albenex.pss.discovery.util.ThreadUtil;
import com.albenex.pss.discovery.util.Watchdog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;


/** The dock's own start-up (IntelligentChargerBaseImpl.init) on the stand-in platform with no configuration (open mode), and what it does there. */
@Timeout(60)
class OpenModeStartTest {
	private static final String CAMERA = "02:00:00:00:00:01";

	@TempDir
	Path root;
	private final ScheduledExecutorService executor = ThreadUtil.newScheduledThreadPool(14, "icb-executor");
	private final BlockingQueue<Boolean> reboots = new LinkedBlockingQueue<>(); // factoryReset of each reboot asked for
	private final List<String> leds = new CopyOnWriteArrayList<>();
	private IntelligentChargerBaseImpl dock;

	@AfterEach
	void stop() {
		if (dock != null) {
			dock.shutdown();
		}
		executor.shutdownNow();
	}

	@Test
	void startsInOpenModeAndTakesConfigurationOverHttp() throws Throwable {
		boot();
		dock = start();
		assertFalse(dock.isConfigured());
		assertEquals(400, http("POST", "/configure", "{\"shortId\":\"D1\"}")); // no agent configuration: refused

		final int agentPort;
		try (ServerSocket s = new ServerSocket(0)) { // no agent server there: the next start only tries to log in
			agentPort = s.getLocalPort();
		}
		final String configuration = "{\"shortId\":\"DC1\",\"agentConfiguration\":{\"apiHost\":\"127.0.0.1\",\"apiPort\":"
				+ agentPort + ",\"apiSsl\":false,\"apiKey\":\"abc\",\"apiSecret\":\"s3cret\"}}";
		final Path blocked = Files.createDirectories(root.resolve("etc/pss/configuration.1.tmp")); // where it is written first: it can't be saved
		assertEquals(400, http("POST", "/configure", configuration));
		Files.delete(blocked);
		assertEquals(200, http("POST", "/configure", configuration));
		assertEquals(false, reboots.poll(10, SECONDS));
		assertFalse(new String(Files.readAllBytes(root.resolve("etc/pss/configuration.1")), ISO_8859_1).contains("s3cret"));
		assertTrue(Files.readString(FileSystemUtil.APACHE_CFG_FILE).contains("ProxyPass / http://127.0.0.1:" + agentPort + "/\n"));
		assertTrue(Files.readString(FileSystemUtil.SYSTEMD_NETWORKD_CFG_FILE).contains("DHCP"));

		dock = start(); // the next start reads it back
		assertTrue(dock.isConfigured());
		assertEquals("DC1", dock.getShortId());
		assertEquals("s3cret", dock.getConfig().getAgentConfiguration().getApiSecret());
		try (DatagramSocket anyone = new DatagramSocket(0, InetAddress.getLoopbackAddress())) { // a hello from anyone on the network
			anyone.setSoTimeout(5000);
			final byte[] hello = "ALBENEX-PSS-HELLO,v=3,n=1".getBytes(UTF_8);
			new DiscoveryRequestHandler(dock, anyone, new DatagramPacket(hello, hello.length, anyone.getLocalSocketAddress())).run();
			final String line = receive(anyone);
			assertTrue(line.contains(",apiHost=127.0.0.1,apiPort=" + agentPort + ",apiSsl=n"), line);
			assertFalse(line.contains("apiKey"), line);
		}
		for (int i = 0; i < 50 && http("GET", "/startuplog", null) != 200; i++) { // served once a login was tried
			Thread.sleep(200);
		}
		assertEquals(200, http("GET", "/startuplog", null));
	}

	@Test
	void answersDiscoveryHellosWithTheDockAndItsDevices() throws Throwable {
		boot();
		dock = start();
		assertTrue(dock.runNetworkDiscovery());
		final DiscoveryResponseListener replies = new DiscoveryResponseListener(dock.getDeviceManager(), executor);
		final DiscoveryRequestListener hellos = new DiscoveryRequestListener(dock, executor, OsUtil.newWatchdog(), new LedController(executor));
		new Thread(replies, "DiscoveryResponseListener").start();
		new Thread(hellos, "DiscoveryRequestListener").start();
		try (DatagramSocket camera = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"));
				DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			client.setSoTimeout(5000);
			// the platform reports a camera on USB (at 127.0.0.2), which answers the dock's hellos on 9010
			assertEquals(200, http("PUT", "/update", "{\"usbReset\":false,\"devices\":[{\"device\":\"usb0\",\"type\":\"pss\",\"mac\":\"" + CAMERA
					+ "\",\"sshPort\":2201,\"httpPort\":8001,\"ip4Remote\":\"127.0.0.2\",\"ip4Local\":\"127.0.0.1\"}]}"));
			send(camera, CAMERA + ",id=CAM1,hw=eh05", 9010);
			for (int i = 0; i < 50 && dock.getDeviceManager().findPssDevice(CAMERA).getDiscoveryResponse() == null; i++) {
				Thread.sleep(100);
			}

			send(client, "ALBENEX-PSS-HELLO,v=3,n=7", 9009);
			assertEquals(CAMERA + ",id=CAM1,hw=eh05,httpPort=8001,sshPort=2201,reqn=7,icbMac=" + dock.getDid(), receive(client));
			final String line = receive(client);
			assertTrue(line.startsWith(dock.getDid() + ",hw=icb_e082,"), line);
			assertTrue(line.endsWith(",serial=123456,dcMode=OPEN,nwType=DHCP"), line);
		} finally {
			replies.getSocket().close();
			final Field sock = DiscoveryRequestListener.class.getDeclaredField("sock"); // nothing in the program closes it
			sock.setAccessible(true);
			((DatagramSocket) sock.get(hellos)).close();
		}
	}

	@Test
	void massStorageLoggingLightsTheLedsAndAChangeRequestResetsTheDock() throws Throwable {
		boot();
		dock = start();
		assertEquals(200, http("POST", "/mass_storage_logging", "{\"status\":\"started\"}"));
		assertEquals(200, http("POST", "/mass_storage_logging", "{\"status\":\"unplugged\"}"));
		assertEquals(400, http("POST", "/mass_storage_logging", "{\"status\":\"paused\"}"));
		assertEquals(List.of("dumping logs true", "USB unplugged"), leds);
		assertEquals(204, http("GET", "/startuplog", null)); // open mode: no login tried, no start-up log

		dock.writeEncryptedFile(FileSystemUtil.DC_SETTINGS_FILE, "{}");
		assertEquals(200, http("POST", "/dock_platform_change_request", "{\"serial\":\"999999\",\"action\":\"factory-reset\"}")); // another dock's
		assertEquals(400, http("POST", "/dock_platform_change_request", "{\"serial\":\"123456\",\"action\":\"reformat\"}"));
		assertEquals(200, http("POST", "/dock_platform_change_request", "{\"serial\":\"123456\",\"action\":\"factory-reset\"}"));
		assertEquals(true, reboots.poll(10, SECONDS));
		assertNull(reboots.poll(1, SECONDS));
		assertFalse(Files.exists(root.resolve("etc/pss/dc-settings.1")));
	}

	@Test
	void resetButtonHeldFiveSecondsResetsTheDock() throws Throwable {
		boot();
		dock = start();
		final Path button = root.resolve("dev/input/event0"); // 16-byte input events of gpio-keys-polled: EV_KEY, BTN_2, value
		final byte[] press = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2, 1, 1, 0, 0, 0 };
		final byte[] release = press.clone();
		release[12] = 0;
		Files.write(button, press);
		Thread.sleep(1000);
		Files.write(button, release); // let go after a second: no reset
		Thread.sleep(300);
		final byte[] tap = Arrays.copyOf(press, 32); // pressed and let go at once: no reset either
		System.arraycopy(release, 0, tap, 16, 16);
		Files.write(button, tap);
		Thread.sleep(1000);
		final long held = System.nanoTime();
		Files.write(button, press);
		assertEquals(true, reboots.poll(15, SECONDS));
		assertTrue(System.nanoTime() - held > 4_900_000_000L);
	}

	@Test
	void serialTypedOnAUsbKeyboardIsWrittenToTheEepromAndTheDockReboots() throws Throwable {
		bootWithKeyboard();
		final Path keyboard = root.resolve("dev/input/event1");
		final Path unplugged = Files.move(keyboard, root.resolve("keyboard")); // its node gone: no serial, the dock looks again later
		final Method readInputs = Main.class.getDeclaredMethod("readInputs", int.class, boolean.class, Watchdog.class);
		readInputs.setAccessible(true);
		assertEquals("", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> readInputs.invoke(null, 64, true, OsUtil.newWatchdog())));
		Files.move(unplugged, keyboard);

		final Method checkSerial = checkSerial();
		final InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> checkSerial.invoke(null, OsUtil.newWatchdog()));
		assertEquals("Reboot expected", e.getCause().getMessage());
		assertEquals(false, reboots.poll());

		Files.delete(root.resolve("run/icb/did")); // the reboot: the next boot takes the serial from the EEPROM
		boot();
		assertEquals("654321", checkSerial.invoke(null, OsUtil.newWatchdog()));
	}

	@Test
	void serialTypedOnABigEndianDockCountsEachKeyOnce() throws Throwable {
		bootWithKeyboard();
		// The input event begins with a timeval that is 16 bytes on a 64-bit JVM (two 8-byte
		// fields) and 8 otherwise, and the type, code and value follow it.
		final int timeval = "64".equals(System.getProperty("sun.arch.data.model")) ? 16 : 8;
		final ByteArrayOutputStream typed = new ByteArrayOutputStream();
		for (int code : new int[] { 7, 6, 5, 4, 3, 2, 0x1c }) { // 6 5 4 3 2 1 Enter, each pressed, repeated and released
			for (int value : new int[] { 1, 2, 0 }) {
				// ByteBuffer is big-endian by default, so these events only read as keys when
				// sun.cpu.endian is set to big. Seven keys with three events each make 21 events,
				// or 504 bytes at 24 bytes an event.
				typed.write(ByteBuffer.allocate(24).position(timeval).putShort((short) 1).putShort((short) code).putInt(value).array());
			}
		}
		Files.write(root.resolve("dev/input/event1"), typed.toByteArray());
		final Method checkSerial = checkSerial();
		final String endian = System.setProperty("sun.cpu.endian", "big");
		try {
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(InvocationTargetException.class, () -> checkSerial.invoke(null, OsUtil.newWatchdog())));
		} finally {
			System.setProperty("sun.cpu.endian", endian);
		}
		assertTrue(Files.readString(root.resolve("eeprom")).contains("serial=654321"));
	}

	/** An EEPROM without a serial, a USB keyboard typing one. */
	private void bootWithKeyboard() {
		System.setProperty("platform.serial", "");
		System.setProperty("platform.keyboard", "654321");
		try {
			boot();
		} finally {
			System.clearProperty("platform.serial");
			System.clearProperty("platform.keyboard");
		}
	}

	private static Method checkSerial() throws NoSuchMethodException {
		final Method checkSerial = Main.class.getDeclaredMethod("checkSerial", Watchdog.class);
		checkSerial.setAccessible(true);
		return checkSerial;
	}

	private void boot() {
		PlatformUtil.init(new Docks.Platform(root, 0) {
			@Override
			public void reboot(boolean factoryReset) {
				reboots.add(factoryReset);
				Thread.currentThread().interrupt(); // ends a wait for the reboot
			}

			@Override
			public void restart() {
				reboots.add(false);
			}
		});
	}

	private IntelligentChargerBaseImpl start() throws Throwable {
		final IntelligentChargerBaseImpl d = Docks.newDock(executor, new LedController(executor) {
			@Override
			public void setDumpingLogs(boolean dumping) {
				leds.add("dumping logs " + dumping);
				super.setDumpingLogs(dumping);
			}

			@Override
			public void USBUnplugged() {
				leds.add("USB unplugged");
				super.USBUnplugged();
			}
		});
		d.init();
		return d;
	}

	private int http(String method, String path, String body) throws Exception {
		return Docks.request(dock.getAcsPorts().acsPlainPort(), method, path, body).getResponseCode();
	}

	private static void send(DatagramSocket s, String text, int port) throws Exception {
		final byte[] b = text.getBytes(UTF_8);
		s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
	}

	private static String receive(DatagramSocket s) throws Exception {
		final DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
		s.receive(p);
		return new String(p.getData(), 0, p.getLength(), UTF_8);
	}
}
