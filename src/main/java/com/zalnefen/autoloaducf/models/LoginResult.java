/*
 * Login response holding the auth token and whether the account is an admin.
 */
package com.zalnefen.autoloaducf.models;

public class LoginResult {

    public String token;
    public boolean is_admin;

    public LoginResult(String token, boolean is_admin){
        this.token = token;
        this.is_admin = is_admin;
    }

}
