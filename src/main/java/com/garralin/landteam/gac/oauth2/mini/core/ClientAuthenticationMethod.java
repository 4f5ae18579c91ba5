/*
 * Only HTTP Basic client authentication, as the base registration's server calls use.
 */
package com.garralin.landteam.gac.oauth2.mini.core;

/**
 * 客户端认证方式
 * */
public enum ClientAuthenticationMethod {
    CLIENT_SECRET_BASIC
}
