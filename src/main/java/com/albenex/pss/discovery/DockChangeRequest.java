package com.albenex.pss.discovery;

public class DockChangeRequest {

	/**
	 * The serial number of the dock controller
	 */
	public String serial = null;
	/**
	 * The action to perform
	 */
	public String action = null;
	
	/**
	 * Leaves both fields null, for subclasses or code in this package to set later.
	 */
	protected DockChangeRequest() {};
	
	/**
	 * Creates a new instance of a dock change request with the given serial number
	 * and action
	 */
	public DockChangeRequest(String serial, String action) {
		this.serial = serial;
		this.action = action;
	}
}
