package net.ess3.api;

/**
 * Stand-in for Essentials' newer InvalidWorldException, thrown where a location is read.
 */
public class InvalidWorldException extends com.earth2me.essentials.api.InvalidWorldException {
	private static final long serialVersionUID = 1L;

	public InvalidWorldException(String world) {
		super(world);
	}
}
