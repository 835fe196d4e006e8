/*
 * Receives press and release notifications for a Button from a controller.
 */
package com.albenex.pss.discovery;

public interface ButtonListener {
	public void buttonPressed(Button button);
	public void buttonReleased(Button button);
}
