/*
 * Authenticates a client from a Bearer JWT in the Authorization header. On a cache miss, handle
 * parses the token, lets verifiedTtl check signature and expiry, builds the client from its claims
 * and caches it under the token for that TTL. A cache hit is returned without verifying again.
 * Rejections surface as OAuth2AuthenticationException with code 401.
 */
package com.garralin.landteam.gac.oauth2.mini.res;

import com.garralin.landteam.gac.oauth2.mini.core.OAuth2AuthenticationException;
import com.garralin.landteam.gac.oauth2.mini.sub.GacOauth2ClientInfo;
import com.garralin.landteam.gac.oauth2.mini.util.GwCacheMap;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.util.StringUtils;

import java.text.ParseException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * client资源认证
 * */
public class GacOauth2ResProcessor {

    /**
     * Static, so every instance shares entries keyed by the raw token string, whichever verifier
     * each instance holds.
     */
    private static GwCacheMap<String, GacOauth2ClientInfo> cacheMap =new GwCacheMap<String, GacOauth2ClientInfo>();

    private final JWSVerifier verifier;

    public GacOauth2ResProcessor(JWSVerifier verifier) {
        this.verifier = verifier;
    }

    public GacOauth2ClientInfo handle(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String authorization = request.getHeader("Authorization");
        if(!StringUtils.isBlank(authorization) && authorization.startsWith("Bearer ")){
            // Drops the 7-character "Bearer " prefix; the match is case-sensitive and needs
            // exactly one space.
            String token = authorization.substring(7);
            GacOauth2ClientInfo client = cacheMap.get(token);
            if(client == null) {
                try {
                    SignedJWT sjwt = SignedJWT.parse(token);
                    JWTClaimsSet claims = sjwt.getJWTClaimsSet();
                    long ttl = verifiedTtl(sjwt, verifier);
                    // Client id comes from the sub claim here, while the user processor reads the
                    // audience instead.
                    client = new GacOauth2ClientInfo(claims.getStringClaim("sub"),claims.getStringClaim("appId"),null);
                    client.setAccessToken(token);
                    cacheMap.put(token,client,ttl);
                } catch (ParseException | JOSEException e) {
                    throw new OAuth2AuthenticationException("401","错误的jwt");
                }
            }
            return client;
        }
        throw new OAuth2AuthenticationException("401","缺少Authorization未认证");
    }

    /**
     * 验证jwt的签名与过期时间,返回其可缓存的毫秒数
     * */
    static long verifiedTtl(SignedJWT sjwt, JWSVerifier verifier) throws ParseException, JOSEException {
        Date exp = sjwt.getJWTClaimsSet().getExpirationTime();
        // Cache life is capped at 30 minutes: an expiry 10 minutes ahead gives 600000, one 2 hours
        // ahead gives 1800000, and a past expiry gives a negative value that the check below
        // rejects.
        long ttl = exp == null ? 1800000L : Math.min(1800000L, exp.getTime() - System.currentTimeMillis());
        if (!sjwt.verify(verifier) || ttl <= 0) {
            throw new OAuth2AuthenticationException("401","错误的jwt");
        }
        return ttl;
    }
}
