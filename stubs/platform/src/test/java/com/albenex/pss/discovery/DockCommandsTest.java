package com.albenex.pss.discovery;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.discovery.fs.PlatformUtil;
import com.albenex.pss.discovery.leds.LedController;
import com.albenex.pss.discovery.util.FileSystemUtil;
import com.albenex.pss.discovery.util.ProcessCommand;
import com.albenex.pss.discovery.util.ProcessUtils.FilterFactory;
import com.albenex.pss.discovery.util.ThreadUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import pss.com.google.gson.JsonObject;
import pss.com.google.gson.JsonParser;
import stubs.agentserver.AgentServer;

/**
 * Commands of the agent server stand-in to a configured dock (IntelligentChargerBaseImpl.init on the platform stand-in,
 * whose restart and reboot are only counted here), each answered in a status.
 */
@Timeout(120)
class DockCommandsTest {
	static final String STATUS = "/api/external/status";
	static final String[] PARTS = { "kernel/imx8mm", "filesystem/usr-data-arm64", "filesystem/usr-verity-arm64" }; // the stand-in's cpu, arch

	@TempDir
	Path root;
	@TempDir
	Path uploads;
	@TempDir
	Path firmware;
	final Semaphore restarts = new Semaphore(0), reboots = new Semaphore(0);
	final List<String> commands = new CopyOnWriteArrayList<>(); // what the dock ran through the provider
	final List<IntelligentChargerBaseImpl> docks = new ArrayList<>();
	final List<ScheduledExecutorService> executors = new ArrayList<>();
	AgentServer agent;
	volatile boolean busctlFails;

	@BeforeEach
	void start() throws Exception {
		agent = new AgentServer("abc", "123").uploadDir(uploads).firmwareDir(firmware);
		agent.start(0);
		PlatformUtil.init(new Docks.Platform(root, 0) {
			@Override
			public void restart() {
				restarts.release();
			}

			@Override
			public void reboot(boolean factoryReset) {
				reboots.release();
			}

			@Override
			public int execForeground(ProcessCommand c, FilterFactory[] out, FilterFactory[] err, boolean waitOut, boolean waitErr,
					boolean toLog) throws IOException {
				commands.add(String.join(" ", c.toStringArray()));
				if (busctlFails && c.toStringArray()[0].equals("busctl")) {
					return 1;
				}
				return super.execForeground(c, out, err, waitOut, waitErr, toLog);
			}
		});
	}

	@AfterEach
	void stop() throws Exception {
		docks.forEach(IntelligentChargerBaseImpl::shutdown);
		if (!docks.isEmpty()) {
			docks.get(0).stopApache();
		}
		executors.forEach(ScheduledExecutorService::shutdownNow);
		agent.stop();
	}

	@Test
	void settingsDisableBasAndLogsAreAnsweredWithoutReboot() throws Throwable {
		final IntelligentChargerBaseImpl dock = startDock();
		assertTrue(send(dock, "{'type':'SET_DC_SETTINGS','dcSettings':{'acsConnectorPolicy':'HTTP_ONLY','switchToBasModeTimeout':7}}"));
		assertEquals(7, dock.getDockControllerSettings().switchToBasModeTimeout);
		assertTrue(decrypt(dock, FileSystemUtil.DC_SETTINGS_FILE).contains("\"switchToBasModeTimeout\":7"));
		assertTrue(send(dock, "{'type':'DC_DISABLE_BAS'}")); // none configured: nothing to remove, no restart

		// the logs go up through the bulk client and the dock's Apache
		assertTrue(send(dock, "{'type':'UPLOAD_LOGS','url':'/logs/dc.zip'}"));
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(uploads.resolve("logs/dc.zip")))) {
			final ZipEntry e = zip.getNextEntry();
			assertEquals("journal.txt", e.getName());
			assertTrue(zip.readAllBytes().length > 0);
		}
		assertEquals(0, reboots.availablePermits() + restarts.availablePermits());
	}

	@Test
	void newConfigurationRebootsIntoItAndRestartReboots() throws Throwable {
		final IntelligentChargerBaseImpl dock = startDock();
		assertTrue(send(dock, "{'type':'SET_DC_CONFIG','dcConfig':{'shortId':'D2'}}"));
		assertTrue(reboots.tryAcquire(10, TimeUnit.SECONDS));
		agent.endSessions(); // the server lets go of the feed of the dock that went down
		// the dock comes back with the new short id and the agent configuration it had
		final IntelligentChargerBaseImpl again = startDock();
		final JsonObject register = agent.awaitReceived("/api/external/register", 1, 30_000);
		assertEquals("D2", register.getAsJsonObject("dockControllerConfiguration").get("shortId").getAsString());

		command(again, "{'type':'RESTART'}"); // reboots at once: its status may not get out before the dock goes down
		assertTrue(reboots.tryAcquire(10, TimeUnit.SECONDS));
	}

	@Test
	void basBootstrapConfigurationIsKeptUnlessExpiredThenTheServiceRestarts() throws Throwable {
		final IntelligentChargerBaseImpl dock = startDock();
		final String bas = "{'type':'SET_DC_BAS_CONFIG','dcBasConfig':{'apiKey':'k','apiSecret':'s','rtaVersion':'1.0.0',"
				+ "'minSupportedDCVersion':'1.0.0','expires':";
		assertFalse(send(dock, bas + (System.currentTimeMillis() - 1000) + "}}")); // an expired key
		assertFalse(Files.exists(Path.of(FileSystemUtil.PSS_BAS_BOOTSTRAP_FILE + ".1")));

		assertTrue(send(dock, bas + (System.currentTimeMillis() + 3_600_000) + "}}"));
		assertTrue(decrypt(dock, FileSystemUtil.PSS_BAS_BOOTSTRAP_FILE).contains("\"apiKey\":\"k\""));
		assertTrue(restarts.tryAcquire(10, TimeUnit.SECONDS));
	}

	@Test
	void untargetedCommands() throws Throwable {
		final IntelligentChargerBaseImpl dock = startDock();
		final Path rate = root.resolve("run/tc-rate");
		assertTrue(send(null, "{'type':'RATE_LIMIT','rate':{'enable':true,'kilobits':512}}"));
		assertEquals("512", Files.readString(rate));
		assertTrue(send(null, "{'type':'RATE_LIMIT','rate':{'enable':false,'kilobits':512}}"));
		assertEquals("reset", Files.readString(rate));
		assertTrue(send(null, "{'type':'UPDATE_RFID_STATE','rfidState':'SUCCESS'}"));

		assertFalse(send(null, "{'type':'SET_RFID_CONFIG','rfidConfig':{'mode':1,'key':'12345'}}"));
		assertFalse(Files.exists(Path.of(FileSystemUtil.RFID_CONFIG_FILE + ".1")));
		assertTrue(send(null, "{'type':'SET_RFID_CONFIG','rfidConfig':{'mode':1,'key':'a0a1a2a3a4a5','lowFrequencyMask':'0x1f'}}"));
		final String stored = decrypt(dock, FileSystemUtil.RFID_CONFIG_FILE);
		assertTrue(stored.contains("\"key\":\"a0a1a2a3a4a5\"") && stored.contains("\"lowFrequencyMask\":\"0000001F\""), stored);
	}

	@Test
	void clockIsSetToTheAgentServersTime() throws Throwable {
		agent.clockAhead(3_600_000);
		startDock();
		final String busctl = awaitCommand("busctl ");
		final long usec = Long.parseLong(busctl.split(" ")[8]);
		assertEquals(3_600_000_000L, usec, 5_000_000, busctl);
		assertTrue(busctl.endsWith(" true false"), busctl); // relative to the dock's clock
		awaitCommand("systemctl restart apache2.service");
	}

	@Test
	void clockFileStaysWhenTheTimeIsNotSet() throws Throwable {
		final Path clock = root.resolve("var/lib/systemd/timesync/clock");
		Files.createDirectories(clock.getParent());
		Files.writeString(clock, "");
		busctlFails = true;
		agent.clockAhead(3_600_000);
		startDock();
		awaitCommand("systemctl start systemd-timesyncd");
		assertTrue(Files.exists(clock));
	}

	@Test
	void firmwareUpgradeFetchesTheImageForThisDockRunsTheUpgradeAndReboots() throws Throwable {
		serveImage("e082", "versioning_error"); // the extra revision Version lists when run by JUnit
		final IntelligentChargerBaseImpl dock = startDock();
		command(dock, "{'type':'UPGRADE_FIRMWARE','upgradeImageId':'IMG'}");
		assertTrue(reboots.tryAcquire(30, TimeUnit.SECONDS));
		final Path dir = root.resolve("var/tmp/dp-upgrade/IMG");
		assertTrue(commands.contains("/usr/bin/pss-cfg-sysupdate.sh --apply " + dir), commands.toString());
		for (String part : PARTS) {
			assertEquals(part, Files.readString(dir.resolve(part.replace('/', '-'))));
		}
		agent.awaitReceived(STATUS, s -> s.toString().contains("upgradeReboot"), 5_000);
	}

	@Test
	void firmwareImageForOtherHardwareFailsTheCommandWithoutReboot() throws Throwable {
		serveImage("e048");
		final IntelligentChargerBaseImpl dock = startDock();
		final JsonObject r = agent.awaitCommandResponse(command(dock, "{'type':'UPGRADE_FIRMWARE','upgradeImageId':'IMG'}"), 30_000);
		assertFalse(r.get("success").getAsBoolean());
		assertEquals("FIRMWARE_UPGRADE_FAILED", r.getAsJsonObject("error").get("code").getAsString());
		assertTrue(r.getAsJsonObject("error").get("args").toString().contains("hardware revisions missing"), r.toString());
		assertFalse(Files.exists(root.resolve("var/tmp/dp-upgrade")));
		assertEquals(0, reboots.availablePermits());
	}

	@Test
	void agentConnectionTimeoutRestartsTheServiceAndAfterThirtyRestartsReboots() throws Throwable {
		Files.writeString(root.resolve("run/icb/restarts"), "7\n");
		final IntelligentChargerBaseImpl dock = startDock();
		for (int i = 0; i < 100 && Files.exists(root.resolve("run/icb/restarts")); i++) {
			Thread.sleep(100); // connecting starts the count again
		}
		assertFalse(Files.exists(root.resolve("run/icb/restarts")));
		// what the agent client calls once it has not connected for getMaxConnectTimeSecs (120 s with no RTA)
		assertTrue(dock.agentConnectionTimeout());
		assertTrue(restarts.tryAcquire(10, TimeUnit.SECONDS));
		assertEquals("1", Files.readString(root.resolve("run/icb/restarts")).trim());
		Files.writeString(root.resolve("run/icb/restarts"), "30\n");
		assertTrue(dock.agentConnectionTimeout());
		assertTrue(reboots.tryAcquire(10, TimeUnit.SECONDS));
		assertEquals(0, restarts.availablePermits());
	}

	/** Serves image IMG: a header in the device image format naming the kernel and filesystem parts, and the parts. */
	void serveImage(String... hwrevs) throws IOException {
		final ByteBuffer b = ByteBuffer.allocate(512);
		b.putInt(0x4549494D).putShort((short) 0).putShort((short) 1).putInt(0); // dock controller magic, length, version, CRC
		info(b, 0x0100, "2.0.0".getBytes(US_ASCII));
		for (String hwrev : hwrevs) {
			info(b, 0x0101, hwrev.getBytes(US_ASCII));
		}
		info(b, 0x0102, "IMG".getBytes(US_ASCII));
		int offset = 512;
		for (String part : PARTS) {
			final Path f = firmware.resolve("IMG").resolve(part);
			Files.createDirectories(f.getParent());
			Files.writeString(f, part);
			final byte[] tag = part.substring(part.indexOf('/') + 1).getBytes(US_ASCII); // tagged binary: format, offset, length, CRC
			info(b, part.startsWith("kernel") ? 0x000e : 0x0003,
					ByteBuffer.allocate(16 + tag.length).putInt(12).putInt(offset).putInt(part.length()).putInt(0).put(tag).array());
			offset += part.length();
		}
		final int length = b.position();
		final CRC32 crc = new CRC32();
		crc.update(b.putShort(4, (short) length).array(), 0, length);
		Files.write(firmware.resolve("IMG/header"), Arrays.copyOf(b.putInt(8, (int) crc.getValue()).array(), length));
	}

	static void info(ByteBuffer b, int type, byte[] payload) {
		b.putShort((short) type).putShort((short) (4 + payload.length)).put(payload);
	}

	/** A configured dock (what /configure leaves) started as the service starts it; returns once it is registered. */
	IntelligentChargerBaseImpl startDock() throws Throwable {
		final ScheduledExecutorService executor = ThreadUtil.newScheduledThreadPool(14, "icb-executor");
		executors.add(executor);
		final IntelligentChargerBaseImpl dock = Docks.newDock(executor, new LedController(executor));
		docks.add(dock);
		if (docks.size() == 1) {
			Docks.configure(dock, agent.getPort(), "");
		}
		dock.init();
		agent.awaitReceived("/api/external/register", docks.size() - 1, 30_000);
		return dock;
	}

	/** Queues a command (quotes written '), to the dock when given; returns its id. */
	int command(IntelligentChargerBaseImpl to, String command) {
		final JsonObject c = JsonParser.parseString(command.replace('\'', '"')).getAsJsonObject();
		if (to != null) {
			c.addProperty("did", to.getDid());
		}
		return agent.addCommand(c.toString());
	}

	/** Sends a command and returns whether its status reports success. */
	boolean send(IntelligentChargerBaseImpl to, String command) throws Exception {
		return agent.awaitCommandResponse(command(to, command), 30_000).get("success").getAsBoolean();
	}

	static String decrypt(IntelligentChargerBaseImpl dock, Path file) throws Throwable {
		try (InputStream in = dock.getKeyGenEncryptedInputStream(Path.of(file + ".1"))) {
			return new String(in.readAllBytes(), UTF_8);
		}
	}

	String awaitCommand(String prefix) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (String c : commands) {
				if (c.startsWith(prefix)) {
					return c;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("the dock did not run " + prefix + ": " + commands);
	}
}
