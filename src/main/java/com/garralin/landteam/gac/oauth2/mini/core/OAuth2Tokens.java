/*
 * Pairs an access token with a refresh token that may be null, as toTokens produces and
 * authentication consumes.
 */
package com.garralin.landteam.gac.oauth2.mini.core;

/**
 * 访问令牌与刷新令牌
 * */
public class OAuth2Tokens {
    private final OAuth2Token accessToken;

    private final OAuth2Token refreshToken;

    public OAuth2Tokens(OAuth2Token accessToken, OAuth2Token refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public OAuth2Token getAccessToken() {
        return accessToken;
    }

    public OAuth2Token getRefreshToken() {
        return refreshToken;
    }
}
