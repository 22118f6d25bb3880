/*
 * Volley POST that uploads one PNG as a multipart form part named "image" with file name
 * "signature.png", then parses the JSON reply into clazz with Gson. The constructor builds the
 * whole body once through prepareBody and writes its byte length into the caller's headers map as
 * Content-Length. getBody returns those same bytes, and getBodyContentType names the boundary used
 * inside them. Responses are decoded and delivered as in GsonRequest, with failures turned into a
 * ParseError.
 */
package com.torbero.sdk.internal.api.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class MultipartRequest<T> extends ACRetryPolicyRequest<T> {

    /**
     * Must be identical in the body delimiters and the Content-Type header, and must not occur
     * inside the image bytes.
     */
    private static final String BOUNDARY = "---E19zNvXGzXaLvS5C";
    private static final String FILE_PART_NAME = "image";
    private static final String LINE_FEED = "\r\n";

    private Gson gson;
    /**
     * Read only while the constructor builds bodyBytes, which holds a copy, so later changes to
     * this array do not reach the body.
     */
    private byte[] inputBytes;
    private final Map<String, String> headers;
    private final Class<T> clazz;
    private final Response.Listener<T> listener;

    private byte[] bodyBytes;

    public MultipartRequest(String url, byte[] inputBytes, Class<T> clazz, Map<String, String> headers,
                            Response.Listener<T> listener, Response.ErrorListener errorListener, final Gson gson) {
        super(Request.Method.POST, url, errorListener);
        this.listener = listener;
        this.clazz = clazz;
        this.inputBytes = inputBytes;
        this.headers = headers;
        this.gson = gson;

        // Must run before the Content-Length line, which reads bodyBytes; that line changes the
        // caller's map in place, so the map must be non-null and mutable.
        prepareBody();

        headers.put("Content-Length", "" +  bodyBytes.length);
    }

    private void prepareBody() {
        // Layout: CRLF, opening boundary line, disposition and type headers, blank line, image
        // bytes, CRLF, then the closing boundary with trailing dashes and a final CRLF.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            byteArrayOutputStream.write(LINE_FEED.getBytes());
            byteArrayOutputStream.write(("--" + BOUNDARY).getBytes());
            byteArrayOutputStream.write(LINE_FEED.getBytes());
            byteArrayOutputStream.write(("Content-Disposition: form-data; name=\"" + FILE_PART_NAME + "\"; filename=\"signature.png\"").getBytes());
            byteArrayOutputStream.write(LINE_FEED.getBytes());
            byteArrayOutputStream.write(("Content-Type: image/png").getBytes());
            byteArrayOutputStream.write(LINE_FEED.getBytes());
            byteArrayOutputStream.write(LINE_FEED.getBytes());
            byteArrayOutputStream.write(inputBytes);
            byteArrayOutputStream.write(LINE_FEED.getBytes());
            byteArrayOutputStream.write(("--" + BOUNDARY + "--").getBytes());
            byteArrayOutputStream.write(LINE_FEED.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }

        bodyBytes = byteArrayOutputStream.toByteArray();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Normally the caller's map, which by now already carries Content-Length.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return bodyBytes;
    }

    @Override
    public Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(
                    gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    public String getBodyContentType() {
        String contentType = "multipart/form-data; boundary=" + BOUNDARY;
        return contentType;
    }
}
