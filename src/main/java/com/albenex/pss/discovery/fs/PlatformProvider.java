/*
 * Abstraction over everything that may differ between host platforms. It gathers low-level
 * operations (file system and paths, process execution, watchdog, hostname, service checks)
 * together with high-level lifecycle actions (startup, restart, reboot), network ports, the MAC
 * address, RTA control, status LEDs and the button controller. PlatformUtil holds one instance and
 * forwards to it.
 */
package com.albenex.pss.discovery.fs;

import com.albenex.pss.discovery.ButtonController;
import com.albenex.pss.discovery.leds.StatusLeds;
import com.albenex.pss.discovery.util.ProcessCommand;
import com.albenex.pss.discovery.util.ProcessUtils;
import com.albenex.pss.discovery.util.Watchdog;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Path;

public interface PlatformProvider {

	FileSystem getFileSystem();
	Path getPath(String first, String... more);
	
	// bundle various lowlevel methods that may be provider-specific
	int execForeground(ProcessCommand command, ProcessUtils.FilterFactory[] stdoutFilterFactories, ProcessUtils.FilterFactory[] stderrFilterFactories, boolean waitStdout, boolean waitStderr, boolean wrapOsToLog) throws InterruptedException, IOException;
	Watchdog newWatchdog(FileSystem fileSystem);
	void exec(String command) throws IOException;
	String getHostname() throws IOException;
	boolean isServiceEnabled(Path path);

	// high-level interface methods
	void startup(Runnable start, Runnable stop);

	void restart() throws IOException;
	/**
	 * factoryReset asks for a factory reset to go with the reboot; the default provider marks it
	 * with a file.
	 */
	void reboot(boolean factoryReset) throws IOException;

	String additionalResources();

	int getRTAServerPort();
	int getDiscoveryClientPort();
	int getDiscoveryServerPort();
	int getHttpManagementPort();
	int getUsbDeviceManagerPort();

	/**
	 * May return null when no address can be found.
	 */
	String getMacAddress();

	void initService();   // a one time call to initialise the service

    void startRTA();
    void stopRTA();

	StatusLeds.AbstractLed[] getLEDS();

	ButtonController getButtonController();

	void writeFile(Path path, byte[] bytes) throws IOException;

}
