/*
 * Holds the outcome of one sign-in: a key of registration id and principal name, the access and
 * refresh tokens, and attributes taken from the access token's JWT claims.
 * Oauth2ClientRegistration.authentication builds instances and saves them in the provider's store.
 * The nested id type serves as the key through its equals and hashCode.
 */
package com.garralin.landteam.gac.oauth2.mini.client;

import com.garralin.landteam.gac.oauth2.mini.core.OAuth2Token;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * 已认证的客户端: 令牌及访问令牌的jwt声明
 * */
public class OAuth2AuthorizedClient implements Serializable {
    private final OAuth2AuthorizedPrincipalId authorizedPrincipalId;

    private final OAuth2Token accessToken;

    /**
     * May be null when the token response carried no refresh token, as toTokens then passes null.
     */
    private final OAuth2Token refreshToken;

    /**
     * Kept exactly as passed in; authentication supplies a fresh map with "aud" stored as a list.
     */
    private final Map<String, Object> attributes;

    public OAuth2AuthorizedClient(OAuth2AuthorizedPrincipalId authorizedPrincipalId, OAuth2Token accessToken,
                                  OAuth2Token refreshToken, Map<String, Object> attributes) {
        this.authorizedPrincipalId = authorizedPrincipalId;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.attributes = attributes;
    }

    public OAuth2AuthorizedPrincipalId getAuthorizedPrincipalId() {
        return authorizedPrincipalId;
    }

    public OAuth2Token getAccessToken() {
        return accessToken;
    }

    public OAuth2Token getRefreshToken() {
        return refreshToken;
    }

    /**
     * Returns null when the claim is absent, e.g. "userName" gives the user name in the tests.
     */
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * Value key pairing registration id with principal name; it can only be created through of.
     */
    public static final class OAuth2AuthorizedPrincipalId implements Serializable {
        private final String clientRegistrationId;

        private final String principalName;

        private OAuth2AuthorizedPrincipalId(String clientRegistrationId, String principalName) {
            this.clientRegistrationId = clientRegistrationId;
            this.principalName = principalName;
        }

        public static OAuth2AuthorizedPrincipalId of(String clientRegistrationId, String principalName) {
            return new OAuth2AuthorizedPrincipalId(clientRegistrationId, principalName);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof OAuth2AuthorizedPrincipalId)) {
                return false;
            }
            OAuth2AuthorizedPrincipalId that = (OAuth2AuthorizedPrincipalId) obj;
            // Two ids are equal only when both the registration id and the principal name match as
            // strings.
            return clientRegistrationId.equals(that.clientRegistrationId) && principalName.equals(that.principalName);
        }

        @Override
        public int hashCode() {
            // Combines the same two fields that equals compares, so equal ids hash alike.
            return Objects.hash(clientRegistrationId, principalName);
        }
    }
}
