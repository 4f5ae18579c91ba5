/*
 * Tests the resource-side processors. They take a Bearer JWT from the Authorization header, verify
 * its signature with a MAC verifier and map claims into client or user info. The client processor
 * takes the client id from "sub", while the user processor takes it from "aud" and adds the user
 * claims. A missing header, a non-Bearer scheme, a non-JWT, a token signed with another key and,
 * for the user processor, an expired token all raise OAuth2AuthenticationException, with message
 * "错误的jwt" for the non-JWT case.
 */
package com.garralin.landteam.gac.oauth2.mini.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.garralin.landteam.gac.oauth2.mini.core.OAuth2AuthenticationException;
import com.garralin.landteam.gac.oauth2.mini.sub.GacOauth2ClientInfo;
import com.garralin.landteam.gac.oauth2.mini.sub.GacOauth2UserInfo;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.lang.reflect.Proxy;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class GacOauth2ResProcessorTest {

    /**
     * The proxy answers only getHeader("Authorization") and returns null for everything else, so a
     * primitive-returning request method would fail on unboxing null.
     */
    private static HttpServletRequest request(String authorization) {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> "getHeader".equals(method.getName()) && "Authorization".equals(args[0]) ? authorization : null);
    }

    /**
     * The verifier and the default signer share KEY, while OTHER_KEY signs tokens that must fail
     * verification; both are 32 bytes, the minimum MACSigner accepts for HS256.
     */
    private static final byte[] KEY = new byte[32];
    private static final byte[] OTHER_KEY = "another-key-of-thirty-two-bytes!".getBytes();

    private static String signedJwt() throws Exception {
        // Valid for 60 seconds from now.
        return signedJwt(KEY, System.currentTimeMillis() + 60000);
    }

    private static String signedJwt(byte[] key, long expiresAt) throws Exception {
        JWTClaimsSet claims = new JWTClaimsSet.Builder().subject("alice").audience("gac-client")
                .claim("appId", "app-1001").claim("userId", "u-1001").claim("userName", "alice")
                .claim("phoneNumber", "13800000001").expirationTime(new Date(expiresAt)).build();
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims);
        jwt.sign(new MACSigner(key));
        return jwt.serialize();
    }

    @Test
    public void clientProcessorReadsSubAndAppIdFromBearerJwt() throws Exception {
        GacOauth2ResProcessor processor = new GacOauth2ResProcessor(new MACVerifier(KEY));
        String token = signedJwt();
        GacOauth2ClientInfo client = processor.handle(request("Bearer " + token), null);
        // The client processor takes the client id from "sub" ("alice"), not from "aud", and keeps
        // the raw JWT as access token.
        assertEquals("alice", client.getClientId());
        assertEquals("app-1001", client.getAppId());
        assertEquals(token, client.getAccessToken());

        // A request without an Authorization header is rejected.
        assertThrows(OAuth2AuthenticationException.class, () -> processor.handle(request(null), null));
        OAuth2AuthenticationException e = assertThrows(OAuth2AuthenticationException.class,
                () -> processor.handle(request("Bearer not-a-jwt"), null));
        assertEquals("错误的jwt", e.getMessage());
        // Same claims but signed with another key, so the signature check fails.
        String forged = signedJwt(OTHER_KEY, System.currentTimeMillis() + 60000);
        assertThrows(OAuth2AuthenticationException.class, () -> processor.handle(request("Bearer " + forged), null));
    }

    @Test
    public void userProcessorReadsUserAndAudienceFromBearerJwt() throws Exception {
        GacOauth2ResUserProcessor processor = new GacOauth2ResUserProcessor(new MACVerifier(KEY));
        GacOauth2UserInfo user = processor.handle(request("Bearer " + signedJwt()), null);
        // The user processor takes the client id from "aud" ("gac-client") instead.
        assertEquals("gac-client", user.getClientId());
        assertEquals("app-1001", user.getAppId());
        assertEquals("u-1001", user.getUserId());
        assertEquals("alice", user.getUserName());
        assertEquals("13800000001", user.getPhoneNumber());

        // A non-Bearer scheme is rejected.
        assertThrows(OAuth2AuthenticationException.class, () -> processor.handle(request("Basic abc"), null));
        OAuth2AuthenticationException e = assertThrows(OAuth2AuthenticationException.class,
                () -> processor.handle(request("Bearer not-a-jwt"), null));
        assertEquals("错误的jwt", e.getMessage());
        String forged = signedJwt(OTHER_KEY, System.currentTimeMillis() + 60000);
        assertThrows(OAuth2AuthenticationException.class, () -> processor.handle(request("Bearer " + forged), null));
        // The token expired one second ago, which the user processor rejects.
        String expired = signedJwt(KEY, System.currentTimeMillis() - 1000);
        assertThrows(OAuth2AuthenticationException.class, () -> processor.handle(request("Bearer " + expired), null));
    }
}
