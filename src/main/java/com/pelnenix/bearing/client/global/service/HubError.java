/*
 * Holds the error from one hub request: a HubErrorCode from a fixed set, a separate free-text
 * message, and the response headers. Each enum constant reads its display text from string
 * resources through ApplicationDelegate's context when the enum class is first loaded. That
 * context must therefore be available before HubErrorCode is first touched. getMessage returns the
 * enum's localized text, while getHubErrorMessage returns whatever text a caller set.
 */
package com.pelnenix.bearing.client.global.service;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

import org.apache.http.Header;

public class HubError {

    private Header[] _headers;

	public void setHeaders(Header[] _headers) {
		this._headers = _headers;
	}

	public Header[] getHeaders() {
		return _headers;
	}

	public enum HubErrorCode {
        DEVICE_OFFLINE(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_device_is_offline)),
        UNAUTHORIZED_REQUEST(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_access_denied)),
        ERROR_PROCESSING_ITEM(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_error_processing)),
        ITEM_NOT_FOUND(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_item_not_found)),
        CONNECT_EXCEPTION(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_could_not_connect)),
        NOT_MODIFIED(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_content_not_modified)),
        GENERIC_EXCEPTION(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_generic_error_message));

        private String messageToDisplay;

        /**
         * The text is captured once per process, so a locale change after the enum loads does not
         * update it.
         */
        private HubErrorCode(String messageToDisplay) {
            this.messageToDisplay = messageToDisplay;
        }

        public String getMessageString() {
            return messageToDisplay;
        }
    }

    private HubErrorCode statusCode;
    private String hubErrorMessage;
    public HubError() {
    }
    
    public HubErrorCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(HubErrorCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getHubErrorMessage() {
        return hubErrorMessage;
    }

    public void setHubErrorMessage(String hubErrorMessage) {
        this.hubErrorMessage = hubErrorMessage;
    }

    /**
     * Used to get a string of the error code.
     * @return String that represents the status code. Is null if statusCode is null.
     */
    public String getMessage() {
        return (statusCode != null ? statusCode.getMessageString() : null);
    }

    @Override
    public String toString() {
        // %s prints the enum constant's name followed by its localized text. With no status code
        // set, both print null, giving "Status Code = null, Error Message = null".
        return String.format("Status Code = %s, Error Message = %s", statusCode, getMessage());
    }
}
