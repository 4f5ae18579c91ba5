/*
 * Runs each registration type end to end against an AuthorizationServerStub started in this JVM.
 * startServer registers provider "test" and three registrations that share client id, secret,
 * "openid" scope and provider name. The tests then drive the authorization-code, password and
 * client-credentials flows, plus refresh, introspection, revocation and the captcha and cdkey
 * calls. login acts as the browser: it appends credentials to the authorization URI and reads the
 * code and state from the 302 Location. The registrations, the server and the provider's store are
 * static, so clients saved by one test remain visible to the others.
 */
package com.garralin.landteam.gac.oauth2.mini.client.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import authserver.AuthorizationServerStub;
import com.garralin.landteam.gac.oauth2.mini.as.Oauth2Provider;
import com.garralin.landteam.gac.oauth2.mini.client.OAuth2AuthorizedClient;
import com.garralin.landteam.gac.oauth2.mini.client.Oauth2ClientRegistration;
import com.garralin.landteam.gac.oauth2.mini.core.OAuth2AuthenticationException;
import com.garralin.landteam.gac.oauth2.mini.sub.GacOauth2ClientInfo;
import com.garralin.landteam.gac.oauth2.mini.sub.GacOauth2UserInfo;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.util.MultivaluedMapUtils;
import com.nimbusds.oauth2.sdk.util.URLUtils;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client registrations' sign-ins and token calls against the authorization server stand-in, started in-process.
 */
public class Oauth2ClientRegistrationTest {
    private static final String REDIRECT_URI = "http://127.0.0.1:8080/login/oauth2/code";
    private static AuthorizationServerStub server;
    private static AuthorizationCodeClientRegistration code;
    private static PasswordClientRegistration password;
    private static ClientCredentialsClientRegistration client;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AuthorizationServerStub.start(0);
        // The issuer URL uses whatever port the started server reports, so no fixed port is
        // assumed.
        new Oauth2Provider("test", "http://127.0.0.1:" + server.getPort());
        code = new AuthorizationCodeClientRegistration("test-code", "test-code", REDIRECT_URI);
        password = new PasswordClientRegistration("test-password", "test-password");
        client = new ClientCredentialsClientRegistration("test-client", "test-client");
        // Must precede every test: without a provider name, client id and secret, each server call
        // fails.
        for (Oauth2ClientRegistration registration : Arrays.asList(code, password, client)) {
            registration.setClientId("gac-client");
            registration.setClientSecret("gac-secret");
            registration.setScope(Collections.singleton("openid"));
            registration.setProviderName("test");
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Signs in at the authorization URI as the user's browser would, and returns the redirect's parameters. */
    private static Map<String, List<String>> login(URI authorizationUri, String username, String pass) throws Exception {
        // The authorization URI already has a query, so "&" is right; the values are not
        // URL-encoded, which holds only for URL-safe credentials like those used here.
        HttpURLConnection connection = (HttpURLConnection) new URL(authorizationUri + "&username=" + username
                + "&password=" + pass).openConnection();
        // Keeps the 302 itself, so its Location with code and state can be read instead of being
        // followed to the redirect URI.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return URLUtils.parseParameters(URI.create(connection.getHeaderField("Location")).getRawQuery());
    }

    /**
     * The proxy keeps attributes in a plain map: setAttribute stores and any other method returns
     * the attribute named by its first argument. So only getAttribute-style calls work, and a
     * no-argument method would fail on the null args array.
     */
    private static HttpSession session() {
        Map<String, Object> attributes = new HashMap<>();
        return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[]{HttpSession.class},
                (proxy, method, args) -> "setAttribute".equals(method.getName())
                        ? attributes.put((String) args[0], args[1]) : attributes.get(args[0]));
    }

    /**
     * Returns the first value of the parameter, or null when it is absent.
     */
    private static String first(Map<String, List<String>> params, String name) {
        return MultivaluedMapUtils.getFirstValue(params, name);
    }

    @Test
    public void authorizationCode() throws Exception {
        // Explicit state, redirect URI and scope override the registration's defaults in the
        // request.
        Map<String, List<String>> given = URLUtils.parseParameters(code.getAuthorizationRequestURI("s-1",
                "http://127.0.0.1:8080/other", Collections.singleton("profile")).getRawQuery());
        assertEquals("s-1", first(given, "state"));
        assertEquals("http://127.0.0.1:8080/other", first(given, "redirect_uri"));
        assertEquals("profile", first(given, "scope"));

        // With all nulls the request falls back to the registered redirect URI, the "openid" scope
        // and the client id, and still carries a state that the server echoes back.
        URI uri = code.getAuthorizationRequestURI(null, null, null);
        Map<String, List<String>> defaults = URLUtils.parseParameters(uri.getRawQuery());
        assertEquals(REDIRECT_URI, first(defaults, "redirect_uri"));
        assertEquals("openid", first(defaults, "scope"));
        assertEquals("gac-client", first(defaults, "client_id"));
        Map<String, List<String>> redirect = login(uri, "alice", "alice-pass");
        assertEquals(first(defaults, "state"), first(redirect, "state"));

        HttpSession session = session();
        // The session overload exchanges the code and keeps the result in the session, where
        // getOAuth2UserInfo finds it.
        code.authentication(session, first(redirect, "code"), first(redirect, "state"));
        GacOauth2UserInfo alice = code.getOAuth2UserInfo(session);
        assertEquals("u-1001", alice.getUserId());
        assertEquals("alice", alice.getUserName());
        // The token is kept so the test can later show that revocation invalidated it at the
        // server.
        String token = alice.getAccessToken();

        // After revocation the session holds no user, and the old bearer token gets 401 from the
        // captcha endpoint.
        code.revokeAuthentication(session);
        assertNull(code.getOAuth2UserInfo(session));
        HTTPRequest captcha = new HTTPRequest(HTTPRequest.Method.POST, code.getProvider().getIssuerEndpointURIWithPath("/res3client/captcha"));
        captcha.setAuthorization("Bearer " + token);
        assertEquals(401, captcha.send().getStatusCode());

        // Second flow with the explicit state "s-2" and the principal overload: the stored client
        // is readable by "bob-principal" as the same instance, with "userName" taken from the
        // claims.
        Map<String, List<String>> bob = login(code.getAuthorizationRequestURIWithState("s-2"), "bob", "bob-pass");
        OAuth2AuthorizedClient byPrincipal = code.authentication("bob-principal", first(bob, "code"), "s-2");
        assertEquals("bob", byPrincipal.getAttribute("userName"));
        assertSame(byPrincipal, code.getOAuth2AuthorizedClient("bob-principal"));
    }

    @Test
    public void password() throws Exception {
        // Password grant by username; the user info then includes phone number, client id and app
        // id from the token's claims.
        password.authentication("alice", "alice-pass");
        GacOauth2UserInfo alice = password.getOAuth2UserInfo("alice");
        assertEquals("u-1001", alice.getUserId());
        assertEquals("13800000001", alice.getPhoneNumber());
        assertEquals("gac-client", alice.getClientId());
        assertEquals("app-1001", alice.getAppId());

        // Four-argument overload; the result is stored under the first argument, since the user is
        // read back by "13800000002".
        password.authentication("13800000002", "phoneNumber", "bob-pass", "plain");
        assertEquals("bob", password.getOAuth2UserInfo("13800000002").getUserName());

        // A wrong password reaches the caller as OAuth2AuthenticationException with the server's
        // "invalid_grant" code.
        OAuth2AuthenticationException e = assertThrows(OAuth2AuthenticationException.class,
                () -> password.authentication("alice", "wrong-pass"));
        assertEquals("invalid_grant", e.getErrorCode());
    }

    @Test
    public void clientCredentials() throws Exception {
        // Two calls with true return the same instance, so the second reuses the stored client
        // instead of signing in again.
        OAuth2AuthorizedClient signedIn = client.getOAuth2AuthorizedClient(true);
        assertNotNull(signedIn);
        assertSame(signedIn, client.getOAuth2AuthorizedClient(true));
        // Refreshing yields a new access token, and getOAuth2AuthorizedClient(false) then returns
        // the refreshed instance.
        OAuth2AuthorizedClient refreshed = client.tokenRefresh(null);
        assertNotEquals(signedIn.getAccessToken().getTokenValue(), refreshed.getAccessToken().getTokenValue());
        assertSame(refreshed, client.getOAuth2AuthorizedClient(false));

        GacOauth2ClientInfo info = client.getOAuth2ClientInfo();
        assertEquals("gac-client", info.getClientId());
        assertEquals("app-1001", info.getAppId());

        assertTrue(client.captcha("login", "u-1001", "alice", "13800000001"));
        // A missing phone number raises a RuntimeException whose trimmed message is "phoneNumber
        // is need".
        RuntimeException noPhone = assertThrows(RuntimeException.class, () -> client.captcha("login", "u-1001", "alice", null));
        assertEquals("phoneNumber is need", noPhone.getMessage().trim());
        // This key yields false, and a whitespace-only key counts as missing, with message "cdkey
        // is need".
        assertFalse(client.cdKeyLogin("ACTIVATE-0001", "u-1001", "alice", "13800000001"));
        RuntimeException blank = assertThrows(RuntimeException.class, () -> client.cdKeyLogin(" ", "u-1001", "alice", null));
        assertEquals("cdkey is need", blank.getMessage());

        // A wrong secret makes the first call that needs a token fail with the server's
        // "invalid_client" code.
        ClientCredentialsClientRegistration rejected = new ClientCredentialsClientRegistration("test-rejected", "test-rejected");
        rejected.setClientId("gac-client");
        rejected.setClientSecret("wrong-secret");
        rejected.setProviderName("test");
        OAuth2AuthenticationException e = assertThrows(OAuth2AuthenticationException.class,
                () -> rejected.captcha("login", "u-1001", "alice", "13800000001"));
        assertEquals("invalid_client", e.getErrorCode());
    }

    @Test
    public void userTokenRefresh() throws Exception {
        OAuth2AuthorizedClient bob = password.authentication("bob", "bob-pass");
        // Refresh replaces bob's stored client, and the new access token then introspects as
        // active.
        OAuth2AuthorizedClient refreshed = password.tokenRefresh("bob");
        assertNotEquals(bob.getAccessToken().getTokenValue(), refreshed.getAccessToken().getTokenValue());
        assertEquals(Boolean.TRUE, password.tokenIntrospection("bob").get("active"));
    }

    @Test
    public void applyAttributesFillsClientInfo() {
        // applyAttributes fills client id and app id from the attributes of the authorized client
        // set just before.
        GacOauth2ClientInfo info = new GacOauth2ClientInfo();
        info.setAuthenticatedPrincipal(client.getOAuth2AuthorizedClient(true));
        info.applyAttributes();
        assertEquals("gac-client", info.getClientId());
        assertEquals("app-1001", info.getAppId());
    }
}
