/*
 * Retrofit interface that posts six form fields to getstruct.php, relative to the client's base
 * URL, and returns a Call for a list of getStruct items. The criteria argument is sent under the
 * field name "key".
 */
package com.telrator.idspace.db;

import com.telrator.idspace.app.getStruct;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface load_actu {
    @FormUrlEncoded
    @POST("getstruct.php")
    Call<List<getStruct>> sendParameters(
            @Field("key") String criteria,
            @Field("session") String session,
            @Field("serie") String serie,
            @Field("timbre") String timbre,
            @Field("directive") String directive,
            @Field("cursor") String cursor);
}
