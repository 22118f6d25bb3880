/*
 * Sends a form POST built by GsonRequest through Volley's BasicNetwork over OkHttpStack to a JDK
 * HttpServer on the loopback interface, then parses the server's JSON reply through the same
 * request. The handler fills the seen map before sending its reply, so the entries are there when
 * performRequest returns and the test asserts on them. The checks cover the method, the headers,
 * including a dropped null token, the encoded form body and the parsed access token.
 */
package com.torbero.sdk.internal.api.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import com.torbero.sdk.internal.api.BaseResponse;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OkHttpStackTest {

    @Test
    public void loginRequestLeavesOutNullTokenHeader() throws Exception {
        final Map<String, String> seen = new HashMap<>();
        // Port 0 lets the system pick a free port, which the URL reads back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            seen.put("method", exchange.getRequestMethod());
            seen.put("token", exchange.getRequestHeaders().getFirst("X-AccessToken"));
            seen.put("agent", exchange.getRequestHeaders().getFirst("User-Agent"));
            seen.put("type", exchange.getRequestHeaders().getFirst("Content-Type"));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            // The body is copied byte by byte until read returns -1.
            for (int b; (b = in.read()) != -1; ) {
                body.write(b);
            }
            seen.put("body", body.toString("UTF-8"));
            byte[] answer = "{\"login\":{\"accessToken\":\"tok-1\"}}".getBytes(StandardCharsets.UTF_8);
            // The explicit length tells the server to send exactly these bytes.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", "TillPoint/0 Android/15");
            // A header given a null value must not arrive at all; getFirst returns null for a
            // missing header.
            headers.put("X-AccessToken", null);
            Map<String, String> params = new HashMap<>();
            params.put("email", "a@mail.example");
            Gson gson = new Gson();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/authentication/login";
            // Method 1 is Volley's Request.Method.POST; the two nulls stand for the listeners, and
            // this test never delivers a response through them.
            GsonRequest<BaseResponse> request = new GsonRequest<>(1, url, BaseResponse.class, headers, params,
                    null, null, gson);

            NetworkResponse response = new BasicNetwork(new OkHttpStack()).performRequest(request);

            assertEquals(200, response.statusCode);
            assertEquals("POST", seen.get("method"));
            assertNull(seen.get("token"));
            assertEquals("TillPoint/0 Android/15", seen.get("agent"));
            assertEquals("application/x-www-form-urlencoded; charset=UTF-8", seen.get("type"));
            // Volley encodes each pair as name=value followed by '&', and the "@" becomes %40.
            assertEquals("email=a%40mail.example&", seen.get("body"));
            Response<BaseResponse> parsed = request.parseNetworkResponse(response);
            assertEquals("tok-1", parsed.result.getLogin().getAccessToken());
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0);
        }
    }
}
