package com.albenex.pss.discovery;

/** Represents a controller class for buttons that provides a way to determine functionality and to listen to button events. */
public interface ButtonController extends Runnable {
	/** True if this button controller supports the current platform */
	public boolean isAvailable();
	/**
	 * DCButtonController calls listeners in the order added, on the run() thread.
	 */
	public void addListener(ButtonListener listener);
}
