/*
 * Checks the in-memory authorized-client store. A saved client loads back as the same instance
 * only for its exact registration id and principal, and removal makes it unloadable. A client
 * whose access token has already expired is not returned. Each test first constructs a
 * PasswordClientRegistration with id "store-test", so that id is in the static registration map
 * before the store is used.
 */
package com.garralin.landteam.gac.oauth2.mini.client.support;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.garralin.landteam.gac.oauth2.mini.client.OAuth2AuthorizedClient;
import com.garralin.landteam.gac.oauth2.mini.core.DefaultOAuth2Token;

import java.time.Instant;
import java.util.Collections;

import org.junit.Test;

public class InMemoryOAuth2AuthorizedClientServiceTest {

    /**
     * Builds a client with no refresh token and no attributes, whose token value is "token-" plus
     * the principal and whose expiry is the given instant.
     */
    private static OAuth2AuthorizedClient client(String principal, Instant expiresAt) {
        return new OAuth2AuthorizedClient(OAuth2AuthorizedClient.OAuth2AuthorizedPrincipalId.of("store-test", principal),
                new DefaultOAuth2Token("token-" + principal, Instant.now(), expiresAt), null, Collections.emptyMap());
    }

    @Test
    public void savesLoadsAndRemovesByRegistrationAndPrincipal() {
        // Constructing the registration is enough; the base constructor registers it under
        // "store-test".
        new PasswordClientRegistration("store-test", "store-test");
        InMemoryOAuth2AuthorizedClientService service = new InMemoryOAuth2AuthorizedClientService();
        OAuth2AuthorizedClient alice = client("alice", Instant.now().plusSeconds(60));
        service.saveAuthorizedClient(alice);

        assertSame(alice, service.loadAuthorizedClient("store-test", "alice"));
        assertNull(service.loadAuthorizedClient("store-test", "bob"));
        // An unknown registration id yields null rather than an exception.
        assertNull(service.loadAuthorizedClient("no-such-registration", "alice"));

        service.removeAuthorizedClient("store-test", "alice");
        assertNull(service.loadAuthorizedClient("store-test", "alice"));
    }

    @Test
    public void clientWithExpiredAccessTokenIsNotLoaded() {
        new PasswordClientRegistration("store-test", "store-test");
        InMemoryOAuth2AuthorizedClientService service = new InMemoryOAuth2AuthorizedClientService();
        // The access token expired one second before saving.
        service.saveAuthorizedClient(client("carol", Instant.now().minusSeconds(1)));
        assertNull(service.loadAuthorizedClient("store-test", "carol"));
    }
}
