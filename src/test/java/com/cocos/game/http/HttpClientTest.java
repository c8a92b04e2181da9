/*
 * Runs HttpClient, ApiService, HttpConfig and HttpApi against a local MockWebServer under
 * Robolectric, then checks both the callback and the recorded request. Each test hands a Reply to
 * a call, and Reply.await pumps the main looper until a callback has fired. It then reads the
 * server's recorded request to check the method, path, headers and body. setUp points the custom
 * base URL at the server and clears the auth token, and tearDown clears both again. Without that,
 * the token, base URL or interceptors set on the shared client would carry into the next test.
 */
package com.cocos.game.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson2.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Robolectric supplies the Android main looper, which the client posts its callbacks to and
 * Reply.await drives by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    /**
     * JUnit builds a new test instance per test method, so each test starts and shuts down its own
     * server on a fresh port.
     */
    private final MockWebServer server = new MockWebServer();

    /** Keeps what reached the callback and on which looper. */
    static class Reply implements HttpCallback<JSONObject> {
        HttpResult<JSONObject> result;
        Integer code;
        String msg;
        /**
         * Set by whichever callback runs; staying null means no callback has run yet, and that is
         * the condition await loops on.
         */
        Looper looper;

        @Override
        public void onSuccess(HttpResult<JSONObject> response) {
            result = response;
            looper = Looper.myLooper();
        }

        @Override
        public void onError(int code, String msg) {
            this.code = code;
            this.msg = msg;
            looper = Looper.myLooper();
        }

        /**
         * Polls at most 1000 times with a 15 ms sleep, about 15 seconds in all. Each pass idles
         * the main looper so a callback the client has posted there gets to run.
         */
        Reply await() throws InterruptedException {
            for (int i = 0; i < 1000 && looper == null; i++) {
                Thread.sleep(15);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Fails on a timeout, because looper is still null, and also when the callback ran on
            // a thread other than the main looper.
            assertSame(Looper.getMainLooper(), looper);
            return this;
        }
    }

    /**
     * Sets only the status and body, with no Content-Type, so these tests show that the client
     * parses the body without relying on that header.
     */
    private static MockResponse json(int status, String body) {
        return new MockResponse().setResponseCode(status).setBody(body);
    }

    @Before
    public void setUp() throws Exception {
        server.start();
        HttpConfig.setCustomBaseUrl(server.url("/").toString());
        HttpClient.getInstance().clearAuthToken();
    }

    @After
    public void tearDown() throws Exception {
        HttpConfig.clearCustomBaseUrl();
        HttpClient.getInstance().clearAuthToken();
        server.shutdown();
    }

    @Test
    public void postsFormFieldsWithTokenAndSucceedsOnMainLooper() throws Exception {
        server.enqueue(json(200, "{\"code\":0,\"message\":\"ok\",\"data\":{\"validate\":\"1234\"}}"));
        Reply validate = new Reply();
        ApiService.getInstance().getValidate(JSONObject.of("phone", "13800000000"), validate);
        assertEquals("1234", validate.await().result.getString("validate", ""));
        RecordedRequest first = server.takeRequest();
        assertEquals("/api/validate", first.getPath());
        // No token has been set since setUp cleared it, so the first call must go out without an
        // Authorization header.
        assertNull(first.getHeader("Authorization"));

        server.enqueue(json(200, "{\"code\":0,\"message\":\"ok\",\"data\":{\"reply\":\"你好\"}}"));
        JSONObject params = new JSONObject();
        params.put("user_id", 7);
        params.put("vip", true);
        params.put("content", "hi there");
        // A null value is still sent, as an empty field: the body checked below ends in "topic=".
        params.put("topic", null);
        Reply reply = new Reply();
        // setAuthToken returns the ApiService, so the call can chain, and the token stays on the
        // shared client until tearDown clears it.
        ApiService.getInstance().setAuthToken("tok123").getAIReply(params, reply);
        reply.await();
        assertEquals("你好", reply.result.getString("reply", ""));
        // getString falls back to its default when data has no such key.
        assertEquals("none", reply.result.getString("missing", "none"));
        assertEquals("ok", reply.result.getMessage());

        RecordedRequest req = server.takeRequest();
        assertEquals("POST", req.getMethod());
        assertEquals("/api/assets/CompletionPrivateNPC", req.getPath());
        assertEquals("application/json", req.getHeader("Accept"));
        assertEquals("Bearer tok123", req.getHeader("Authorization"));
        assertTrue(req.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        // Fields keep their insertion order, numbers and booleans are written as text, and spaces
        // become %20 rather than '+'.
        assertEquals("user_id=7&vip=true&content=hi%20there&topic=", req.getBody().readUtf8());
    }

    @Test
    public void getSendsQueryAndRequestFollowsApiMethod() throws Exception {
        // One response for each of the three calls below; MockWebServer serves them in the order
        // they were queued.
        for (int i = 0; i < 3; i++) {
            server.enqueue(json(200, "{\"code\":0,\"message\":\"ok\",\"data\":{}}"));
        }
        JSONObject params = new JSONObject();
        params.put("q", "a b&c");
        params.put("n", 1);
        Reply withQuery = new Reply();
        HttpClient.getInstance().get(HttpApi.VALIDATE, params, withQuery);
        withQuery.await();
        RecordedRequest get = server.takeRequest();
        assertEquals("GET", get.getMethod());
        // '&' is escaped as %26 and the space as %20, so "a b&c" stays a single value of q instead
        // of splitting into another field.
        assertEquals("/api/validate?q=a%20b%26c&n=1", get.getPath());

        Reply noQuery = new Reply();
        // With no parameters the path carries no '?' at all.
        HttpClient.getInstance().get(HttpApi.VALIDATE, new JSONObject(), noQuery);
        noQuery.await();
        assertEquals("/api/validate", server.takeRequest().getPath());

        Reply request = new Reply();
        // request() takes the method from the HttpApi entry, and for VALIDATE that gives a POST,
        // unlike the explicit get() above.
        HttpClient.getInstance().request(HttpApi.VALIDATE, params, request);
        request.await();
        assertEquals("POST", server.takeRequest().getMethod());
    }

    @Test
    public void errorEnvelopeHttp4xxAndBadBodyReachOnErrorWithoutRetry() throws Exception {
        // HTTP 200 with a nonzero envelope code still goes to onError, carrying the envelope's
        // code and message.
        server.enqueue(json(200, "{\"code\":1001,\"message\":\"验证码错误\"}"));
        Reply envelope = new Reply();
        ApiService.getInstance().getValidate(new JSONObject(), envelope);
        envelope.await();
        assertEquals(1001, (int) envelope.code);
        assertEquals("验证码错误", envelope.msg);

        // A non-2xx status goes to onError with the status as the code and "HTTP <status>: <body>"
        // as the message.
        server.enqueue(json(404, "not found"));
        Reply notFound = new Reply();
        ApiService.getInstance().getValidate(new JSONObject(), notFound);
        notFound.await();
        assertEquals(404, (int) notFound.code);
        assertEquals("HTTP 404: not found", notFound.msg);

        // A body that is not JSON gives code -1 and a message starting with the parse-failure
        // prefix.
        server.enqueue(json(200, "<html>"));
        Reply bad = new Reply();
        ApiService.getInstance().getValidate(new JSONObject(), bad);
        bad.await();
        assertEquals(-1, (int) bad.code);
        assertTrue(bad.msg, bad.msg.startsWith("解析失败"));
        // Three calls produced three requests, so envelope errors, a 404 and a parse failure are
        // not retried.
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void serverErrorIsRetriedThenGivesUp() throws Exception {
        // One 503 followed by a success: the call recovers after a single retry, giving 2
        // requests.
        server.enqueue(json(503, ""));
        server.enqueue(json(200, "{\"code\":0,\"message\":\"ok\",\"data\":{}}"));
        Reply recovered = new Reply();
        ApiService.getInstance().getValidate(new JSONObject(), recovered);
        assertTrue(recovered.await().result.isSuccess());
        assertEquals(2, server.getRequestCount());

        // Queues MAX_RETRY_COUNT + 1 failures, one for the first try and one per retry. The
        // success after them must never be reached.
        for (int i = 0; i <= HttpConfig.MAX_RETRY_COUNT; i++) {
            server.enqueue(json(500, "boom"));
        }
        server.enqueue(json(200, "{\"code\":0,\"message\":\"ok\",\"data\":{}}"));
        Reply failed = new Reply();
        ApiService.getInstance().getValidate(new JSONObject(), failed);
        failed.await();
        assertEquals(500, (int) failed.code);
        assertEquals("HTTP 500: boom", failed.msg);
        // With MAX_RETRY_COUNT at 3, the loop queues 4 failures, and the client makes 4 requests
        // before giving up. Added to the 2 from the first call that is 6, and the final success
        // stays unserved.
        assertEquals(2 + 4, server.getRequestCount());
    }

    @Test
    public void interceptorsAddHeadersAndSeeRefusedConnection() throws Exception {
        AtomicInteger errors = new AtomicInteger();
        // Adds a header on every request, passes responses through unchanged, and counts the
        // errors it is told about.
        HttpInterceptor interceptor = new HttpInterceptor() {
            @Override
            public Request.Builder onRequest(Request.Builder builder) {
                return builder.addHeader("X-Trace", "t1");
            }

            @Override
            public Response onResponse(Response response) {
                return response;
            }

            @Override
            public void onError(Exception e) {
                errors.incrementAndGet();
            }
        };
        HttpClient.getInstance().addInterceptor(interceptor);
        try {
            server.enqueue(json(200, "{\"code\":0,\"message\":\"ok\",\"data\":{}}"));
            Reply ok = new Reply();
            ApiService.getInstance().getValidate(new JSONObject(), ok);
            ok.await();
            assertEquals("t1", server.takeRequest().getHeader("X-Trace"));

            // Closing the server makes the next connection fail, which takes the transport-failure
            // path rather than an HTTP status.
            server.shutdown();
            Reply refused = new Reply();
            ApiService.getInstance().getValidate(new JSONObject(), refused);
            refused.await();
            assertEquals(-1, (int) refused.code);
            assertTrue(refused.msg, refused.msg.startsWith("网络错误: "));
            // The interceptor's onError hears the refused connection exactly once.
            assertEquals(1, errors.get());
        } finally {
            // Removed in finally so that a failed assertion cannot leave the interceptor on the
            // shared client for later tests.
            HttpClient.getInstance().removeInterceptor(interceptor);
        }
    }

    @Test
    public void fullUrlJoinsBaseAndPathWithOneSlash() {
        HttpConfig.setCustomBaseUrl("http://127.0.0.1:8080/game");
        // A base URL without a trailing slash gets exactly one slash added before the path.
        assertEquals("http://127.0.0.1:8080/game/api/validate", HttpApi.VALIDATE.getFullUrl());
        HttpConfig.setCustomBaseUrl("http://127.0.0.1:8080/game/");
        assertEquals("http://127.0.0.1:8080/game/api/assets/CompletionPrivateNPC",
                HttpApi.COMPLETION_PRIVATE_NPC.getFullUrl("1"));
        HttpConfig.clearCustomBaseUrl();
        // Once the custom URL is cleared, the TEST environment's base URL is used, and it must end
        // in a slash since "api/validate" is appended directly.
        assertEquals(HttpConfig.Environment.TEST.getBaseUrl() + "api/validate", HttpApi.VALIDATE.getFullUrl());
    }
}
