/*
 * Names the buttons a controller can report, with UNKNOWN for unmapped event codes.
 */
package com.albenex.pss.discovery;

public enum Button {
	FUNCTION,
	RESET,
	UNKNOWN
}
