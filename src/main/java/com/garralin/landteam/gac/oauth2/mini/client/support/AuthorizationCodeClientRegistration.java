/*
 * Runs the OAuth2 authorization-code flow through the Nimbus SDK.
 * getAuthorizationRequestURIWithState or getAuthorizationRequestURI builds the URI the browser is
 * sent to. The callback hands the code to authentication, which exchanges it at the token endpoint
 * using HTTP Basic client credentials and binds the returned tokens to a principal through the
 * inherited authentication(principal, tokens). In the session-based calls the principal is a
 * random UUID kept in the HttpSession, so authentication(session, ...) has to run before
 * getOAuth2UserInfo(session) or revokeAuthentication(session) can find anything.
 */
package com.garralin.landteam.gac.oauth2.mini.client.support;

import com.garralin.landteam.gac.oauth2.mini.client.OAuth2AuthorizedClient;
import com.garralin.landteam.gac.oauth2.mini.client.Oauth2ClientRegistration;
import com.garralin.landteam.gac.oauth2.mini.core.AuthorizationGrantType;
import com.garralin.landteam.gac.oauth2.mini.core.ClientAuthenticationMethod;
import com.garralin.landteam.gac.oauth2.mini.core.OAuth2Tokens;
import com.garralin.landteam.gac.oauth2.mini.sub.GacOauth2UserInfo;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.token.Tokens;

import java.net.URI;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpSession;

import net.minidev.json.JSONObject;

public class AuthorizationCodeClientRegistration extends  Oauth2ClientRegistration{
    /**
     * Default redirect URI, used both in the authorization request and in the code exchange;
     * OAuth2 requires the token request to repeat the redirect URI sent with the authorization
     * request.
     */
    private  String redirectUri;
    /**
     * Session attribute that holds the generated principal; getPrincipalInSession is the only code
     * that reads or writes it.
     */
    private  String principalInSessionKey = "principal-AuthorizationCode";

    public String getRedirectUri() {
        return redirectUri;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    /**
     * The client authentication method is fixed to CLIENT_SECRET_BASIC, matching the
     * ClientSecretBasic header built in getTokensByCode.
     */
    public AuthorizationCodeClientRegistration(String registrationId, String clientName,String redirectUri) {
        super(registrationId, clientName,ClientAuthenticationMethod.CLIENT_SECRET_BASIC, AuthorizationGrantType.AUTHORIZATION_CODE);
        this.redirectUri = redirectUri;
    }

    /**
     * Returns null when no authorized client is held for the principal; otherwise it introspects
     * the token and copies the claims. The client id comes from the snake_case "client_id" claim,
     * while the other fields use camelCase names. Any introspection failure is rethrown as a
     * RuntimeException with the cause attached.
     */
    public GacOauth2UserInfo getOAuth2UserInfo(String principal) {
        OAuth2AuthorizedClient client = getOAuth2AuthorizedClient(principal);
        if (client != null) {
            try {
                JSONObject res = tokenIntrospection(principal);
                GacOauth2UserInfo userInfo = new GacOauth2UserInfo();
                userInfo.setAuthenticatedPrincipal(client);
                userInfo.setPhoneNumber(res.getAsString("phoneNumber"));
                userInfo.setUserName(res.getAsString("userName"));
                userInfo.setUserId(res.getAsString("userId"));
                userInfo.setAppId(res.getAsString("appId"));
                userInfo.setClientId(res.getAsString("client_id"));
                return userInfo;
            } catch (Exception e) {
                throw new RuntimeException("自省令牌发生错误", e);
            }
        }
        return null;
    }

    public URI getAuthorizationRequestURIWithState(String state) throws Exception {
        // A null state makes Nimbus generate a random State value; a non-null state is sent
        // unchanged so the callback can compare it.
        State stat = state == null ? new State() : new State(state);
        AuthorizationRequest request = new AuthorizationRequest.Builder(new ResponseType(ResponseType.Value.CODE),
                new ClientID(getClientId()))
               .scope(Scope.parse(getScope()))
                .state(stat)
                .redirectionURI(new URI(getRedirectUri()))
                .endpointURI(getAuthorizationEndpointURI()).build();
        return request.toURI();

    }

    /**
     * Each null argument falls back to the registration's default, e.g. redirectUri=null with
     * scope={"read"} uses getRedirectUri() and the scope "read".
     */
    public URI getAuthorizationRequestURI(String state, String redirectUri, Set<String> scope) throws Exception {
        State stat = state == null ? new State() : new State(state);
        String rUri = redirectUri == null ? getRedirectUri() : redirectUri;
        Set<String>scopes = scope == null ? getScope() : scope;
        AuthorizationRequest request = new AuthorizationRequest.Builder(new ResponseType(ResponseType.Value.CODE),
                new ClientID(getClientId()))
                .scope(Scope.parse(scopes))
                .state(stat)
                .redirectionURI(new URI(rUri))
                .endpointURI(getAuthorizationEndpointURI()).build();
        return request.toURI();

    }

    public GacOauth2UserInfo getOAuth2UserInfo(HttpSession session) {
        // Passing false means a session that never completed authentication gets no new principal
        // here, only null.
        String principal = getPrincipalInSession(session,false);
        return getOAuth2UserInfo(principal);
    }
    /**
     * Returns null for a null session or a missing or blank attribute, unless autoCreate is set,
     * in which case a new UUID is stored so later calls in the same session resolve to the same
     * principal.
     */
    private String getPrincipalInSession(HttpSession session, boolean autoCreate) {
        String principal = null;
        if (session != null) {
            principal = (String)session.getAttribute(principalInSessionKey);
            if (principal == null || "".equals(principal.trim())) {
                principal = null;
            }
            if (principal == null && autoCreate) {
                principal = UUID.randomUUID().toString();
                session.setAttribute(principalInSessionKey, principal);
            }
        }
        return principal;
    }
    public void revokeAuthentication(HttpSession session) throws Exception {
        // Nothing is revoked when the session has no stored principal.
        String principal = getPrincipalInSession(session,false);
        if (principal != null) {
            revokeAuthentication(principal);
        }
    }

    /**
     * 授权码模式认证
     */
    public OAuth2AuthorizedClient authentication(HttpSession session,String code, String state) throws Exception {
        // autoCreate is true, so the first callback in a fresh session creates the principal that
        // the tokens will be bound to.
        String principal = getPrincipalInSession(session,true);
        return authentication(principal,code,getRedirectUri(),state);
    }
    /**
     * Exchanges the code, then binds the tokens to the principal; a failed exchange throws before
     * anything is bound.
     */
    public OAuth2AuthorizedClient authentication(String principal,String code,String redirectUri, String state) throws Exception {
        OAuth2Tokens tokens = getTokensByCode(code,redirectUri,state);
        return authentication(principal,tokens);
    }
    public OAuth2AuthorizedClient authentication(String principal,String code, String state) throws Exception {
        return authentication(principal,code,getRedirectUri(),state);
    }
    /**
     * Sends the code and redirect URI with the registration scope, authenticating the client with
     * an HTTP Basic header built from the client id and secret.
     */
    public OAuth2Tokens getTokensByCode(String code,String redirectUri, String state) throws Exception {
        Scope scope = Scope.parse(getScope());
        AuthorizationCode authorizationCode = new AuthorizationCode(code);
        AuthorizationGrant authorizationGrant =
                new AuthorizationCodeGrant(authorizationCode, new URI(redirectUri));
        ClientSecretBasic clientSecretBasicAuthentication = new ClientSecretBasic(new ClientID(getClientId()), new Secret(getClientSecret()));
        TokenRequest request = new TokenRequest(this.getTokenEndpointURI(), clientSecretBasicAuthentication, authorizationGrant, scope);
        HTTPResponse httpResponse = request.toHTTPRequest().send();
        TokenResponse response = TokenResponse.parse(httpResponse);
        // When the error response carries an error object, the exception is built from the raw
        // HTTP response; otherwise the error JSON goes into the RuntimeException message.
        if (!response.indicatesSuccess()) {
            TokenErrorResponse errorResponse = response.toErrorResponse();
            if (errorResponse != null && errorResponse.getErrorObject() != null) {
                throw buildExceptionWithResponse(httpResponse);
            } else {
                throw new RuntimeException("code码模式返回错误结果:"+errorResponse.toJSONObject().toJSONString());
            }

        }
        // On success the Nimbus Tokens are converted into this library's OAuth2Tokens by the
        // inherited toTokens.
        AccessTokenResponse successResponse = response.toSuccessResponse();
        Tokens tokens = successResponse.getTokens();
        return toTokens(tokens);
    }
}
