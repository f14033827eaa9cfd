/*
 * Posts a SyncRequest as a JSON body, serialized by the Gson converter, and parses the reply from
 * listAppsUpdates into an ApkList.
 */
package com.obroria.api;

import com.obroria.model.sync.ApkList;
import com.obroria.model.sync.SyncRequest;

import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface AppUpdatesService
{
    @POST("listAppsUpdates")
    Single<ApkList> getAppUpdates(@Body SyncRequest syncRequest );
}
