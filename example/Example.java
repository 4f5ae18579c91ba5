/*
 * Registers an authorization server under the name "gac", then builds one client registration per
 * grant type and gives all three the same client id, secret, "openid" scope and provider name. It
 * signs in a user with the password grant and prints that user's details. It then reads client
 * info with the client-credentials registration and calls captcha and cdkey with the user's
 * fields. Last, it prints an authorization-code request URI. The provider must exist before any
 * registration resolves it by name.
 */
import com.garralin.landteam.gac.oauth2.mini.as.Oauth2Provider;
import com.garralin.landteam.gac.oauth2.mini.client.Oauth2ClientRegistration;
import com.garralin.landteam.gac.oauth2.mini.client.support.AuthorizationCodeClientRegistration;
import com.garralin.landteam.gac.oauth2.mini.client.support.ClientCredentialsClientRegistration;
import com.garralin.landteam.gac.oauth2.mini.client.support.PasswordClientRegistration;
import com.garralin.landteam.gac.oauth2.mini.sub.GacOauth2ClientInfo;
import com.garralin.landteam.gac.oauth2.mini.sub.GacOauth2UserInfo;

import java.util.Arrays;
import java.util.Collections;

/**
 * A caller of the library, run against the authorization server at the issuer URL given as its argument.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        new Oauth2Provider("gac", args.length > 0 ? args[0] : "http://127.0.0.1:9000");
        PasswordClientRegistration password = new PasswordClientRegistration("gac-password", "gac-password");
        ClientCredentialsClientRegistration client = new ClientCredentialsClientRegistration("gac-client", "gac-client");
        AuthorizationCodeClientRegistration code = new AuthorizationCodeClientRegistration("gac-code", "gac-code",
                "http://127.0.0.1:8080/login/oauth2/code");
        // Must run before any server call: clientSecretBasic reads the id and secret, and
        // getProvider looks up the provider by providerName, which would otherwise be null.
        for (Oauth2ClientRegistration registration : Arrays.asList(password, client, code)) {
            registration.setClientId("gac-client");
            registration.setClientSecret("gac-secret");
            registration.setScope(Collections.singleton("openid"));
            registration.setProviderName("gac");
        }

        password.authentication("alice", "alice-pass");
        // Reads back the user stored under the principal "alice" by the sign-in just above.
        GacOauth2UserInfo user = password.getOAuth2UserInfo("alice");
        System.out.println("user: " + user.getUserId() + " " + user.getUserName() + " " + user.getPhoneNumber()
                + " (client " + user.getClientId() + ", app " + user.getAppId() + ")");

        GacOauth2ClientInfo clientInfo = client.getOAuth2ClientInfo();
        System.out.println("client: " + clientInfo.getClientId() + " (app " + clientInfo.getAppId() + ")");
        System.out.println("captcha: " + client.captcha("login", user.getUserId(), user.getUserName(), user.getPhoneNumber()));
        System.out.println("cdkey: " + client.cdKeyLogin("ACTIVATE-0001", user.getUserId(), user.getUserName(), user.getPhoneNumber()));
        System.out.println("authorization request: " + code.getAuthorizationRequestURIWithState(null));
    }
}
