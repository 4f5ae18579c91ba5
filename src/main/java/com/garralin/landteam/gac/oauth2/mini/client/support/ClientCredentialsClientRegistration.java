/*
 * Runs the OAuth2 client-credentials grant for a registration whose tokens belong to the client
 * itself, so the client name is used as the principal key. getOAuth2AuthorizedClient(true) is the
 * path every other method takes: it returns the bound client or, when none exists, requests tokens
 * from the token endpoint and binds them. tokenRefresh revokes and then takes this same path.
 * cdKeyLogin and captcha call provider endpoints with the resulting access token as a Bearer
 * header and read a boolean from the response body.
 */
package com.garralin.landteam.gac.oauth2.mini.client.support;

import com.garralin.landteam.gac.oauth2.mini.client.OAuth2AuthorizedClient;
import com.garralin.landteam.gac.oauth2.mini.client.Oauth2ClientRegistration;
import com.garralin.landteam.gac.oauth2.mini.core.AuthorizationGrantType;
import com.garralin.landteam.gac.oauth2.mini.core.ClientAuthenticationMethod;
import com.garralin.landteam.gac.oauth2.mini.core.OAuth2Tokens;
import com.garralin.landteam.gac.oauth2.mini.sub.GacOauth2ClientInfo;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.nimbusds.common.contenttype.ContentType;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.ClientCredentialsGrant;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.Tokens;
import com.nimbusds.oauth2.sdk.util.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

public class ClientCredentialsClientRegistration extends  Oauth2ClientRegistration{
    /**
     * Client authentication is fixed to CLIENT_SECRET_BASIC, which authentication() applies as an
     * HTTP Basic header.
     */
    public ClientCredentialsClientRegistration(String registrationId, String clientName) {
        super(registrationId, clientName,ClientAuthenticationMethod.CLIENT_SECRET_BASIC, AuthorizationGrantType.CLIENT_CREDENTIALS);
    }

    /**
     * Looks up the client under the client name. With autoAuth false it may return null; with
     * autoAuth true a missing client triggers a token request. Checked exceptions are wrapped in
     * RuntimeException and runtime ones are rethrown unchanged, so callers never see a checked
     * exception.
     */
    public OAuth2AuthorizedClient getOAuth2AuthorizedClient(boolean autoAuth) {
        String principalName = getClientName();
        OAuth2AuthorizedClient ac= getOAuth2AuthorizedClient(principalName);
        if (ac == null && autoAuth) {
            try {
                OAuth2Tokens oAuth2Tokens = authentication();
                ac = authentication(principalName,oAuth2Tokens);
            } catch (Exception e) {
                throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            }
        }
        return ac;
    }

    /**
     * A blank principal falls back to the client name. A failed revoke is only printed, so a new
     * token is still requested. The new client is always bound to the client name, whatever
     * principal was passed.
     */
    @Override
    public OAuth2AuthorizedClient tokenRefresh(String principal) throws Exception {
        if (StringUtils.isBlank(principal)) {
            principal = getClientName();
        }
        try {
            revokeAuthentication(principal);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getOAuth2AuthorizedClient(true);
    }




    /**
     * autoAuth is true, so this fetches tokens when none are held. The client id is read from the
     * "sub" claim rather than "client_id".
     */
    public GacOauth2ClientInfo getOAuth2ClientInfo() {
        OAuth2AuthorizedClient client = getOAuth2AuthorizedClient(true);
        if (client != null) {
            try {
                String principalName = getClientName();
                JSONObject res = tokenIntrospection(principalName);
                GacOauth2ClientInfo clientInfo = new GacOauth2ClientInfo();
                clientInfo.setAuthenticatedPrincipal(client);
                clientInfo.setAppId(res.getAsString("appId"));
                clientInfo.setClientId(res.getAsString("sub"));
                return clientInfo;
            } catch (Exception e) {
                throw new RuntimeException("自省令牌发生错误", e);
            }
        }
        return null;
    }
    /**
     * The request carries no user credentials, only the HTTP Basic client id and secret, the
     * ClientCredentialsGrant and the registration scope.
     */
    protected OAuth2Tokens authentication() throws Exception {

        ClientSecretBasic clientSecretBasicAuthentication = new ClientSecretBasic(new ClientID(getClientId()),
                new Secret(getClientSecret()));
        TokenRequest request = new TokenRequest(this.getTokenEndpointURI(), clientSecretBasicAuthentication,
                new ClientCredentialsGrant(),Scope.parse(getScope()));
        HTTPResponse httpResponse = request.toHTTPRequest().send();
        TokenResponse response = TokenResponse.parse(httpResponse);
        // Same split as the other grants: an error object leads to an exception built from the
        // HTTP response, and anything else to a RuntimeException holding the error JSON.
        if (!response.indicatesSuccess()) {
            TokenErrorResponse errorResponse = response.toErrorResponse();
            if (errorResponse != null && errorResponse.getErrorObject() != null) {
                throw buildExceptionWithResponse(httpResponse);
            } else {
                throw new RuntimeException("ClientCredentialsGrant模式返回错误结果:"+errorResponse.toJSONObject().toJSONString());
            }
        }
        AccessTokenResponse successResponse = response.toSuccessResponse();
        Tokens tokens = successResponse.getTokens();
        return toTokens(tokens);
    }

    /**
     * 调用激活码接口
     */
    public Boolean cdKeyLogin(String cdkey, String userId,String userName,String phoneNumber) throws Exception {
        // A blank cdkey is rejected before any token is fetched or request sent. Optional fields
        // go in only when non-blank, e.g. cdkey="k1", userId="" sends only cdkey=k1. Parameters
        // are serialized into the query string even though the request is a POST.
        HTTPRequest httpRequest = new HTTPRequest(HTTPRequest.Method.POST,this.getCdkeyEndpointURI());
        httpRequest.setEntityContentType(ContentType.APPLICATION_URLENCODED);
        Map<String, List<String>> params = new HashMap<>();

        if (StringUtils.isNotBlank(cdkey)) {
            params.put("cdkey", Collections.singletonList(cdkey));
            if (StringUtils.isNotBlank(userId)) {
                params.put("userId",Collections.singletonList(userId));
            }
            if (StringUtils.isNotBlank(userName)) {
                params.put("userName",Collections.singletonList(userName));
            }
            if (StringUtils.isNotBlank(phoneNumber)) {
                params.put("phoneNumber",Collections.singletonList(phoneNumber));
            }
            String paramStr= URLUtils.serializeParameters(params);
            httpRequest.setQuery(paramStr);
            // Fetches a token on demand if none is bound, so the first call may make an extra
            // token request.
            OAuth2AuthorizedClient client = getOAuth2AuthorizedClient(true);
            httpRequest.setAuthorization("Bearer "+client.getAccessToken().getTokenValue());
            HTTPResponse response = httpRequest.send();
            // Only status 200 counts as success. The trimmed body goes through Boolean.valueOf, so
            // "true" in any letter case gives true and any other text gives false rather than an
            // error.
            if (response.getStatusCode() == 200) {
                String res = response.getContent();
                return Boolean.valueOf(res.trim());
            } else {
                throw new RuntimeException("激活码调用异常");
            }
        } else {
            throw new RuntimeException("cdkey is need");
        }
    }

    /**
     * 调用验证码接口
     */
    public Boolean captcha(String type, String userId,String userName,String phoneNumber) throws Exception {
        // Same request shape as cdKeyLogin, but the endpoint is the issuer path
        // "/res3client/captcha", and "type" is the required parameter.
        HTTPRequest httpRequest = new HTTPRequest(HTTPRequest.Method.POST,getProvider().getIssuerEndpointURIWithPath("/res3client/captcha"));
        httpRequest.setEntityContentType(ContentType.APPLICATION_URLENCODED);
        Map<String, List<String>> params = new HashMap<>();

        if (StringUtils.isNotBlank(type)) {
            params.put("type", Collections.singletonList(type));
            if (StringUtils.isNotBlank(userId)) {
                params.put("userId",Collections.singletonList(userId));
            }
            if (StringUtils.isNotBlank(userName)) {
                params.put("userName",Collections.singletonList(userName));
            }
            if (StringUtils.isNotBlank(phoneNumber)) {
                params.put("phoneNumber",Collections.singletonList(phoneNumber));
            }
            String paramStr= URLUtils.serializeParameters(params);
            httpRequest.setQuery(paramStr);
            OAuth2AuthorizedClient client = getOAuth2AuthorizedClient(true);
            httpRequest.setAuthorization("Bearer "+client.getAccessToken().getTokenValue());
            HTTPResponse response = httpRequest.send();
            // A non-200 response becomes a RuntimeException whose message is the raw response
            // body.
            if (response.getStatusCode() == 200) {
                String content = response.getContent();
                return Boolean.valueOf(content.trim());
            } else {
                String res = response.getContent();
                throw new RuntimeException(res);
            }
        } else {
            throw new RuntimeException("type is need");
        }
    }
}
