/*
 * Integration tests that drive AuthenticationHelper over real HTTP against the CasStandIn server,
 * which StandIn starts once per JVM and shares with other test classes. Each test builds its own
 * helper through StandIn.helper, so only the server's tickets and sessions carry over between
 * tests. Failed calls are checked through the cause of a BusinessException, whose message must
 * contain the given text. Successful calls are checked through the echo body, "METHOD URI" plus a
 * newline and the request body, which the server returns once a request has a live session.
 */
package com.melnelor.dasc.helper.authentication.cas.httpcomponent;

import static com.melnelor.dasc.helper.authentication.cas.httpcomponent.StandIn.PASSWORD;
import static com.melnelor.dasc.helper.authentication.cas.httpcomponent.StandIn.USERNAME;
import static com.melnelor.dasc.helper.authentication.cas.httpcomponent.StandIn.helper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.melnelor.bdf.base.common.exception.BusinessException;

import java.util.Collections;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class AuthenticationHelperTest {

    private static String base;

    /**
     * One child process serves the whole class, and StandIn.base() reuses it if another class
     * already started it.
     */
    @BeforeClass
    public static void startStandIn() throws Exception {
        base = StandIn.base();
    }

    @Test
    public void getsTicketGrantingTicketAndReportsItsErrors() throws Exception {
        AuthenticationHelper helper = helper(PASSWORD);
        String ticketUrl = helper.getSsoServerTicketUrl();
        assertTrue(helper.getTicketGrantingTicketId(ticketUrl, USERNAME, PASSWORD).startsWith("TGT-"));
        // The server answers a bad password with error.authentication.credentials.bad, yet the
        // helper's cause is expected to read username or password error. A missing password
        // instead keeps the server's own message code.
        assertCause("username or password error", () -> helper.getTicketGrantingTicketId(ticketUrl, USERNAME, "wrong"));
        assertCause("error.authentication.credentials.missing", () -> helper.getTicketGrantingTicketId(ticketUrl, USERNAME, ""));
        // Credentials posted to /shirocas carry no ticket, so the server redirects to its login
        // page, and the helper must report this as a wrong URL.
        assertCause("request url not correct", () -> helper.getTicketGrantingTicketId(base + "/shirocas", USERNAME, PASSWORD));
        // A null username is refused with IllegalArgumentException, not BusinessException.
        assertThrows(IllegalArgumentException.class, () -> helper.getTicketGrantingTicketId(ticketUrl, null, PASSWORD));
    }

    @Test
    public void getsServiceTicketOnlyForKnownTicketGrantingTicket() throws Exception {
        AuthenticationHelper helper = helper(PASSWORD);
        assertTrue(helper.getServiceTicketId(base + "/shirocas").startsWith("ST-"));
        // The server answers 404 for a TGT it never issued, which must show up as an invalid
        // response code.
        assertCause("invalid response code [404]",
                () -> helper.getServiceTicketIdByTicketGrantTicketId(helper.getSsoServerTicketUrl(), "TGT-unknown", base + "/shirocas"));
    }

    @Test
    public void getsTokenFromServiceAndRefusesOtherAnswers() throws Exception {
        AuthenticationHelper helper = helper(PASSWORD);
        // The server sets its session cookie only when a service ticket issued for /shirocas is
        // posted there, so a non-empty token means the whole ticket chain ran.
        assertTrue(helper.getTokenIdFromService().length() > 0);
        // An unknown ST makes /shirocas redirect to the login page with no cookie, so there is no
        // token to read.
        assertCause("can not get token", () -> helper.getTokenIdFromService(base + "/shirocas", "ST-unknown"));
        // /other has no special handling, so a POST there without a session falls to the server's
        // final 401 branch.
        assertCause("invalid response code [401]", () -> helper.getTokenIdFromService(base + "/other", "ST-unknown"));
    }

    @Test
    public void readsTokenFromCookieSentByASharedClient() throws Exception {
        BasicCookieStore cookies = new BasicCookieStore();
        BasicClientCookie otherCookie = new BasicClientCookie("A", "1");
        otherCookie.setDomain("localhost");
        otherCookie.setPath("/");
        // An unrelated localhost cookie makes the client send more than one cookie element, so the
        // token must be picked out by its name.
        cookies.addCookie(otherCookie);
        AuthenticationHelper helper = helper(PASSWORD);
        // The store keeps the session cookie across calls, so the second /shirocas POST already
        // has a live session.
        helper.setHttpClient(HttpClients.custom().setDefaultCookieStore(cookies).build());
        String tokenId = helper.getTokenIdFromService();
        // the session is kept and no Set-Cookie comes back: the token is read from "A=1; DASCSESSIONID=..."
        assertEquals(tokenId, helper.getTokenIdFromService());
    }

    @Test
    public void logsInOnLoginRedirectOrUnauthorizedAndRepeatsTheRequest() throws Exception {
        AuthenticationHelper helper = helper(PASSWORD);
        // Without a session the server redirects the GET to its login page and answers the POST
        // with 401. The echoed bodies show that the helper logged in and sent each request again.
        assertBody("GET /api/items?id=1\n", helper.get(base + "/api/items?id=1"));
        assertBody("POST /api/items\n", helper.post(base + "/api/items"));
    }

    @Test
    public void sendsGivenTokenAndLogsInOnlyWhenItIsStale() throws Exception {
        String tokenId = helper(PASSWORD).getTokenIdFromService();
        // with a wrong password any login fails, so a 200 shows the live token alone got through
        assertBody("GET /api/items\n", helper("wrong").execute(new HttpGet(base + "/api/items"), tokenId));
        // The server does not know "stale", so the GET is redirected to login. The right password
        // then lets the helper log in and repeat the request.
        assertBody("GET /api/items\n", helper(PASSWORD).get(base + "/api/items", "stale"));
    }

    @Test
    public void postsJsonInUtf8AndLogsInOnUnauthorized() throws Exception {
        // The echo shows the map sent as JSON with the non-ASCII text intact, because the server
        // decodes the body as UTF-8.
        assertBody("POST /api/items\n{\"name\":\"名字\"}",
                helper(PASSWORD).post(base + "/api/items", Collections.singletonMap("name", "名字")));
    }

    @Test
    public void derivesSsoUrlsInEitherOrderAndNeedsServiceTokenUrl() {
        AuthenticationHelper helper = new AuthenticationHelper();
        helper.setSsoServerLoginUriSuffix("/signin");
        helper.setSsoServerUrlPrefix("http://sso.test/cas");
        helper.setSsoServerTicketUriSuffix("/v1/tickets");
        // The login suffix is set before the prefix and the ticket suffix after it, yet both full
        // URLs come out, so the order of these setters does not matter.
        assertEquals("http://sso.test/cas/signin", helper.getSsoServerLoginUrl());
        assertEquals("http://sso.test/cas/v1/tickets", helper.getSsoServerTicketUrl());
        // The match ignores case and the query string. A different URL under the same prefix is
        // not a login request, and null gives false.
        assertTrue(helper.isLoginRequest("HTTP://SSO.TEST/CAS/SIGNIN?service=x"));
        assertFalse(helper.isLoginRequest("http://sso.test/cas/v1/tickets"));
        assertFalse(helper.isLoginRequest(null));
        // No service token URL was set, so the request is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> helper.get("http://sso.test/api"));
    }

    /**
     * The detail these tests look for is in the cause's message, not in the BusinessException's
     * own message.
     */
    private static void assertCause(String expected, ThrowingRunnable call) {
        String message = assertThrows(BusinessException.class, call).getCause().getMessage();
        assertTrue(message, message.contains(expected));
    }

    private static void assertBody(String expected, CloseableHttpResponse response) throws Exception {
        assertEquals(200, response.getStatusLine().getStatusCode());
        assertEquals(expected, HttpClientUtil.getResult(response));
    }
}
