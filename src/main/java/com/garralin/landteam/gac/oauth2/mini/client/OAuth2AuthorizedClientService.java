/*
 * Storage contract for authorized clients, keyed by registration id and principal name;
 * registrations save, load and remove through it.
 */
package com.garralin.landteam.gac.oauth2.mini.client;

/**
 * 已认证客户端的存储
 * */
public interface OAuth2AuthorizedClientService {

    <T extends OAuth2AuthorizedClient> T loadAuthorizedClient(String clientRegistrationId, String principalName);

    void saveAuthorizedClient(OAuth2AuthorizedClient authorizedClient);

    void removeAuthorizedClient(String clientRegistrationId, String principalName);
}
