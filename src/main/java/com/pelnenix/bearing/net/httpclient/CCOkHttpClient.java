/*
 * Sends blocking GET requests through one OkHttp client shared by the single enum constant,
 * building fresh headers for each request. A non-success status closes the body and becomes an
 * IOException, so callers only get successful responses, left open for them to read.
 */
package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public enum CCOkHttpClient {
	INSTANCE;

	private final OkHttpClient client;

	CCOkHttpClient() {
		client = new OkHttpClient();
	}

	private Headers getHeaders() {
		Headers.Builder headerBuilder = new Headers.Builder();
		headerBuilder.add("User-Agent", WebServiceClientHelper.getInstance().userAgent());
		headerBuilder.add("PelneNix-Release", ApplicationDelegate.getContext().getString(R.string.cc_api_release));
		String udid = WebServiceClientHelper.getInstance().getDeviceUdid();
		// The Udid header is skipped when no device id is available, rather than sent with a null
		// value.
		if (udid != null) headerBuilder.add("Udid", udid);
		return headerBuilder.build();
	}

	public Response get(String url) throws IOException {
		Request request = new Request.Builder()
				.url(url)
				.headers(getHeaders())
				.build();
		Response response = client.newCall(request).execute();
		if (!response.isSuccessful()) {
			// Closing the body before throwing releases the connection, because the response never
			// reaches the caller.
			response.body().close();
			throw new IOException("Unexpected code "+response);
		}
		return response;
	}
}
