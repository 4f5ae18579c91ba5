/*
 * Unchecked error carrying the server's OAuth error code apart from the description, which becomes
 * the exception message.
 */
package com.garralin.landteam.gac.oauth2.mini.core;

/**
 * 认证异常,带授权服务器的错误码与描述
 * */
public class OAuth2AuthenticationException extends RuntimeException {
    private final String errorCode;

    public OAuth2AuthenticationException(String errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
