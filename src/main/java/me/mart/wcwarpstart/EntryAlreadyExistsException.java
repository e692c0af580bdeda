/*
 * Checked exception that signals a duplicate entry, with a default message when none is given.
 */
package me.mart.wcwarpstart;

public class EntryAlreadyExistsException extends Exception {

	private static final long serialVersionUID = -4459442486102242142L;

	public EntryAlreadyExistsException(String message) {
		super(message);
	}

	public EntryAlreadyExistsException() {
		super("Entry already exists");
	}

}
