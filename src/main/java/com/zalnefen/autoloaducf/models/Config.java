/*
 * Per-user settings, held inside a User and sent as a user edit body.
 */
package com.zalnefen.autoloaducf.models;

public class Config {

    public String priority;
    public String needs_approval;

}
