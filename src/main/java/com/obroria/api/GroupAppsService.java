/*
 * Lists a group's newest apps as DataListWrapper, with or without an offset. Two path forms are
 * offered: group_name/{name} as a separate segment, or the name quoted inside a group_name=
 * segment. Each call returns a Single that emits one parsed page.
 */
package com.obroria.api;

import com.obroria.model.apps.DataListWrapper;

import io.reactivex.Single;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface GroupAppsService
{
	// General endpoints:
	@GET("listApps/cdn/web/mature/false/group_name/{group_name}/sort/latest")
	Single<DataListWrapper> getLatestByGroup( @Path("group_name") final String groupName );

    /**
     * Here the offset comes before group_name, and the path ends in a slash, unlike
     * getLatestByGroup.
     */
    @GET("listApps/cdn/web/mature/false/offset={offset}/group_name/{group_name}/sort/latest/")
    Single<DataListWrapper> getLatestByGroupOffset( @Path("group_name") final String groupName,
                                                       @Path("offset") final int offset );

	// Endpoints with the group name wrapped in escaped quotes:
	@GET("listApps/cdn/web/mature/false/group_name=\\\"{group_name}\\\"/sort/latest")
	Single<DataListWrapper> getLatestByGroupQuoted( @Path("group_name") final String groupName );

	@GET("listApps/cdn/web/mature/false/offset={offset}/group_name=\\\"{group_name}\\\"/sort/latest/")
	Single<DataListWrapper> getLatestByGroupQuotedOffset( @Path("group_name") final String groupName,
														     @Path("offset") final int offset );
}
