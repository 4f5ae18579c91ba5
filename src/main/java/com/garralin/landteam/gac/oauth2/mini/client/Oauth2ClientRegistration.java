/*
 * Base for the per-grant-type client registrations. Each instance registers itself by id in a
 * static map and carries the client credentials, the scope and the name of its provider. Sign-in
 * code passes server tokens through toTokens and authentication, which parses the access token as
 * a JWT, copies its claims into attributes and saves the result in the provider's store.
 * Introspection, revocation and refresh later load that stored client back by principal. Every
 * server call here authenticates with HTTP Basic from clientId and clientSecret, so those setters
 * and setProviderName must be called first.
 */
package com.garralin.landteam.gac.oauth2.mini.client;

import com.garralin.landteam.gac.oauth2.mini.as.Oauth2Provider;
import com.garralin.landteam.gac.oauth2.mini.core.AuthorizationGrantType;
import com.garralin.landteam.gac.oauth2.mini.core.ClientAuthenticationMethod;
import com.garralin.landteam.gac.oauth2.mini.core.DefaultOAuth2Token;
import com.garralin.landteam.gac.oauth2.mini.core.OAuth2AuthenticationException;
import com.garralin.landteam.gac.oauth2.mini.core.OAuth2Tokens;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenIntrospectionRequest;
import com.nimbusds.oauth2.sdk.TokenIntrospectionResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.TokenRevocationRequest;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Tokens;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minidev.json.JSONObject;

/**
 * 客户端注册: 客户端信息、所属授权服务器及各模式共用的令牌操作
 * */
public abstract class Oauth2ClientRegistration {
    /**
     * Static and shared by every provider; a new registration with an existing id replaces the
     * earlier one, as the store tests do with "store-test".
     */
    private static final Map<String, Oauth2ClientRegistration> registrations = new ConcurrentHashMap<>();

    protected final String registrationId;

    protected final String clientName;

    protected final ClientAuthenticationMethod clientAuthenticationMethod;

    protected final AuthorizationGrantType authorizationGrantType;

    private String clientId;

    private String clientSecret;

    private Set<String> scope;

    private String providerName;

    protected Oauth2ClientRegistration(String registrationId, String clientName,
                                       ClientAuthenticationMethod clientAuthenticationMethod,
                                       AuthorizationGrantType authorizationGrantType) {
        this.registrationId = registrationId;
        this.clientName = clientName;
        this.clientAuthenticationMethod = clientAuthenticationMethod;
        this.authorizationGrantType = authorizationGrantType;
        // The instance becomes findable by id as soon as this base constructor runs.
        registrations.put(registrationId, this);
    }

    public static Oauth2ClientRegistration findById(String registrationId) {
        return registrations.get(registrationId);
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public Set<String> getScope() {
        return scope;
    }

    public void setScope(Set<String> scope) {
        this.scope = scope;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    /**
     * Resolved by name on every call, so changing providerName or registering another provider
     * under that name redirects later calls; returns null when no provider has that name.
     */
    public Oauth2Provider getProvider() {
        return Oauth2Provider.get(providerName);
    }

    public URI getAuthorizationEndpointURI() {
        return getProvider().getIssuerEndpointURIWithPath("/oauth2/authorize");
    }

    public URI getTokenEndpointURI() {
        return getProvider().getIssuerEndpointURIWithPath("/oauth2/token");
    }

    public URI getCdkeyEndpointURI() {
        return getProvider().getIssuerEndpointURIWithPath("/res3client/cdkey");
    }

    /**
     * Returns null when nothing is stored for this registration and principal.
     */
    public OAuth2AuthorizedClient getOAuth2AuthorizedClient(String principal) {
        return getProvider().getAuthorizedClientService().loadAuthorizedClient(getRegistrationId(), principal);
    }

    /**
     * 以访问令牌的jwt声明为属性,保存已认证的客户端
     */
    public OAuth2AuthorizedClient authentication(String principal, OAuth2Tokens tokens) throws Exception {
        // The access token must be a JWT, or JWTParser throws a ParseException; only the claims
        // are read here.
        JWTClaimsSet claims = JWTParser.parse(tokens.getAccessToken().getTokenValue()).getJWTClaimsSet();
        // Copied into a mutable map so that "aud" can be replaced on the next line.
        Map<String, Object> attributes = new HashMap<>(claims.getClaims());
        // getAudience reads "aud" whether the token held one string or an array, so the attribute
        // is a list either way, e.g. "gac-client" becomes ["gac-client"].
        attributes.put("aud", new ArrayList<>(claims.getAudience()));
        OAuth2AuthorizedClient client = new OAuth2AuthorizedClient(
                OAuth2AuthorizedClient.OAuth2AuthorizedPrincipalId.of(getRegistrationId(), principal),
                tokens.getAccessToken(), tokens.getRefreshToken(), attributes);
        // Saved in the store of the provider this registration currently points to, under this
        // registration's id and the given principal.
        getProvider().getAuthorizedClientService().saveAuthorizedClient(client);
        return client;
    }

    protected OAuth2Tokens toTokens(Tokens tokens) {
        // One instant serves as the issue time for both tokens.
        Instant now = Instant.now();
        // Expiry is now plus the lifetime in seconds, e.g. 300 at 10:00:00 gives 10:05:00; when
        // the response had no expires_in, Nimbus reports a lifetime of 0 and expiresAt equals
        // issuedAt.
        DefaultOAuth2Token accessToken = new DefaultOAuth2Token(tokens.getAccessToken().getValue(), now,
                now.plusSeconds(tokens.getAccessToken().getLifetime()));
        RefreshToken refreshToken = tokens.getRefreshToken();
        // The refresh token gets no expiry, and a missing one becomes null.
        return new OAuth2Tokens(accessToken,
                refreshToken == null ? null : new DefaultOAuth2Token(refreshToken.getValue(), now, null));
    }

    protected OAuth2AuthenticationException buildExceptionWithResponse(HTTPResponse httpResponse) {
        // Reads the OAuth error code and description from the error response body.
        ErrorObject error = ErrorObject.parse(httpResponse);
        // The code (e.g. "invalid_grant") is kept apart, and the description becomes the message.
        return new OAuth2AuthenticationException(error.getCode(), error.getDescription());
    }

    /**
     * 令牌自省
     */
    public JSONObject tokenIntrospection(String principal) throws Exception {
        // The principal must already have a stored client, since its access token is sent for
        // inspection.
        OAuth2AuthorizedClient client = getOAuth2AuthorizedClient(principal);
        TokenIntrospectionRequest request = new TokenIntrospectionRequest(
                getProvider().getIssuerEndpointURIWithPath("/oauth2/introspect"), clientSecretBasic(),
                new BearerAccessToken(client.getAccessToken().getTokenValue()));
        HTTPResponse httpResponse = request.toHTTPRequest().send();
        TokenIntrospectionResponse response = TokenIntrospectionResponse.parse(httpResponse);
        // On success the server's introspection JSON is returned as is, e.g. with "active": true.
        if (!response.indicatesSuccess()) {
            throw buildExceptionWithResponse(httpResponse);
        }
        return response.toSuccessResponse().toJSONObject();
    }

    /**
     * 注销: 移除已认证的客户端并撤销其令牌
     */
    public void revokeAuthentication(String principal) throws Exception {
        OAuth2AuthorizedClient client = getOAuth2AuthorizedClient(principal);
        // Nothing stored means no server call; the method simply returns.
        if (client == null) {
            return;
        }
        // The local entry is removed before the revocation request, so it is gone even when the
        // server then rejects the call and an exception is thrown.
        getProvider().getAuthorizedClientService().removeAuthorizedClient(getRegistrationId(), principal);
        TokenRevocationRequest request = new TokenRevocationRequest(
                getProvider().getIssuerEndpointURIWithPath("/oauth2/revoke"), clientSecretBasic(),
                new BearerAccessToken(client.getAccessToken().getTokenValue()));
        HTTPResponse httpResponse = request.toHTTPRequest().send();
        // Only the HTTP status is checked, because a successful revocation has no body to parse.
        if (!httpResponse.indicatesSuccess()) {
            throw buildExceptionWithResponse(httpResponse);
        }
    }

    /**
     * 用刷新令牌换取新令牌
     */
    public OAuth2AuthorizedClient tokenRefresh(String principal) throws Exception {
        OAuth2AuthorizedClient client = getOAuth2AuthorizedClient(principal);
        // Needs a stored client with a refresh token, and asks again for the registration's
        // configured scope.
        TokenRequest request = new TokenRequest(getTokenEndpointURI(), clientSecretBasic(),
                new RefreshTokenGrant(new RefreshToken(client.getRefreshToken().getTokenValue())), Scope.parse(getScope()));
        HTTPResponse httpResponse = request.toHTTPRequest().send();
        TokenResponse response = TokenResponse.parse(httpResponse);
        if (!response.indicatesSuccess()) {
            throw buildExceptionWithResponse(httpResponse);
        }
        // The new tokens go through authentication, which saves a new client object under the same
        // principal and returns it.
        return authentication(principal, toTokens(response.toSuccessResponse().getTokens()));
    }

    /**
     * Built anew on each call from the current getters, so setter changes apply to the next
     * request.
     */
    private ClientSecretBasic clientSecretBasic() {
        return new ClientSecretBasic(new ClientID(getClientId()), new Secret(getClientSecret()));
    }
}
