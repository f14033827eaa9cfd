package com.obroria.ui;

import com.obroria.api.ApiClient;
import com.obroria.api.GroupAppsService;
import com.obroria.model.apps.DataListWrapper;
import com.obroria.util.Logger;

import io.b.i_2;

public class CategoryLoader {

    private io.b.b.a_2 disposables = new io.b.b.a_2();
    private CategoryView view;
    private GroupAppsService api;

    public CategoryLoader(CategoryView view) {
        this.view = view;
        api = ApiClient.getRetrofit().a(GroupAppsService.class);
    }

    public void loadCategory(String category) {
        // A null category is logged and ignored, and no view callback fires.
        if (category == null) {
            Logger.error(this, "Category can NOT be null");
            return;
        }
        i_2<DataListWrapper> single;
        // Names containing a space go to the quoted call unchanged. Others are lowercased first,
        // e.g. "Games" becomes "games" but "Role Playing" keeps its case.
        if (category.contains(" ")) {
            single = api.getLatestByGroupQuoted(category);
        } else {
            single = api.getLatestByGroup(category.toLowerCase());
        }
        disposables.a(single
                .a(io.b.a.b.a_2.a())
                .b(io.b.h.a_2.c())
                .a(view::showApps, view::showError));
    }

    /**
     * Unlike loadCategory, this has no null check and no lowercasing, so a null category throws at
     * the contains call.
     */
    public void loadCategoryPage(String category, int pageNumber) {
        i_2<DataListWrapper> single;
        if (category.contains(" ")) {
            single = api.getLatestByGroupQuotedOffset(category, pageNumber);
        } else {
            single = api.getLatestByGroupOffset(category, pageNumber);
        }
        disposables.a(single
                .a(io.b.a.b.a_2.a())
                .b(io.b.h.a_2.c())
                .a(view::showApps, view::showError));
    }

    public void dispose() {
        disposables.a();
    }

    public interface CategoryView {

        void showApps(final DataListWrapper dataList);

        void showError(final Throwable error);

    }

}
