/*
 * Authenticates a user from a Bearer JWT, following the same header, cache and verification path
 * as the client processor and reusing its verifiedTtl. On a cache miss the claims are copied into
 * a GacOauth2UserInfo, which is cached under the raw token for the computed TTL. Cached entries
 * are returned without being checked again.
 */
package com.garralin.landteam.gac.oauth2.mini.res;

import com.garralin.landteam.gac.oauth2.mini.core.OAuth2AuthenticationException;
import com.garralin.landteam.gac.oauth2.mini.sub.GacOauth2UserInfo;
import com.garralin.landteam.gac.oauth2.mini.util.GwCacheMap;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.util.StringUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * user资源认证
 * */
public class GacOauth2ResUserProcessor {

    /**
     * A separate static cache from the client processor, shared by all instances of this class.
     */
    private static GwCacheMap<String, GacOauth2UserInfo> cacheMap =new GwCacheMap<String, GacOauth2UserInfo>();

    private final JWSVerifier verifier;

    public GacOauth2ResUserProcessor(JWSVerifier verifier) {
        this.verifier = verifier;
    }

    public GacOauth2UserInfo handle(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String authorization = request.getHeader("Authorization");
        if(!StringUtils.isBlank(authorization) && authorization.startsWith("Bearer ")){
            String token = authorization.substring(7);
            GacOauth2UserInfo user = cacheMap.get(token);
            if(user == null) {
                try {
                    SignedJWT sjwt = SignedJWT.parse(token);
                    JWTClaimsSet claims = sjwt.getJWTClaimsSet();
                    long ttl = GacOauth2ResProcessor.verifiedTtl(sjwt, verifier);

                    user = new GacOauth2UserInfo();
                    // Client id is the first audience entry. A token without an audience fails
                    // here and is reported as a 401 by the catch below.
                    user.setClientId(claims.getAudience().get(0));
                    user.setAppId(claims.getStringClaim("appId"));
                    user.setAccessToken(token);
                    user.setUserId(claims.getStringClaim("userId"));
                    user.setUserName(claims.getStringClaim("userName"));
                    user.setPhoneNumber(claims.getStringClaim("phoneNumber"));

                    cacheMap.put(token,user,ttl);
                } catch (Exception e) {
                    throw new OAuth2AuthenticationException("401","错误的jwt");
                }
            }
            return user;
        }
        throw new OAuth2AuthenticationException("401","缺少Authorization未认证");
    }
}
