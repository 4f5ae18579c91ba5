/*
 * Runs the OAuth2 resource-owner password grant, treating the username as the principal.
 * authentication posts the username and password, plus optional username_type and password_type
 * parameters, to the token endpoint. The returned tokens are bound through the inherited
 * authentication(username, tokens). getOAuth2UserInfo then finds them through the provider's
 * authorized-client service and enriches them by token introspection.
 */
package com.garralin.landteam.gac.oauth2.mini.client.support;

import com.garralin.landteam.gac.oauth2.mini.as.Oauth2Provider;
import com.garralin.landteam.gac.oauth2.mini.client.OAuth2AuthorizedClient;
import com.garralin.landteam.gac.oauth2.mini.client.OAuth2AuthorizedClientService;
import com.garralin.landteam.gac.oauth2.mini.client.Oauth2ClientRegistration;
import com.garralin.landteam.gac.oauth2.mini.core.AuthorizationGrantType;
import com.garralin.landteam.gac.oauth2.mini.core.ClientAuthenticationMethod;
import com.garralin.landteam.gac.oauth2.mini.core.OAuth2AuthenticationException;
import com.garralin.landteam.gac.oauth2.mini.core.OAuth2Tokens;
import com.garralin.landteam.gac.oauth2.mini.sub.GacOauth2UserInfo;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.ResourceOwnerPasswordCredentialsGrant;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.oauth2.sdk.util.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

public class PasswordClientRegistration  extends  Oauth2ClientRegistration{
    /**
     * Client authentication is fixed to CLIENT_SECRET_BASIC, applied as the HTTP Basic header in
     * authentication.
     */
    public PasswordClientRegistration(String registrationId, String clientName) {
        super(registrationId, clientName, ClientAuthenticationMethod.CLIENT_SECRET_BASIC, AuthorizationGrantType.PASSWORD);
    }
    /**
     * Reads straight from the authorized-client service of the provider named by
     * getProviderName(), keyed by this registration id and the username.
     */
    @Override
    public OAuth2AuthorizedClient getOAuth2AuthorizedClient(String username) {
        OAuth2AuthorizedClientService oAuth2AuthorizedClientService = Oauth2Provider.get(getProviderName()).getAuthorizedClientService();
        return oAuth2AuthorizedClientService.loadAuthorizedClient(getRegistrationId(), username);
    }
    /**
     * Returns null when the username has no stored client; otherwise it copies the introspected
     * claims, with the client id taken from "client_id". Introspection failures become a
     * RuntimeException.
     */
    public GacOauth2UserInfo getOAuth2UserInfo(String username) {

        OAuth2AuthorizedClient client = getOAuth2AuthorizedClient(username);
        if (client != null) {
            try {
                JSONObject res = tokenIntrospection(username);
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

    /**
     * 密码模式登录认证
     */
    public OAuth2AuthorizedClient authentication(String username, String usernameType, String password,String passwordType) throws OAuth2AuthenticationException, Exception {

        // Every password login requests the registration's configured scope.
        Scope scope = Scope.parse(getScope());

        ResourceOwnerPasswordCredentialsGrant authorizationGrant =
                new ResourceOwnerPasswordCredentialsGrant(username, new Secret(password));

        ClientSecretBasic clientSecretBasicAuthentication = new ClientSecretBasic(new ClientID(getClientId()),
                new Secret(getClientSecret()));
        // params stays null when both type arguments are blank, so no extra parameters are sent.
        // For example, passwordType="sms" with a null usernameType sends only password_type=sms.
        Map<String, List<String>> params =null;
        if (StringUtils.isNotBlank(passwordType)) {
            params = new HashMap<>();

            params.put("password_type", Collections.singletonList(passwordType));
        }
        if (StringUtils.isNotBlank(usernameType)) {
            if (params == null) {
                params = new HashMap<>();
            }
            params.put("username_type", Collections.singletonList(usernameType));
        }
        // The map is passed as the custom parameters of the Nimbus token request and sent
        // alongside the grant fields.
        TokenRequest request = new TokenRequest(this.getTokenEndpointURI(), clientSecretBasicAuthentication, authorizationGrant, scope,null,params);
        HTTPResponse httpResponse = request.toHTTPRequest().send();
        TokenResponse response = TokenResponse.parse(httpResponse);
        // An error object in the response leads to an exception built from the HTTP response;
        // otherwise a RuntimeException carries the error JSON.
        if (!response.indicatesSuccess()) {
            TokenErrorResponse errorResponse = response.toErrorResponse();
            if (errorResponse != null && errorResponse.getErrorObject() != null) {
                throw buildExceptionWithResponse(httpResponse);
            } else {
                throw new RuntimeException("密码模式返回错误结果:"+errorResponse.toJSONObject().toJSONString());
            }
        } else {
            // The tokens are bound only on success, so a failed login leaves any earlier client
            // for this username untouched.
            AccessTokenResponse successResponse = response.toSuccessResponse();
            Tokens tokens = successResponse.getTokens();
            OAuth2Tokens oAuth2Tokens = toTokens(tokens);
            return authentication(username, oAuth2Tokens);
        }
    }


    /**
     * Sends no username_type parameter.
     */
    public OAuth2AuthorizedClient authentication(String username,  String password,String passwordType) throws OAuth2AuthenticationException, Exception {
        return authentication(username,null, password, passwordType);
    }

    /**
     * Sends neither type parameter, i.e. a plain password grant.
     */
    public OAuth2AuthorizedClient authentication(String username,  String password) throws OAuth2AuthenticationException, Exception {
        return authentication(username,null, password, null);
    }

}
