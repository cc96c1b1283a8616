/*
 * A checked exception for contact export failures, carrying a message and, optionally, the cause.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

public class ContactExportException extends Exception {

	public ContactExportException(String string) {
		super(string);
	}

	public ContactExportException(String string, Throwable e) {
		super(string, e);
	}

}
