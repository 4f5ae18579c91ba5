/*
 * Names an authorization server by its issuer URL and keeps every constructed provider in a static
 * map, so registrations can find it through get. Each provider owns its own in-memory store of
 * authorized clients.
 */
package com.garralin.landteam.gac.oauth2.mini.as;

import com.garralin.landteam.gac.oauth2.mini.client.OAuth2AuthorizedClientService;
import com.garralin.landteam.gac.oauth2.mini.client.support.InMemoryOAuth2AuthorizedClientService;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 授权服务器,按名称查找
 * */
public class Oauth2Provider {
    private static final Map<String, Oauth2Provider> providers = new ConcurrentHashMap<>();

    private final String issuerUri;

    private final OAuth2AuthorizedClientService authorizedClientService = new InMemoryOAuth2AuthorizedClientService();

    public Oauth2Provider(String name, String issuerUri) {
        this.issuerUri = issuerUri;
        // A second provider built with the same name replaces the earlier one for all later
        // lookups.
        providers.put(name, this);
    }

    public static Oauth2Provider get(String name) {
        return providers.get(name);
    }

    public OAuth2AuthorizedClientService getAuthorizedClientService() {
        return authorizedClientService;
    }

    public URI getIssuerEndpointURIWithPath(String path) {
        return URI.create(issuerUri + path);
    }
}
