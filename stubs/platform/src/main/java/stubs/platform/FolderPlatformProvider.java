package stubs.platform;

// Stands in for the dock controller's hardware and OS (what fs/DefaultPlatformProvider reaches on a real dock).
// Every path the program asks for lives under one folder (-Dplatform.root, default ./dock-root). At boot it prepares
// what the OS provides: the EEPROM (root/eeprom: secret, MAC, serial; linked from /run/icb/eeprom), /run/icb/serial,
// did, hwrev, arch, cpu, the Apache template, the reset button (a FIFO at /dev/input/event0), a USB keyboard typing
// -Dplatform.keyboard when there is no serial, and pss-netinfo.sh and nft in /usr/bin. It answers the commands the
// program runs through the provider (icb-eeprom, systemctl, busctl, tc-configure.sh, the upgrade and ip-info scripts),
// runs Apache as a plain TCP relay from its Listen port to the ProxyPass server of /etc/apache2/httpd.conf, and ends
// the process with a log line on restart and reboot (a restart keeps /run, a reboot empties it).
import com.albenex.pss.discovery.external_agent.local.LocalWatchdog;
import com.albenex.pss.discovery.fs.DefaultPlatformProvider;
import com.albenex.pss.discovery.util.OsToLog;
import com.albenex.pss.discovery.util.ProcessCommand;
import com.albenex.pss.discovery.util.ProcessUtils;
import com.albenex.pss.discovery.util.Watchdog;
import com.albenex.pss.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class FolderPlatformProvider extends DefaultPlatformProvider {

	private static final Log LOG = Log.makeLog();
	private static final String APACHE_TEMPLATE = "# Apache of the dock: a proxy to the agent server (written by pss-discovery)\n"
			+ "Listen [%LISTEN_ADDR%]:%LISTEN_PORT%\nProxyRequests On\nProxyVia On\nRequestHeader set Via \"%VIA_HOST%\"\n"
			+ "%COMMENT_OUT_IF_SSL%SSLProxyEngine Off\n%COMMENT_OUT_IF_HTTP%SSLProxyEngine On\n"
			+ "ProxyPass / %SERVER_URL%/\nProxyPassReverse / %SERVER_URL%/\n";

	private final Path root;
	private final int httpPort;
	private ServerSocket apache;

	public FolderPlatformProvider() {
		this(Paths.get(System.getProperty("platform.root", "dock-root")), Integer.getInteger("platform.http.port", 8080));
	}

	public FolderPlatformProvider(Path root, int httpPort) {
		this.root = root.toAbsolutePath().normalize();
		this.httpPort = httpPort;
	}

	@Override
	public Path getPath(String first, String... more) {
		final Path p = Paths.get(first, more);
		return (!p.isAbsolute() || p.startsWith(root)) ? p : root.resolve(p.toString().substring(1));
	}

	@Override
	public int getHttpManagementPort() {
		return httpPort;
	}

	@Override
	public Watchdog newWatchdog(FileSystem fileSystem) {
		return new LocalWatchdog();
	}

	@Override
	public String getMacAddress() {
		return eeprom().getProperty("mac").toUpperCase().replace(':', '-');
	}

	/** The dock boots when /run is empty: at the first start and after a reboot. */
	@Override
	public void initService() {
		try {
			if (!Files.exists(getPath("/run/icb/did"))) {
				boot();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Stand-in platform: boot failed in " + root, e);
		}
	}

	/** The service starts; so does Apache when it has a configuration. */
	@Override
	public void startup(Runnable start, Runnable stop) {
		if (Files.exists(getPath("/etc/apache2/httpd.conf"))) {
			try {
				startApache();
			} catch (IOException e) {
				LOG.error(e, "Stand-in: apache2 did not start");
			}
		}
		start.run();
	}

	private void boot() throws IOException {
		LOG.info("Stand-in: boot in %s", root);
		for (String dir : new String[] { "/run/icb", "/etc/pss", "/etc/apache2", "/usr/lib/apache2", "/usr/bin", "/etc/systemd/network",
				"/etc/systemd/system/multi-user.target.wants", "/etc/wpa_supplicant", "/var/log", "/var/tmp", "/dev/input",
				"/sys/class/input/event0/device" }) {
			Files.createDirectories(getPath(dir));
		}
		final Properties e = eeprom();
		final HexFormat hex = HexFormat.of();
		final SecureRandom random = new SecureRandom();
		if (e.getProperty("secret") == null) {
			final byte[] mac = new byte[6];
			random.nextBytes(mac);
			mac[0] = (byte) ((mac[0] & 0xfc) | 0x02); // locally administered, unicast
			e.setProperty("mac", HexFormat.ofDelimiter(":").formatHex(mac));
			final byte[] secret = new byte[32];
			random.nextBytes(secret);
			e.setProperty("secret", hex.formatHex(secret));
			e.setProperty("serial", System.getProperty("platform.serial", "123456"));
			storeEeprom(root.resolve("eeprom"), e);
		}
		Files.deleteIfExists(getPath("/run/icb/eeprom"));
		Files.createSymbolicLink(getPath("/run/icb/eeprom"), root.resolve("eeprom"));
		if (!e.getProperty("serial").isEmpty()) {
			write("/run/icb/serial", e.getProperty("serial"));
		}
		write("/run/icb/did", e.getProperty("mac"));
		write("/run/icb/hwrev", System.getProperty("platform.hwrev", "e082"));
		write("/run/icb/arch", System.getProperty("platform.arch", "arm64"));
		write("/run/icb/cpu", System.getProperty("platform.cpu", "imx8mm"));
		write("/usr/lib/apache2/httpd.conf.in", APACHE_TEMPLATE);
		write("/usr/bin/pss-netinfo.sh", "#!/bin/sh\nhostname\nip -brief address 2>/dev/null || hostname -I\n");
		write("/usr/bin/nft", "#!/bin/sh\necho \"nft $*\" >> '" + getPath("/run/nft.rules") + "'\n");
		getPath("/usr/bin/pss-netinfo.sh").toFile().setExecutable(true);
		getPath("/usr/bin/nft").toFile().setExecutable(true);
		// the reset button: DCButtonController reads 16-byte input events of the gpio-keys-polled driver from a FIFO
		write("/sys/class/input/event0/device/name", "gpio-keys-polled");
		if (!Files.exists(getPath("/dev/input/event0"))) {
			try {
				new ProcessBuilder("mkfifo", getPath("/dev/input/event0").toString()).inheritIO().start().waitFor();
			} catch (InterruptedException x) {
				Thread.currentThread().interrupt();
			}
		}
		final String typed = System.getProperty("platform.keyboard");
		if (typed != null) { // a USB keyboard typing the serial and Enter (24-byte input events, released keys)
			Files.createDirectories(getPath("/sys/class/input/input0/id"));
			Files.createDirectories(getPath("/sys/class/input/input0/event1"));
			write("/sys/class/input/input0/id/bustype", "3");
			// A real keyboard on a 64-bit kernel sends a press (value 1) and a release for each
			// key, each followed by an EV_SYN event; this stub writes only the releases. On a
			// 32-bit kernel real events are 16 bytes long, yet the records here stay 24 bytes.
			final int timeval = "64".equals(System.getProperty("sun.arch.data.model")) ? 16 : 8;
			final ByteArrayOutputStream events = new ByteArrayOutputStream();
			for (char c : (typed + "\n").toCharArray()) {
				final int code = c == '\n' ? 0x1c : c == '0' ? 0x0b : c - '0' + 1;
				final byte[] ev = new byte[24];
				ev[timeval] = 1; // EV_KEY, value 0: released
				ev[timeval + 2] = (byte) code;
				events.write(ev);
			}
			Files.write(getPath("/dev/input/event1"), events.toByteArray());
		}
	}

	@Override
	public int execForeground(ProcessCommand command, ProcessUtils.FilterFactory[] stdoutFilterFactories,
			ProcessUtils.FilterFactory[] stderrFilterFactories, boolean waitStdout, boolean waitStderr, boolean wrapOsToLog) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final ByteArrayOutputStream err = new ByteArrayOutputStream();
		final String[] a = command.toStringArray();
		LOG.info("Stand-in: %s", command.toCommand());
		int status;
		try (PrintStream o = new PrintStream(out, true, StandardCharsets.UTF_8); PrintStream er = new PrintStream(err, true, StandardCharsets.UTF_8)) {
			status = run(a, o, er);
		}
		feed(out.toByteArray(), System.out, stdoutFilterFactories, wrapOsToLog);
		feed(err.toByteArray(), System.err, stderrFilterFactories, wrapOsToLog);
		return status;
	}

	private static void feed(byte[] bytes, OutputStream os, ProcessUtils.FilterFactory[] filters, boolean wrapOsToLog) throws IOException {
		if (bytes.length == 0) {
			return;
		}
		if (wrapOsToLog) {
			os = OsToLog.wrap(os);
		}
		for (ProcessUtils.FilterFactory f : filters == null ? new ProcessUtils.FilterFactory[0] : filters) {
			os = f.createFilter(os);
		}
		os.write(bytes);
		os.flush();
	}

	private int run(String[] a, PrintStream out, PrintStream err) throws IOException {
		final String cmd = a[0].substring(a[0].lastIndexOf('/') + 1);
		final String last = a[a.length - 1];
		switch (cmd) {
		case "icb-eeprom": { // icb-eeprom keygen --salt S --keylen N EEPROM | icb-eeprom write --serial S EEPROM
			final Properties e = eeprom(getPath(last));
			if (a.length == 7 && a[1].equals("keygen")) {
				try {
					final PBEKeySpec spec = new PBEKeySpec(e.getProperty("secret").toCharArray(), a[3].getBytes(StandardCharsets.UTF_8),
							10000, Integer.parseInt(a[5]) * 8);
					out.println(HexFormat.of().formatHex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded()));
					return 0;
				} catch (Exception x) {
					err.println("icb-eeprom: " + x);
					return 1;
				}
			}
			if (a.length == 5 && a[1].equals("write") && a[2].equals("--serial")) {
				e.setProperty("serial", a[3]);
				storeEeprom(getPath(last), e);
				return 0;
			}
			break;
		}
		case "systemctl": // systemctl enable|disable|start|stop|restart UNIT
			final Path wants = getPath("/etc/systemd/system/multi-user.target.wants", last);
			// Real systemctl enable makes a symlink to the unit file here, but this stub writes an
			// empty regular file. Start and restart act only on apache2.service, and any other
			// unit still gives 0 though nothing starts.
			switch (a[1]) {
			case "enable":
				Files.write(wants, new byte[0]);
				return 0;
			case "disable":
				Files.deleteIfExists(wants);
				return 0;
			case "start":
			case "restart":
				if (last.equals("apache2.service")) {
					startApache();
				}
				return 0;
			case "stop":
				if (last.equals("apache2.service")) {
					stopApache();
				}
				return 0;
			default:
				break;
			}
			break;
		case "busctl": // busctl -- call org.freedesktop.timedate1 ... SetTime xbb USEC RELATIVE INTERACTIVE
			// The real timedated SetTime sets the system clock; this stub only logs and answers 0.
			if (a.length == 11 && a[6].equals("SetTime")) {
				err.println("busctl: the stand-in leaves this machine's clock alone (asked: " + a[8] + " us, relative " + a[9] + ")");
				return 0;
			}
			break;
		case "tc-configure.sh": // tc-configure.sh KBITS|reset
			write("/run/tc-rate", last);
			out.println("upload rate limit: " + (last.equals("reset") ? "none" : last + " kbit/s"));
			return 0;
		case "upgrade-init.sh": // the dock_controller scheme: applies /var/tmp/dock-controller.img
		case "pss-cfg-sysupdate.sh": { // --apply DIR with the kernel and filesystem images
			final Path img = a.length == 3 && a[1].equals("--apply") ? Paths.get(last) : getPath("/var/tmp/dock-controller.img");
			if (!Files.exists(img)) {
				err.println(cmd + ": no " + img);
				return 1;
			}
			LOG.info("Stand-in: %s: %s installed", cmd, img);
			reboot(false);
			return 0;
		}
		case "pss-log-ipinfo.sh":
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				out.println(ni.getName() + " " + ni.getInterfaceAddresses());
			}
			return 0;
		default:
			break;
		}
		err.println(cmd + ": not known to the stand-in platform");
		return 127;
	}

	@Override
	public void restart() {
		LOG.info("Stand-in: systemctl restart pss-discovery: the process ends here; start it again to go on");
		exit();
	}

	@Override
	public void reboot(boolean factoryReset) throws IOException {
		try (Stream<Path> s = Files.walk(getPath("/run"))) { // /run is a tmpfs: gone at power-off
			for (Path p : (Iterable<Path>) s.sorted(Collections.reverseOrder())::iterator) {
				Files.delete(p);
			}
		}
		LOG.info("Stand-in: reboot%s: the process ends here; start it again to boot", factoryReset ? " (factory reset)" : "");
		exit();
	}

	/** Ends the process as the OS would: from a thread of its own, so that no lock the caller holds stops the shutdown hooks. */
	private static void exit() {
		new Thread(() -> System.exit(0), "stand-in-exit").start();
	}

	/** Apache: relays each connection to its Listen port to the server of its ProxyPass line. */
	private synchronized void startApache() throws IOException {
		stopApache();
		final String conf = Files.readString(getPath("/etc/apache2/httpd.conf"));
		final Matcher listen = Pattern.compile("(?m)^Listen \\[(.*)\\]:(\\d+)$").matcher(conf);
		final Matcher pass = Pattern.compile("(?m)^ProxyPass / (\\S+)/$").matcher(conf);
		if (!listen.find() || !pass.find()) {
			LOG.error("Stand-in: apache2: no Listen or ProxyPass in httpd.conf");
			return;
		}
		final URI server = URI.create(pass.group(1));
		final int port = server.getPort() != -1 ? server.getPort() : "https".equals(server.getScheme()) ? 443 : 80;
		final ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getByName(listen.group(1)), Integer.parseInt(listen.group(2))));
		apache = ss;
		LOG.info("Stand-in: apache2 relays port %s to %s:%s", listen.group(2), server.getHost(), port);
		// Unlike Apache's ProxyPass, the bytes pass through unchanged: no Via or other header is
		// added, and an https server gets plain TCP with no TLS.
		final Thread t = new Thread(() -> {
			while (!ss.isClosed()) {
				try {
					final Socket c = ss.accept();
					final Socket s = new Socket(server.getHost(), port);
					pipe(c, s);
					pipe(s, c);
				} catch (IOException e) {
					if (!ss.isClosed()) {
						LOG.warn("Stand-in: apache2: %s", e);
					}
				}
			}
		}, "apache2");
		t.setDaemon(true);
		t.start();
	}

	private synchronized void stopApache() throws IOException {
		if (apache != null) {
			apache.close();
			apache = null;
		}
	}

	private static void pipe(Socket from, Socket to) {
		final Thread t = new Thread(() -> {
			try {
				from.getInputStream().transferTo(to.getOutputStream());
			} catch (IOException e) {
				// the other direction closed both
			}
			try {
				from.close();
				to.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}, "apache2-relay");
		t.setDaemon(true);
		t.start();
	}

	private Properties eeprom() {
		return eeprom(root.resolve("eeprom"));
	}

	private static Properties eeprom(Path file) {
		final Properties p = new Properties();
		if (Files.exists(file)) {
			try (Reader r = Files.newBufferedReader(file)) {
				p.load(r);
			} catch (IOException e) {
				LOG.error(e, "Stand-in: unreadable EEPROM %s", file);
			}
		}
		return p;
	}

	private static void storeEeprom(Path file, Properties p) throws IOException {
		try (Writer w = Files.newBufferedWriter(file)) {
			p.store(w, "EEPROM of the stand-in dock");
		}
	}

	private void write(String path, String content) throws IOException {
		Files.writeString(getPath(path), content);
	}
}
