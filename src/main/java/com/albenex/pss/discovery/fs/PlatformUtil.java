/*
 * Static facade that forwards every call to a single PlatformProvider, set once through init. init
 * must run before any other method: until then the provider field is null, and each forwarding
 * call would throw a NullPointerException. Several overloads fill in defaults before delegating,
 * so callers can pick the shortest form.
 */
package com.albenex.pss.discovery.fs;

import com.albenex.pss.discovery.ButtonController;
import com.albenex.pss.discovery.leds.StatusLeds;
import com.albenex.pss.discovery.util.FileSystemUtil;
import com.albenex.pss.discovery.util.ProcessCommand;
import com.albenex.pss.discovery.util.ProcessUtils;
import com.albenex.pss.discovery.util.Watchdog;

import java.io.IOException;
import java.nio.file.Path;

public class PlatformUtil {
	
	private static PlatformProvider provider;
	/**
	 * A null provider is rejected before any state changes. Calling init again replaces the
	 * provider and re-runs both initialisation steps.
	 */
	public static void init(PlatformProvider provider) {
		if (provider != null) {
	    // The provider is stored first, so it is already set when FileSystemUtil.init and
	    // initService run.
	    PlatformUtil.provider = provider;

			FileSystemUtil.init();

			provider.initService();
		} else {
			throw new IllegalArgumentException("A platform provider is required");
		}
	}
	

	public static Path getPath(String first, String... more) {
		return provider.getPath(first, more);
	}
	

	public static int execForeground(ProcessCommand command) throws InterruptedException, IOException {
		// Defaults: no stdout or stderr filters, wait for both streams, and wrap output to the
		// log.
		return execForeground(command,null,null,true,true);
	}
    
    public static int execForeground(ProcessCommand command, ProcessUtils.FilterFactory[] stdoutFilterFactories,ProcessUtils.FilterFactory[] stderrFilterFactories,boolean waitStdout,boolean waitStderr) throws InterruptedException, IOException {
    	// Same as the full overload, with wrapOsToLog fixed to true.
    	return provider.execForeground(command,stdoutFilterFactories,stderrFilterFactories,waitStdout,waitStderr,true);
	}

    public static int execForeground(ProcessCommand command, ProcessUtils.FilterFactory[] stdoutFilterFactories,ProcessUtils.FilterFactory[] stderrFilterFactories,boolean waitStdout,boolean waitStderr,boolean wrapOsToLog) throws InterruptedException, IOException {
    	return provider.execForeground(command,stdoutFilterFactories,stderrFilterFactories,waitStdout,waitStderr,wrapOsToLog);
	}
	
	public static Watchdog newWatchdog() {
    	// The watchdog is built on the provider's own file system, so the two stay paired.
    	return provider.newWatchdog(provider.getFileSystem());
	}

    public static void exec(String command) throws IOException {
		provider.exec(command);
	}


	public static String getHostname() throws IOException {
		return provider.getHostname();
	}
	
	
	public static boolean isServiceEnabled(Path path) {
		return provider.isServiceEnabled(path);
	}

	public static void startup(Runnable start, Runnable stop) {
		provider.startup(start,stop);
	}

	public static void restart() throws IOException {
		provider.restart();
	}

	public static void reboot(boolean factory) throws IOException {
		// Passes the factory-reset flag straight through to the provider.
		provider.reboot(factory);
	}
	

	public static String additionalResources() {
		return provider.additionalResources();
	}
	

	public static int getRTAServerPort() {
		return provider.getRTAServerPort();
	}
	
	
	public static int getDiscoveryClientPort() {
		return provider.getDiscoveryClientPort();
	}
	
	
	public static int getDiscoveryServerPort() {
		return provider.getDiscoveryServerPort();
	}
	
	
	public static int getHttpManagementPort() {
		return provider.getHttpManagementPort();
	}

	public static int getUsbDeviceManagerPort() {
		return provider.getUsbDeviceManagerPort();
	}

    public static void startRTA() {
		provider.startRTA();
	}
	
	public static void stopRTA() {
    provider.stopRTA();
	}

	public static StatusLeds.AbstractLed[] getLEDs() {
		// The method name differs in case from the provider's getLEDS; both return the same array.
		return provider.getLEDS();
	}

	public static ButtonController getButtonController() {
		return provider.getButtonController();
	}
	
	public static void writeFile(Path path, byte[] data) throws IOException {
		provider.writeFile(path, data);
	}

	public static String getMacAddress() {
		return provider.getMacAddress();
	}

}
