package com.albenex.pss.discovery;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.discovery.bas.DataType;
import com.albenex.pss.discovery.bas.adto.DcHashAdto;
import com.albenex.pss.discovery.bas.adto.DcHashSetAdto;
import com.albenex.pss.discovery.bas.sync.BasSyncGetHashDelegate;
import com.albenex.pss.discovery.bas.sync.BasSyncState;
import com.albenex.pss.discovery.bas.sync.BasSyncStorageUtil;
import com.albenex.pss.discovery.bas.sync.Hashes;
import com.albenex.pss.discovery.bas.sync.OnComplete;
import com.albenex.pss.discovery.fs.PlatformUtil;
import com.albenex.pss.discovery.leds.LedController;
import com.albenex.pss.discovery.util.BasOsUtil;
import com.albenex.pss.discovery.util.CipherUtil;
import com.albenex.pss.discovery.util.FileSystemUtil;
import com.albenex.pss.discovery.util.FileUtil;
import com.albenex.pss.discovery.util.OsUtil;
import com.albenex.pss.discovery.util.ThreadUtil;
import com.albenex.pss.javaagent.AgentLogicImpl;
import com.albenex.pss.javaagent.BasConfiguration;
import com.albenex.pss.javaagent.EventLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import pss.org.apache.commons.codec.digest.DigestUtils;
import stubs.agentserver.AgentServer;
import stubs.platform.FolderPlatformProvider;

/**
 * The RTA sync (bas/) of a configured dock on the stand-in platform against the agent server stand-in, which serves
 * the RTA stand-in's classes as the Jar file. Needs -Djava.system.class.loader=com.albenex.pss.discovery.bas.BasClassLoader.
 */
@Timeout(120)
class RtaSyncTest {
	private static final String STATUS = "/api/external/dcBasStatus";
	private static final String PROFILE = "{\"site\":\"depot\"}";
	private static final String LED_GREEN_BLINK = "040502F401F401", LED_RED_BLINK = "040501F401F401"; // success, failure

	@TempDir
	Path root;
	@TempDir
	Path rta;
	private final CountDownLatch restarted = new CountDownLatch(1);
	private final List<ScheduledExecutorService> executors = new ArrayList<>();
	private final StringBuilder users = new StringBuilder("[");
	private byte[] jar;
	private AgentServer agent;

	@BeforeEach
	void serveRtaFiles() throws Exception {
		jar = rtaJar();
		for (int i = 0; i < 300; i++) {
			// Each id is a1b2 followed by i in four hex digits, so the last user (i = 299) is
			// a1b2012b, which shows up uppercased as A1B2012B in the index checked below.
			users.append(i == 0 ? "" : ",").append(String.format("{\"r\":\"a1b2%04x\",\"name\":\"user %d\"}", i, i));
		}
		users.append(']');
		Files.write(rta.resolve("Jar"), jar);
		Files.writeString(rta.resolve("User"), users);
		Files.writeString(rta.resolve("Profile"), PROFILE);
		agent = new AgentServer("abc", "123").features("rta").rtaDir(rta);
		agent.start(0);
		PlatformUtil.init(new FolderPlatformProvider(root, 0) {
			@Override
			public void restart() { // the stand-in ends the process here
				restarted.countDown();
			}
		});
	}

	@AfterEach
	void stop() throws Exception {
		executors.forEach(ScheduledExecutorService::shutdownNow);
		agent.stop();
	}

	@Test
	void syncInstallsTheRtaFilesAndTheRestartedDockReportsTheRtaAvailableWhichAnswersTouchAssignOnceActive() throws Throwable {
		final IntelligentChargerBaseImpl dock = startConfiguredDock();
		assertTrue(restarted.await(60, TimeUnit.SECONDS), "restart for the new jar");

		final BasSyncStorageUtil storage = new BasSyncStorageUtil();
		assertArrayEquals(jar, Files.readAllBytes(storage.getPath(DataType.Jar)));
		assertEquals(users.toString(), new String(readEncrypted(storage.getPath(DataType.User)), UTF_8));
		try (InputStream in = dock.getKeyGenEncryptedInputStream(storage.getPath(DataType.Profile))) {
			assertEquals(PROFILE, new String(in.readAllBytes(), UTF_8));
		}
		final List<String> index = new String(readEncrypted(FileSystemUtil.USERS_RFID_INDEX_FILE), UTF_8).lines().toList();
		assertEquals(300, index.size());
		assertEquals("A1B2012B", index.get(299).substring(0, 400).trim());

		// the process ends with the restart: the service starts again, loads the jar and reports the RTA available
		dock.getBasLogic().shutdown();
		executors.get(0).shutdownNow();
		final IntelligentChargerBaseImpl again = startConfiguredDock();
		agent.awaitReceived(STATUS, s -> s.get("state").getAsString().equals("AvailableInactive"), 40_000);
		assertTrue(again.getBasLogic().isJarAndConfigReady());
		final List<Path> open = new ArrayList<>(); // the user data was validated at the start, and closed
		for (File fd : new File("/proc/self/fd").listFiles()) {
			open.add(fd.getCanonicalFile().toPath());
		}
		assertFalse(open.contains(storage.getPath(DataType.User).toRealPath()), "the user data left open");

		// the agent connection timed out after a restart: the RTA is activated and answers the reader's tags
		Files.writeString(FileSystemUtil.RESTARTS_FILE, "1\n");
		assertFalse(again.agentConnectionTimeout());
		final BlockingQueue<String> tags = new LinkedBlockingQueue<>(List.of("DEADBEEF", "A1B2012B")); // unknown, a user's
		final BlockingQueue<String> blinks = new LinkedBlockingQueue<>();
		try (Socket reader = new Socket(InetAddress.getLoopbackAddress(), PlatformUtil.getUsbDeviceManagerPort())) {
			twn4Reader(reader, tags, blinks);
			assertEquals(LED_RED_BLINK, blinks.poll(20, TimeUnit.SECONDS));
			assertEquals(LED_GREEN_BLINK, blinks.poll(20, TimeUnit.SECONDS));
		}
		again.shutdown();
		again.getBasLogic().shutdown();
	}

	@Test
	void leftoverDownloadWhoseHashDoesNotMatchIsNotInstalled() throws Throwable {
		// a run before this one knew the hashes and left a download of the jar behind: the right size, other bytes
		final Path hashes = BasOsUtil.getDataPath().resolve("current/hashes.json");
		Files.createDirectories(hashes.getParent());
		Files.writeString(hashes, "{\"hashes\":[{\"type\":\"Jar\",\"hash\":\"" + DigestUtils.sha256Hex(jar) + "\",\"size\":" + jar.length + "}]}");
		final byte[] other = jar.clone();
		other[other.length / 2] ^= 1;
		final Path leftover = BasOsUtil.getDownloadPath().resolve("0-" + DataType.Jar.filename);
		Files.createDirectories(leftover.getParent());
		Files.write(leftover, other);

		final IntelligentChargerBaseImpl dock = startConfiguredDock();
		assertTrue(restarted.await(60, TimeUnit.SECONDS), "restart for the new jar");
		assertFalse(Files.exists(leftover));
		assertArrayEquals(jar, Files.readAllBytes(new BasSyncStorageUtil().getPath(DataType.Jar)));
		dock.getBasLogic().shutdown();
	}

	@Test
	void hashListWithAnEmptyEntryStillTakesTheOthers() throws Throwable {
		final DcHashSetAdto latest = new DcHashSetAdto();
		latest.hashes.add(null);
		latest.hashes.add(new DcHashAdto(DataType.Jar, DigestUtils.sha256Hex(jar), jar.length));
		final Method handle = BasSyncGetHashDelegate.class.getDeclaredMethod("handleHashRequestResult", DcHashSetAdto.class,
				BasSyncStorageUtil.class, OnComplete.class);
		handle.setAccessible(true);
		final List<Boolean> results = new ArrayList<>();
		handle.invoke(new BasSyncGetHashDelegate(new Hashes(), new BasSyncState()), latest, new BasSyncStorageUtil(), (OnComplete) results::add);
		assertEquals(List.of(true), results);
		assertTrue(Files.readString(BasOsUtil.getDataPath().resolve("current/hashes.json")).contains(DigestUtils.sha256Hex(jar)));
	}

	/** A dock in configured mode with an RTA key (what /configure and /api/bas/generate leave), small chunks. */
	private IntelligentChargerBaseImpl startConfiguredDock() throws Throwable {
		final ScheduledExecutorService executor = ThreadUtil.newScheduledThreadPool(14, "icb-executor");
		executors.add(executor);
		final IntelligentChargerBaseImpl dock = new IntelligentChargerBaseImpl(FileUtil.readFile(FileSystemUtil.PSS_SERIAL_FILE),
				executor, OsUtil.newWatchdog(), new LedController(executor));
		dock.getEncryptionKey();
		dock.writeEncryptedFile(FileSystemUtil.PSS_CONFIG_FILE, "{\"shortId\":\"D1\",\"agentConfiguration\":{\"apiHost\":\"127.0.0.1\","
				+ "\"apiPort\":" + agent.getPort() + ",\"apiSsl\":false,\"apiKey\":\"abc\",\"apiSecret\":\"123\"}}");
		dock.writeEncryptedFile(FileSystemUtil.PSS_BAS_CONFIG_FILE, "{\"apiKey\":\"abc\",\"apiSecret\":\"123\"}");
		dock.writeEncryptedFile(FileSystemUtil.DC_SETTINGS_FILE, "{\"basDownloadChunkDelayMs\":10,\"basMaxDownloadChunkSize\":4096}");
		dock.init();
		return dock;
	}

	/** A TWN4 reader behind the USB bridge: READ_TAG gets the next tag (then none), every other request OK; keeps the blinks. */
	private void twn4Reader(Socket bridge, BlockingQueue<String> tags, BlockingQueue<String> blinks) throws IOException {
		bridge.getOutputStream().write("RFID_TWN4\r\n".getBytes(US_ASCII));
		final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		executors.add(executor);
		executor.execute(() -> {
			try (Scanner in = new Scanner(bridge.getInputStream(), US_ASCII).useDelimiter("\r")) {
				while (in.hasNext()) {
					final String request = in.next();
					if (request.equals(LED_RED_BLINK) || request.equals(LED_GREEN_BLINK)) {
						blinks.add(request);
					}
					String answer = "0001";
					if (request.equals("050020")) {
						final String tag = tags.poll();
						answer = tag == null ? "0000" : "0001802004" + tag;
					}
					bridge.getOutputStream().write((answer + "\r\n").getBytes(US_ASCII));
				}
			} catch (IOException closed) {
			}
		});
	}

	private static byte[] readEncrypted(Path path) throws Exception {
		try (InputStream in = CipherUtil.driver().read(path, 0, Files.size(path), false)) {
			return in.readAllBytes();
		}
	}

	/** The RTA jar: the RTA stand-in's classes. */
	private static byte[] rtaJar() throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes)) {
			for (Class<?> c : List.of(AgentLogicImpl.class, BasConfiguration.class, EventLogger.class)) {
				final String name = c.getName().replace('.', '/') + ".class";
				jar.putNextEntry(new JarEntry(name));
				try (InputStream in = c.getClassLoader().getResourceAsStream(name)) {
					in.transferTo(jar);
				}
			}
		}
		return bytes.toByteArray();
	}
}
