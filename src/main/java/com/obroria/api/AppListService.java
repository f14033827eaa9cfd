/*
 * Declares Retrofit endpoints that return app lists as DataListWrapper: most-downloaded apps,
 * search results and latest apps of a group. Limit and offset go into the path, not the query
 * string, and every path is relative to the base URL resolved by ApiClient.
 */
package com.obroria.api;

import com.obroria.model.apps.DataListWrapper;

import io.reactivex.Observable;
import io.reactivex.Single;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface AppListService
{

    @GET("listApps/cdn/web/mature/false/sort/downloads/limit/{limit}")
    Observable<DataListWrapper> getTopApps( @Path("limit") final int limit );

	/**
	 * The query is substituted as a path segment, which Retrofit URL-encodes by default.
	 */
	@GET("apps/search/query={query}/limit={limit}/offset={offset}")
	Observable<DataListWrapper> searchApps( @Path("query") final String query,
								     @Path("limit") final int limit,
                                     @Path("offset") final int offset );

    @GET("listApps/cdn/web/mature/false/group_name/{group}/sort/latest/limit/{limit}")
    Single<DataListWrapper>     getAppsByGroup( @Path("limit") final int limit,
                                                  @Path("group") final String group );
}
