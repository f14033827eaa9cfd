/*
 * Fetches update.json relative to the Retrofit base URL and maps it to UpdateInfo.
 */
package com.obroria.api;

import com.obroria.model.UpdateInfo;

import io.reactivex.Single;
import retrofit2.http.GET;

public interface UpdateService
{
    @GET("update.json")
    Single<UpdateInfo> getUpdateInfo();
}
