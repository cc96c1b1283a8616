/*
 * Adapts a Volley request to an OkHttp 2 call and turns the reply into Volley's HttpResponse.
 * executeRequest sets timeouts on a copy of the client and copies the URL and both header maps
 * into a builder. It then has setMethodAndBody choose the verb and body and runs the call
 * synchronously on the caller's thread. Finally it copies the response headers in order and hands
 * over the body stream without reading it.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Volley HTTP stack that performs requests with OkHttp 2. Each request uses the shared client's
 * connection pool with the request's own timeout for connect, read and write.
 */
public class OkHttpStack extends BaseHttpStack {

    private final OkHttpClient client = new OkHttpClient();

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // The timeout setters change only this copy, so concurrent requests with different
        // timeouts do not interfere through the shared client.
        OkHttpClient requestClient = client.clone();
        // One value covers all three phases: a request with a 2500 ms timeout allows 2500 ms to
        // connect, 2500 ms per read and 2500 ms per write.
        int timeoutMs = request.getTimeoutMs();
        requestClient.setConnectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        requestClient.setReadTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        requestClient.setWriteTimeout(timeoutMs, TimeUnit.MILLISECONDS);

        com.squareup.okhttp.Request.Builder builder = new com.squareup.okhttp.Request.Builder();
        builder.url(request.getUrl());
        // The request's own headers go first and additionalHeaders after. Because addHeader
        // appends rather than replaces, a name present in both maps is sent twice.
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        setMethodAndBody(builder, request);

        // Blocks until the response headers arrive and throws IOException on a network failure or
        // timeout.
        Response response = requestClient.newCall(builder.build()).execute();

        List<Header> headers = new ArrayList<Header>();
        // Copies the headers line by line, so a repeated name such as Set-Cookie stays as separate
        // entries.
        for (int i = 0; i < response.headers().size(); i++) {
            headers.add(new Header(response.headers().name(i), response.headers().value(i)));
        }
        ResponseBody body = response.body();
        if (body == null) {
            return new HttpResponse(response.code(), headers);
        }
        // contentLength() is -1 when the length is unknown, and that value is passed through to
        // Volley as is.
        return new HttpResponse(response.code(), headers, (int) body.contentLength(), body.byteStream());
    }

    @SuppressWarnings("deprecation")
    private static void setMethodAndBody(com.squareup.okhttp.Request.Builder builder, Request<?> request)
            throws AuthFailureError {
        switch (request.getMethod()) {
            case Request.Method.DEPRECATED_GET_OR_POST:
                // Volley's old convention: a request with a POST body is a POST, otherwise a GET.
                byte[] postBody = request.getPostBody();
                if (postBody != null) {
                    builder.post(RequestBody.create(MediaType.parse(request.getPostBodyContentType()), postBody));
                } else {
                    builder.get();
                }
                break;
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.DELETE:
                builder.delete();
                break;
            case Request.Method.POST:
                builder.post(bodyOf(request));
                break;
            case Request.Method.PUT:
                builder.put(bodyOf(request));
                break;
            case Request.Method.HEAD:
                builder.head();
                break;
            case Request.Method.OPTIONS:
                // OPTIONS and TRACE carry no body, hence null.
                builder.method("OPTIONS", null);
                break;
            case Request.Method.TRACE:
                builder.method("TRACE", null);
                break;
            case Request.Method.PATCH:
                builder.patch(bodyOf(request));
                break;
            default:
                // Any method code outside the nine handled above fails the request here.
                throw new IllegalStateException("Unknown request method " + request.getMethod());
        }
    }

    /**
     * The request's body with its content type; an empty body when it has none, since OkHttp
     * needs one for POST, PUT and PATCH.
     */
    private static RequestBody bodyOf(Request<?> request) throws AuthFailureError {
        // getBody() may throw AuthFailureError, which propagates out of executeRequest unchanged.
        byte[] body = request.getBody();
        if (body == null) {
            body = new byte[0];
        }
        return RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
    }
}
