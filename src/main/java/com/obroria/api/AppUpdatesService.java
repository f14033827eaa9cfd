package com.obroria.api;

import com.obroria.model.sync.ApkList;
import com.obroria.model.sync.SyncRequest;

import io.b.i_2;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface AppUpdatesService
{
    /**
     * The Gson converter serializes SyncRequest into the JSON POST body.
     */
    @POST("listAppsUpdates")
    i_2<ApkList> getAppUpdates(@Body SyncRequest syncRequest );
}
