package com.albenex.devAgent;

/**
 * Where the dev agent comms classes write their log lines.
 */
public interface DevAgentLogger {
	/**
	 * trace carries one line per relayed request; info carries attach and detach.
	 */
	void trace(String msg);
	void info(String msg);
	void error(String msg);
	/**
	 * Logs the throwable along with the message.
	 */
	void error(Throwable t, String msg);
}
