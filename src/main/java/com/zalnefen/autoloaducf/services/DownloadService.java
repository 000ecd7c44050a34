/*
 * Retrofit interface for a user's own downloads: read one or a list, create, update and delete.
 * Each call carries the caller's Authorization header. Create and update send name, description
 * and url as form fields, and create returns the new Download so its id is known for later calls.
 */
package com.zalnefen.autoloaducf.services;

import com.zalnefen.autoloaducf.models.Download;

import java.util.List;
import java.util.Observable;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface DownloadService {

    @GET("downloads/{id}/")
    Call<Download> download(@Header("Authorization") String Authorization,
                            @Path("id") int id);

    /**
     * A null sort or q is left out of the query string by Retrofit, so either filter is optional.
     */
    @GET("downloads/")
    Call<List<Download>> list(@Header("Authorization") String Authorization,
                              @Query("sort") String sort,
                              @Query("q") String q);

    /**
     * Each field goes in the form body; Retrofit skips a field whose argument is null rather than
     * sending it empty.
     */
    @FormUrlEncoded
    @PUT("downloads/{id}/")
    Call<Observable> update(@Header("Authorization") String Authorization,
                             @Path("id") int id,
                             @Field("name") String name,
                             @Field("description") String description,
                             @Field("url") String url);

    @FormUrlEncoded
    @POST("downloads/")
    Call<Download> create(@Header("Authorization") String Authorization,
                          @Field("name") String name,
                          @Field("description") String description,
                          @Field("url") String url);

    @DELETE("downloads/{id}/")
    Call<Observable> delete(@Header("Authorization") String Authorization,
                             @Path("id") int id);

}
