/*
 * User account from the users endpoints, with its nested settings.
 */
package com.zalnefen.autoloaducf.models;

public class User {

    public int id;
    public String username;
    public String email;
    public Config config;

}
