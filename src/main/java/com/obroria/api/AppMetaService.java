/*
 * Fetches one app's metadata, wrapped in AppResponse, by numeric id or by package name; both go as
 * query parameters on the same POST path.
 */
package com.obroria.api;

import com.obroria.model.app.AppResponse;

import io.reactivex.Single;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AppMetaService
{
    @POST( "app/getMeta/cdn/web/" )
    Single<AppResponse> getAppMetaById( @Query("app_id") final long appId );

    @POST( "app/getMeta/cdn/web/" )
    Single<AppResponse> getAppMetaByPackage( @Query("packageName") final String packageName );
}
