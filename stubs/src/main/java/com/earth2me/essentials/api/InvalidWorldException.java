package com.earth2me.essentials.api;

/**
 * Stand-in for Essentials' InvalidWorldException: a stored location names a world the server lacks.
 */
public class InvalidWorldException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidWorldException(String world) {
		super("Invalid world: " + world);
	}
}
