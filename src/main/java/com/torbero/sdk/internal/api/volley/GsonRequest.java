/*
 * Volley request that sends either form parameters or a raw JSON string and parses the response
 * into clazz with Gson. The constructor chosen decides the body. The map form leaves jsonObject
 * null, so getBody falls back to Volley's encoding of getParams. The string form sets a JSON
 * content type, and getBody sends its UTF-8 bytes. Parsed objects reach the success listener
 * through deliverResponse, while decoding or JSON failures become a ParseError, which Volley
 * passes to the error listener.
 */
package com.torbero.sdk.internal.api.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Volley implementation of Gson based request.
 */
public class GsonRequest<T> extends ACRetryPolicyRequest<T> {

    private Gson gson;
    private String bodyContentType;
    private final Class<T> clazz;
    /**
     * When null, getHeaders falls back to Volley's default headers.
     */
    private final Map<String, String> headers;
    private String jsonObject;
    /**
     * Read only by Volley's default getBody; a null or empty map means no body is sent.
     */
    private final Map<String, String> bodyParams;
    private final Response.Listener<T> listener;

    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers,
                       Map<String, String> bodyParams, Response.Listener<T> listener,
                       Response.ErrorListener errorListener, final Gson gson) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.headers = headers;
        this.listener = listener;
        this.bodyParams = bodyParams;
        this.jsonObject = null;
        // Form content type, matching Volley's own URL encoding of bodyParams.
        this.bodyContentType = "application/x-www-form-urlencoded; charset=UTF-8";
        this.gson = gson;
    }

    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers,
                       String jsonObject, Response.Listener<T> listener,
                       Response.ErrorListener errorListener, final Gson gson) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.headers = headers;
        this.listener = listener;
        this.jsonObject = jsonObject;
        this.bodyParams = null;
        this.bodyContentType = "application/json; charset=UTF-8";
        this.gson = gson;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return bodyParams;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    public void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Form requests return here so that Volley builds the encoded parameter body.
        if (jsonObject == null) return super.getBody();

        byte[] content = null;
        if (jsonObject != null) {
            try {
                content = jsonObject.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
        return content;
    }

    @Override
    public String getBodyContentType() {
        return bodyContentType;
    }

    @Override
    public Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Charset comes from the response Content-Type header, or Volley's default when none
            // is given.
            String json = new String(
                    response.data, HttpHeaderParser.parseCharset(response.headers));
            // Gson returns null for an empty body, so the listener can receive null.
            return Response.success(
                    gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

}
