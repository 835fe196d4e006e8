package com.albenex.pss.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.albenex.pss.discovery.fs.PlatformUtil;
import com.albenex.pss.discovery.leds.LedController;
import com.albenex.pss.discovery.util.FileSystemUtil;
import com.albenex.pss.discovery.util.FileUtil;
import com.albenex.pss.discovery.util.OsUtil;
import com.albenex.pss.discovery.util.ThreadUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.platform.FolderPlatformProvider;

/** The dock's own start-up (IntelligentChargerBaseImpl.init) on the stand-in platform, with no configuration: open mode. */
class OpenModeStartTest {

	@Test
	@Timeout(60)
	void startsInOpenModeAndTakesConfigurationOverHttp(@TempDir Path root) throws Throwable {
		PlatformUtil.init(new FolderPlatformProvider(root, 0));
		final ScheduledExecutorService executor = ThreadUtil.newScheduledThreadPool(14, "icb-executor");
		try {
			final IntelligentChargerBaseImpl dock = new IntelligentChargerBaseImpl(FileUtil.readFile(FileSystemUtil.PSS_SERIAL_FILE),
					executor, OsUtil.newWatchdog(), new LedController(executor));
			dock.init();
			assertFalse(dock.isConfigured());

			final HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + dock.getAcsPorts().acsPlainPort() + "/configure").openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			try (OutputStream os = c.getOutputStream()) {
				os.write("{\"shortId\":\"D1\"}".getBytes()); // no agent configuration: refused
			}
			assertEquals(400, c.getResponseCode());
			dock.shutdown();
		} finally {
			executor.shutdownNow();
		}
	}
}
