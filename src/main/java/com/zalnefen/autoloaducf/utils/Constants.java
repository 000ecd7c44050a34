/*
 * Shared integer codes for requests and a login result.
 */
package com.zalnefen.autoloaducf.utils;

public class Constants {

    public static final int REQUEST_DOWNLOAD = 5623;

    public static final int REQUEST_LOGIN = 56446;
    public static final int REQUEST_LOGIN_OK = 65;

}
