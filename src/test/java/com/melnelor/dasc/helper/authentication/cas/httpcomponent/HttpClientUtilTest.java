/*
 * Tests HttpClientUtil, and AuthenticationHelper's placement of the token inside a Cookie-style
 * header. The header tests work only on in-memory requests and headers. The HTTP tests use either
 * the CasStandIn server or a bare loopback ServerSocket, which plays a minimal peer so the test
 * can watch what the client does on the wire. The request config is static and shared by every
 * call, so the test that changes it puts the old one back in a finally block.
 */
package com.melnelor.dasc.helper.authentication.cas.httpcomponent;

import static com.melnelor.dasc.helper.authentication.cas.httpcomponent.StandIn.PASSWORD;
import static com.melnelor.dasc.helper.authentication.cas.httpcomponent.StandIn.USERNAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.junit.Test;

public class HttpClientUtilTest {

    @Test
    public void setsAndReadsTheTokenElementInsideTheCookieHeader() {
        AuthenticationHelper helper = new AuthenticationHelper();
        HttpGet request = new HttpGet("http://localhost/");
        // With no Cookie header yet, setting the token creates one that holds only the token
        // element.
        helper.setToken(request, "4");
        assertEquals("DASCSESSIONID=4", request.getFirstHeader("Cookie").getValue());
        request.setHeader("Cookie", "a=1; DASCSESSIONID=4; b=2");
        assertEquals("4", helper.getTokenId(request));
        // When the token is already present among other cookies, only its value is replaced, in
        // place. The other elements keep their order and no second Cookie header is added.
        helper.setToken(request, "9");
        assertEquals(1, request.getHeaders("Cookie").length);
        assertEquals("a=1; DASCSESSIONID=9; b=2", request.getFirstHeader("Cookie").getValue());
        // The element name matches regardless of case, so a lower-case dascsessionid is found and
        // its value replaced.
        request.setHeader("Cookie", "dascsessionid=4");
        helper.setToken(request, "9");
        assertEquals("9", helper.getTokenId(request));

        // Both names can be changed. The token then goes into X-Auth as sid=2 and is read back
        // from there.
        helper.setServiceTokenHeaderNameInRequest("X-Auth");
        helper.setTokenName("sid");
        helper.setToken(request, "2");
        assertEquals("sid=2", request.getFirstHeader("X-Auth").getValue());
        assertEquals("2", helper.getTokenId(request));
    }

    @Test
    public void findsElementsByNameIgnoringCase() {
        Header[] headers = {new BasicHeader("Set-Cookie", "x=0"), new BasicHeader("Set-Cookie", "a=1; Sid=2")};
        // Names match regardless of case. The header returned is the one that holds the element,
        // here the second Set-Cookie.
        assertSame(headers[1], HttpClientUtil.getHeaderFromHeaders(headers, "sid"));
        assertEquals("2", HttpClientUtil.getElementValueFromHeaders(headers, "SID"));
        assertEquals("0", HttpClientUtil.getElementValueFromHeader(headers[0], "X"));
        assertNull(HttpClientUtil.getElementFromHeaders(headers, "y"));
        // A blank name or a null header array gives null, not an exception.
        assertNull(HttpClientUtil.getHeaderFromHeaders(headers, " "));
        assertNull(HttpClientUtil.getHeaderFromHeaders(null, "sid"));
    }

    @Test
    public void sendsPlainGetAndFormPosts() throws Exception {
        String base = StandIn.base();
        // unauthenticated, the service redirects to the login page, which is followed
        assertTrue(HttpClientUtil.getResult(HttpClientUtil.get(base + "/api")).contains("login"));
        Map<String, String> form = new HashMap<>();
        form.put("username", USERNAME);
        form.put("password", PASSWORD);
        // A form POST with the right credentials to the ticket path gets 201 from the server.
        assertEquals(201, HttpClientUtil.post(base + "/cas/rest/tickets", form).getStatusLine().getStatusCode());
        // A POST with no session gets 401, not a redirect, because the server redirects only GETs.
        assertEquals(401, HttpClientUtil.post(base + "/api").getStatusLine().getStatusCode());

        // the client built for the call is closed, and with it the kept-alive connection
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The call runs on another thread because the test itself must answer on the accepted
            // socket.
            FutureTask<String> get = new FutureTask<>(() -> HttpClientUtil.getResult(HttpClientUtil.get("http://localhost:" + peer.getLocalPort() + "/")));
            new Thread(get).start();
            try (Socket socket = peer.accept()) {
                socket.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                // Reads and drops the request headers up to the blank line that ends them.
                while (!in.readLine().isEmpty()) {
                }
                // A fixed Content-Length lets the client finish reading without the peer closing,
                // so the connection could otherwise stay open.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(StandardCharsets.US_ASCII));
                assertEquals("ok", get.get());
                // -1 shows that the client closed its end once the call returned.
                assertEquals(-1, in.read());
            }
        }
    }

    @Test
    public void sendsTextBodyThroughGivenClientAndContext() throws Exception {
        String base = StandIn.base();
        BasicCookieStore cookies = new BasicCookieStore();
        AuthenticationHelper helper = StandIn.helper(PASSWORD);
        helper.setHttpClient(HttpClients.custom().setDefaultCookieStore(cookies).build());
        // Logging in through the helper puts the session cookie into the shared store.
        helper.getTokenIdFromService();
        // The given client sends that store's cookies, so the server sees a live session and
        // echoes the text body.
        assertEquals("POST /echo\ntext", HttpClientUtil.getResult(HttpClientUtil.post(helper.getHttpClient(), base + "/echo", "text")));
        HttpClientContext context = HttpClientContext.create();
        // A context holding the same store carries the session the same way for a call made
        // without a client.
        context.setCookieStore(cookies);
        assertEquals("GET /echo\n", HttpClientUtil.getResult(HttpClientUtil.execute(new HttpGet(base + "/echo"), context)));
    }

    @Test
    public void appliesTheStaticRequestConfigToEveryRequest() throws Exception {
        RequestConfig original = HttpClientUtil.getRequestConfig();
        // With backlog 1 the connect is queued and succeeds, but nothing ever accepts or answers
        // it, so only the socket timeout can end the read.
        try (ServerSocket silentPeer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            HttpClientUtil.setRequestConfig(RequestConfig.custom().setSocketTimeout(300).build());
            HttpGet request = new HttpGet("http://localhost:" + silentPeer.getLocalPort() + "/");
            // The 300 ms read timeout from the static config fires instead of a hang.
            assertThrows(SocketTimeoutException.class, () -> HttpClientUtil.execute(request));
            // Afterwards the request carries that same config object.
            assertSame(HttpClientUtil.getRequestConfig(), request.getConfig());
        } finally {
            HttpClientUtil.setRequestConfig(original);
        }
    }
}
