/*
 * Checked exception signalling that a warp start location lookup found nothing, with a default or
 * caller-supplied message.
 */
package me.mart.wcwarpstart;

public class WSLocNotFoundException extends Exception {

	private static final long serialVersionUID = 2L;
	public WSLocNotFoundException() {
		super("Warp Start Location not found");
	}

	// Constructor that accepts a message
	public WSLocNotFoundException(String message)
	{
		super(message);
	}
}
