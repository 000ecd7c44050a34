/*
 * Integer codes for the states a download passes through, numbered 1 to 6 from Requested to
 * Archived.
 */
package com.zalnefen.autoloaducf.enums;

public class DownloadStatus {

    public static final int Requested = 1;
    public static final int Pending = 2;
    public static final int Denied = 3;
    public static final int Downloaded = 4;
    public static final int Failed = 5;
    public static final int Archived = 6;
}
