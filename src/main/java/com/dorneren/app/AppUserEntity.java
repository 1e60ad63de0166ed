/*
 * Holds one app user's device details and account details as plain fields behind getters and
 * setters. The device details are the id, OS version, model, maker and screen size; the account
 * details are the mobile, login type, nickname, password, avatar, openid and key. Setters store
 * values as given, without checks. Unset strings read back as null, and unset width and height
 * read back as 0. The base screens get it from Utils.getAppUser and read its mobile, password,
 * nickname and thumb for the IM login.
 */
package com.dorneren.app;

public class AppUserEntity {
    private String android_id;
    private String android_version;
    private String android_model;
    private String android_manufacturer;
    private int android_width;
    private int android_height;

    private String user_mobile;
    private String login_type;
    private String user_nick;
    private String user_pwd;
    private String user_thumb;
    private String openid;
    private String deskey;

    public void setDeviceId(String deviceId) {
        this.android_id = deviceId;
    }

    public String getDeviceId() {
        return this.android_id;
    }

    public void setVersion(String version) {
        this.android_version = version;
    }

    public String getVersion() {
        return this.android_version;
    }

    public void setManufacturer(String manufacturer) {
        this.android_manufacturer = manufacturer;
    }

    public String getManufacturer() {
        return this.android_manufacturer;
    }

    public void setModel(String model) {
        this.android_model = model;
    }

    public String getModel() {
        return this.android_model;
    }

    public void setWidth(int width) {
        this.android_width = width;
    }

    public int getWidth() {
        return this.android_width;
    }

    public void setHeight(int height) {
        this.android_height = height;
    }

    public int getHeight() {
        return this.android_height;
    }


    public void setLogintype(String logintype) {
        this.login_type = logintype;
    }

    public String getLogintype() {
        // Login type is the only getter with a default. Null or "" both return "app", so
        // setLogintype("") followed by getLogintype() gives "app", while "x" comes back unchanged.
        if(this.login_type==null || this.login_type.equals(""))return "app";
        return this.login_type;
    }

    public void setMobile(String mobile) {
        this.user_mobile = mobile;
    }

    public String getMobile() {
        return this.user_mobile;
    }

    public void setPassword(String userpwd) {
        this.user_pwd = userpwd;
    }

    public String getPassword() {
        return this.user_pwd;
    }

    public void setNick(String nick) {
        this.user_nick = nick;
    }

    public String getNick() {
        return this.user_nick;
    }

    public void setThumb(String thumb) {
        this.user_thumb = thumb;
    }

    public String getThumb() {
        return this.user_thumb;
    }

    public void setDeskey(String deskey) {
        this.deskey = deskey;
    }

    public String getDeskey() {
        return this.deskey;
    }

    public void setOpenId(String wechat_openid) {
        this.openid = wechat_openid;
    }

    public String getOpenId() {
        return this.openid;
    }
}
