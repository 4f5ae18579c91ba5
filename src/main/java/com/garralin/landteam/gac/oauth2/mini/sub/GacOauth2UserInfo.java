/*
 * Mutable user fields (id, name, phone number) added on top of the client info it extends, so one
 * object carries both client and user details. The tests fill them from the access token's userId,
 * userName and phoneNumber claims.
 */
package com.garralin.landteam.gac.oauth2.mini.sub;

public class GacOauth2UserInfo extends GacOauth2ClientInfo {
    protected String userId;

    protected String userName;

    protected String phoneNumber;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
