/*
 * Turns a response's status, headers and raw content into a result object.
 */
package com.pelnenix.bearing.net.httpclient;

import org.apache.http.Header;

public interface HttpResultParser {
	public Object parseResponse(int statusCode, Header[] headers, final Object content);
}
