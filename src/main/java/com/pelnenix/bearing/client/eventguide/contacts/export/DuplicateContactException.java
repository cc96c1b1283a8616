/*
 * Signals that contacts to export share emails with existing phone contacts; handlers catching
 * ContactExportException also receive it.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

public class DuplicateContactException extends ContactExportException {
	public DuplicateContactException(String message){
		super(message);
	}
}
