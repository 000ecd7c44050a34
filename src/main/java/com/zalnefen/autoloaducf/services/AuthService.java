/*
 * Retrofit interface for login, logout and the user endpoints. Login is the only call without an
 * Authorization header: it posts username and password as form fields and returns the token that
 * every other call here needs. Instances are built by MyApiAdapter against the base URL in
 * preferences.
 */
package com.zalnefen.autoloaducf.services;

import com.zalnefen.autoloaducf.models.Config;
import com.zalnefen.autoloaducf.models.LoginResult;
import com.zalnefen.autoloaducf.models.User;

import java.util.List;
import java.util.Observable;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface AuthService {

    @FormUrlEncoded
    @POST("auth/login/")
    Call<LoginResult> login(@Field("username") String username,
                            @Field("password") String password);

    @GET("users/current/")
    Call<User> current(@Header("Authorization") String Authorization);

    @GET("users/{id}/")
    Call<User> userById(@Header("Authorization") String Authorization,
                        @Path("id") int id);

    @GET("users/")
    Call<List<User>> users(@Header("Authorization") String Authorization);

    /**
     * The Gson converter serializes config as the JSON request body, and the response body is read
     * back as a Config.
     */
    @PUT("users/{id}/")
    Call<Config> edit(@Header("Authorization") String Authorization,
                      @Path("id") int id,
                      @Body Config config);

    @POST("auth/logout/")
    Call<Observable> logout(@Header("Authorization") String Authorization);

}
