/*
 * A download as the admin endpoints return it, carrying the requesting user and its priority
 * instead of the produced file.
 */
package com.zalnefen.autoloaducf.models;

import java.sql.Timestamp;

public class DownloadAdmin {

    public int id;
    public String name;
    public String description;
    public String url;
    public Timestamp created_at;
    public Status status;
    public User user;
    public Priority priority;

}
