/*
 * Platform provider for a Linux host, built mostly from direct system calls and fixed values.
 * Files and paths come from the JVM's default file system. Commands go through Runtime.exec or
 * ProcessUtils. The hostname comes from /proc, and restart and reboot are done with systemctl and
 * reboot. Service, RTA and init hooks are empty here, LEDs are dummies, and the MAC address is
 * read from the eth0 interface.
 */
package com.albenex.pss.discovery.fs;

import com.albenex.pss.discovery.ButtonController;
import com.albenex.pss.discovery.DCButtonController;
import com.albenex.pss.discovery.leds.LedType;
import com.albenex.pss.discovery.leds.StatusLeds;
import com.albenex.pss.discovery.util.LinuxWatchdog;
import com.albenex.pss.discovery.util.ProcessCommand;
import com.albenex.pss.discovery.util.ProcessUtils;
import com.albenex.pss.discovery.util.StringUtil;
import com.albenex.pss.discovery.util.Watchdog;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class DefaultPlatformProvider implements PlatformProvider {

	private static final int DEVAGENT_HTTP_PROXY_PORT=8081;
	private static final int HTTP_MANAGEMENT_PORT=8080;

	@Override
	public FileSystem getFileSystem() {
		return FileSystems.getDefault();
	}

	@Override
	public Path getPath(String first, String... more) {
		return getFileSystem().getPath(first, more);
	}

	@Override
	public int execForeground(ProcessCommand command, 
			ProcessUtils.FilterFactory[] stdoutFilterFactories, ProcessUtils.FilterFactory[] stderrFilterFactories, 
			boolean waitStdout, boolean waitStderr, boolean wrapOsToLog) throws InterruptedException, IOException {
		
		return ProcessUtils.execForeground(command,stdoutFilterFactories,stderrFilterFactories,waitStdout,waitStderr,wrapOsToLog);
	}

	@Override
	public Watchdog newWatchdog(FileSystem fileSystem) {
		return new LinuxWatchdog(fileSystem);
	}

	@Override
	public void exec(String command) throws IOException {
		// Starts the process and returns at once, without waiting for it or reading its output.
		Runtime.getRuntime().exec(command);
	}

	@Override
	public String getHostname() throws IOException {
		return StringUtil.trimToNull(Files.readString(Paths.get("/proc/sys/kernel/hostname")));
	}
	
	@Override
	public boolean isServiceEnabled(Path path) {
		return Files.exists(path);
	}

	@Override
	public void startup(Runnable start, Runnable stop) {
		// Only start is run here; stop is never called by this provider.
		start.run();
	}

	@Override
	public void restart() throws IOException {
		exec("systemctl --no-block restart pss-discovery");
	}

	@Override
	public void reboot(boolean factoryReset) throws IOException {
		if(factoryReset) {
			// The empty marker file is written before the reboot command runs, so that it is
			// already in place when the system goes down.
			Files.write(getPath("/run/factory.reset"), new byte[0]);
		}
		exec("reboot");
	}
	
	@Override
	public String additionalResources() {
		return null;
	}
	
	@Override
	public int getRTAServerPort() {
		return DEVAGENT_HTTP_PROXY_PORT;
	}

	@Override
	public int getDiscoveryClientPort() {
		return 9009;
	}

	@Override
	public int getDiscoveryServerPort() {
		return 9010;
	}

	@Override
	public int getHttpManagementPort() {
		return HTTP_MANAGEMENT_PORT;
	}

	@Override
	public int getUsbDeviceManagerPort() {
		return 9013;
	}

	private static final String NETWORK_NAME="eth0";
	@Override
	public String getMacAddress() {
		try {
			NetworkInterface ni=NetworkInterface.getByName(NETWORK_NAME);
			// A missing interface or one without a hardware address gives null rather than an
			// exception.
			if((ni==null) || (ni.getHardwareAddress()==null))
				return null;
			byte[] mac=ni.getHardwareAddress();
			String[] hex=new String[mac.length];
			for(int i=0;i<mac.length;i++)
				hex[i]=String.format("%02X",mac[i]);
			return String.join("-",hex);
		} catch(SocketException se) {
			return null;
		}
	}

	@Override
	public void initService() { }

	@Override
	public void startRTA() { }

	@Override
	public void stopRTA() { }

	@Override
	public StatusLeds.AbstractLed[] getLEDS() {
		// A new array of three dummy LEDs (power, system, comms) is built on each call.
		return new StatusLeds.DummyLed[] { new StatusLeds.DummyLed(LedType.power), new StatusLeds.DummyLed(LedType.system), new StatusLeds.DummyLed(LedType.comms)};
	}

	@Override
	public ButtonController getButtonController() {
		return new DCButtonController();
	}

	@Override
	public void writeFile(Path path, byte[] data) throws IOException {
		// SYNC makes each write reach storage before returning, and CREATE plus TRUNCATE_EXISTING
		// replace any old content entirely.
		Files.write(path, data, StandardOpenOption.SYNC,StandardOpenOption.WRITE,StandardOpenOption.CREATE,StandardOpenOption.TRUNCATE_EXISTING);
	}

	
}
