/*
 * Holds a single public did string field.
 */
package com.albenex.pss.discovery.emapi;

public class EmapiOpenRequestAdto {
	public String did;
}
