/*
 * Immutable holder for a token string with its issue and expiry instants. Either instant may be
 * null; toTokens leaves a refresh token's expiry unset.
 */
package com.garralin.landteam.gac.oauth2.mini.core;

import java.time.Instant;

/**
 * token值及其签出、过期时间
 * */
public class DefaultOAuth2Token implements OAuth2Token {
    private final String tokenValue;

    private final Instant issuedAt;

    /**
     * Null for refresh tokens built by toTokens.
     */
    private final Instant expiresAt;

    public DefaultOAuth2Token(String tokenValue, Instant issuedAt, Instant expiresAt) {
        this.tokenValue = tokenValue;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
    }

    @Override
    public String getTokenValue() {
        return tokenValue;
    }

    @Override
    public Instant getIssuedAt() {
        return issuedAt;
    }

    @Override
    public Instant getExpiresAt() {
        return expiresAt;
    }
}
