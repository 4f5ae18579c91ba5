/*
 * Keeps authorized clients in memory, keyed by registration id and principal name, in a
 * GwCacheMap. Each entry is stored with a lifetime equal to the time left on its access token.
 * Loads and removes require non-blank ids and do nothing for a registration id that
 * Oauth2ClientRegistration.findById cannot resolve.
 */
package com.garralin.landteam.gac.oauth2.mini.client.support;

import com.garralin.landteam.gac.oauth2.mini.client.OAuth2AuthorizedClient;
import com.garralin.landteam.gac.oauth2.mini.client.OAuth2AuthorizedClientService;
import com.garralin.landteam.gac.oauth2.mini.client.Oauth2ClientRegistration;
import com.garralin.landteam.gac.oauth2.mini.util.Assert;
import com.garralin.landteam.gac.oauth2.mini.util.GwCacheMap;

import java.time.Duration;
import java.time.Instant;

public final class InMemoryOAuth2AuthorizedClientService implements OAuth2AuthorizedClientService {
    /**
     * One entry per registration-and-principal pair; the value is the client holding the tokens.
     */
    private final GwCacheMap<OAuth2AuthorizedClient.OAuth2AuthorizedPrincipalId, OAuth2AuthorizedClient> authorizedClients = new GwCacheMap<>();

    /**
     * Returns null for an unknown registration. The result is cast unchecked to whatever T the
     * caller expects.
     */
    @Override
    public <T extends OAuth2AuthorizedClient> T loadAuthorizedClient(String clientRegistrationId, String principalName) {
        Assert.hasText(clientRegistrationId, "clientRegistrationId cannot be empty");
        Assert.hasText(principalName, "principalName cannot be empty");
        Oauth2ClientRegistration registration = Oauth2ClientRegistration.findById(clientRegistrationId);
        if (registration == null) {
            return null;
        }
        return (T) this.authorizedClients.get(OAuth2AuthorizedClient.OAuth2AuthorizedPrincipalId.of(clientRegistrationId, principalName));
    }



    /**
     * The entry lifetime is the milliseconds between now and the token's expiry, e.g. a token
     * expiring in 3600 seconds is stored with 3600000.
     */
    @Override
    public void saveAuthorizedClient(OAuth2AuthorizedClient authorizedClient) {
        Assert.notNull(authorizedClient, "authorizedClient cannot be null");
        Instant expiresAt = authorizedClient.getAccessToken().getExpiresAt();
        Duration duration = Duration.between(Instant.now(), expiresAt);
        long leftMillis = duration.toMillis();
        this.authorizedClients.put(authorizedClient.getAuthorizedPrincipalId(),authorizedClient,leftMillis);
    }

    /**
     * Removing under an unknown registration id is silently ignored.
     */
    @Override
    public void removeAuthorizedClient(String clientRegistrationId, String principalName) {
        Assert.hasText(clientRegistrationId, "clientRegistrationId cannot be empty");
        Assert.hasText(principalName, "principalName cannot be empty");
        Oauth2ClientRegistration registration = Oauth2ClientRegistration.findById(clientRegistrationId);
        if (registration != null) {
            this.authorizedClients.remove(OAuth2AuthorizedClient.OAuth2AuthorizedPrincipalId.of(clientRegistrationId, principalName));
        }
    }
}
