package com.albenex.pss.discovery;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.albenex.pss.discovery.leds.LedController;
import com.albenex.pss.discovery.util.FileSystemUtil;
import com.albenex.pss.discovery.util.FileUtil;
import com.albenex.pss.discovery.util.OsUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.concurrent.ScheduledExecutorService;

import stubs.platform.FolderPlatformProvider;

/** What the tests on the platform stand-in share: the platform, the dock as the service makes it, its HTTP port. */
final class Docks {
	/** The platform stand-in, whose restart and reboot (they end the process) do nothing here; the USB bridge on a free port. */
	static class Platform extends FolderPlatformProvider {
		Platform(Path root, int httpPort) {
			super(root, httpPort);
		}

		@Override
		public void restart() {
		}

		@Override
		public void reboot(boolean factoryReset) {
		}

		@Override
		public int getUsbDeviceManagerPort() {
			return 0;
		}
	}

	static IntelligentChargerBaseImpl newDock(ScheduledExecutorService executor, LedController leds) throws IOException {
		return new IntelligentChargerBaseImpl(FileUtil.readFile(FileSystemUtil.PSS_SERIAL_FILE), executor, OsUtil.newWatchdog(), leds);
	}

	/** Writes what /configure leaves for the agent server stand-in on this port, with more fields (",..." or ""). */
	static void configure(IntelligentChargerBaseImpl dock, int agentPort, String more) throws Throwable {
		dock.getEncryptionKey();
		dock.writeEncryptedFile(FileSystemUtil.PSS_CONFIG_FILE, "{\"shortId\":\"D1\",\"agentConfiguration\":{\"apiHost\":\"127.0.0.1\","
				+ "\"apiPort\":" + agentPort + ",\"apiSsl\":false,\"apiKey\":\"abc\",\"apiSecret\":\"123\"}" + more + "}");
	}

	/** A request to the dock's HTTP port (body null: none). */
	static HttpURLConnection request(int port, String method, String path, String body) throws IOException {
		return send((HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection(), method, body);
	}

	static HttpURLConnection send(HttpURLConnection c, String method, String body) throws IOException {
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream os = c.getOutputStream()) {
				os.write(body.getBytes(UTF_8));
			}
		}
		return c;
	}
}
