/*
 * Retrofit interface for the admin download endpoints: fetch one by id or list them all, then
 * approve, deny, retry or reprioritize a download by id. Every call takes the Authorization header
 * value as passed by the caller, so the string must already be in the form the server expects.
 * Instances come from MyApiAdapter, whose callback executor delivers enqueue results on the main
 * thread.
 */
package com.zalnefen.autoloaducf.services;

import com.zalnefen.autoloaducf.models.DownloadAdmin;

import java.util.List;
import java.util.Observable;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AdminDownloadsService {

    @GET("downloads/admin/{id}/")
    Call<DownloadAdmin> downloadAdminById(@Header("Authorization") String Authorization,
                                          @Path("id") int id);

    /**
     * Retrofit leaves a null query value out of the URL, so sort and q can each be passed as null
     * to omit that filter.
     */
    @GET("downloads/admin/")
    Call<List<DownloadAdmin>> list(@Header("Authorization") String Authorization,
                                   @Query("sort") String sort,
                                   @Query("q") String q);

    /*ACTIONS*/
    @PUT("downloads/admin/{id}/approve/")
    Call<Observable> approve(@Header("Authorization") String Authorization,
                                     @Path("id") int id);

    @PUT("downloads/admin/{id}/deny/")
    Call<Observable> deny(@Header("Authorization") String Authorization,
                                  @Path("id") int id);

    @PUT("downloads/admin/{id}/retry/")
    Call<Observable> retry(@Header("Authorization") String Authorization,
                                   @Path("id") int id);

    @FormUrlEncoded
    @PUT("downloads/admin/{id}/set_priority/")
    Call<Observable> setPriority(@Header("Authorization") String Authorization,
                                 @Path("id") int id,
                                 @Field("priority") int priority);
}
