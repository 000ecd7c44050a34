/*
 * Builds Retrofit clients for the three service interfaces. Each getter builds a fresh Retrofit
 * instance, so the base URL is read from preferences on every call and a changed host, port or
 * scheme takes effect on the next service requested.
 */
package com.zalnefen.autoloaducf.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalnefen.autoloaducf.utils.Preferences;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MyApiAdapter {

    private static Retrofit Service(Context context) {
        return new Retrofit.Builder()
                .baseUrl(Preferences.BASE_URL(context))
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create()).build();
    }

    public static DownloadService getApiDownloadService(Context context) {

        return Service(context).create(DownloadService.class);
    }

    public static AuthService getApiAuthService(Context context) {

        return Service(context).create(AuthService.class);
    }

    public static AdminDownloadsService getApiAdminDownloadService(Context context) {

        return Service(context).create(AdminDownloadsService.class);
    }

}
