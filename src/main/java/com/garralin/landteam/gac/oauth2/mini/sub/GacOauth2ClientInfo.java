/*
 * Carries the authenticated client's access token, client id and application id, optionally backed
 * by an OAuth2AuthorizedClient. The id fields are filled either by the constructor and setters or,
 * through applyAttributes, from that authorized client's attributes. The token falls back to the
 * authorized client when it is not set directly.
 */
package com.garralin.landteam.gac.oauth2.mini.sub;

import com.garralin.landteam.gac.oauth2.mini.client.OAuth2AuthorizedClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Set;

public class GacOauth2ClientInfo implements Serializable {
    protected String accessToken;

    protected String clientId;

    protected String appId;

    protected OAuth2AuthorizedClient authenticatedPrincipal;

    public GacOauth2ClientInfo(){

    }

    public GacOauth2ClientInfo(String clientId, String appId,Set<String> scopes) {
        this.clientId = clientId;
        this.appId = appId;
    }

    /**
     * Does nothing without a principal. Otherwise it overwrites clientId with the first entry of
     * the aud attribute and appId with the appId attribute, so aud must be a non-empty ArrayList.
     */
    public void applyAttributes(){
        if(this.authenticatedPrincipal!=null) {
            ArrayList auds = (ArrayList)this.authenticatedPrincipal.getAttribute("aud");
            this.clientId = auds.get(0).toString();
            this.appId = (String) this.authenticatedPrincipal.getAttribute("appId");
        }
    }

    /**
     * An explicitly set token wins over the principal's; with neither, null is returned.
     */
    public String getAccessToken() {
        if(this.accessToken!=null) {
            return this.accessToken;
        }
        else if(this.authenticatedPrincipal!=null) {
            return this.authenticatedPrincipal.getAccessToken().getTokenValue();
        }
        return null;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public OAuth2AuthorizedClient getAuthenticatedPrincipal() {
        return authenticatedPrincipal;
    }

    public void setAuthenticatedPrincipal(OAuth2AuthorizedClient authenticatedPrincipal) {
        this.authenticatedPrincipal = authenticatedPrincipal;
    }
}
