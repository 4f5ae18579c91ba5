/*
 * Lists the three OAuth 2 grant types the client registrations are built for.
 */
package com.garralin.landteam.gac.oauth2.mini.core;

/**
 * 授权模式
 * */
public enum AuthorizationGrantType {
    AUTHORIZATION_CODE,
    CLIENT_CREDENTIALS,
    PASSWORD
}
