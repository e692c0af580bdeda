/*
 * Checked exception signalling that an existing warp start location may not be overwritten, with a
 * default or caller-supplied message.
 */
package me.mart.wcwarpstart;

public class WSLocOverWriteException extends Exception {
	private static final long serialVersionUID = 1L;
	public WSLocOverWriteException() {
		super("Warp Start Locatiton cannot be overwritten");
	}

	//Constructor that accepts a message
	public WSLocOverWriteException(String message)
	{
		super(message);
	}
}
