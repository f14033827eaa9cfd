/*
 * Loads the latest apps of a named group through GroupAppsService and hands the result or the
 * error to a CategoryView on the main thread. A group name containing a space goes to the quoted
 * endpoint, and other names go to the plain one. Each request's subscription is kept until dispose
 * clears it.
 */
package com.obroria.ui;

import com.obroria.api.ApiClient;
import com.obroria.api.GroupAppsService;
import com.obroria.model.apps.DataListWrapper;
import com.obroria.util.Logger;

import io.reactivex.Single;

public class CategoryLoader {

    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private CategoryView view;
    private GroupAppsService api;

    public CategoryLoader(CategoryView view) {
        this.view = view;
        api = ApiClient.getRetrofit().create(GroupAppsService.class);
    }

    public void loadCategory(String category) {
        // A null category logs an error and returns, so no request starts and the view gets no
        // callback.
        if (category == null) {
            Logger.error(this, "Category can NOT be null");
            return;
        }
        Single<DataListWrapper> single;
        // Example: "Role Playing" goes unchanged to the quoted call, while "Action" is sent as
        // "action".
        if (category.contains(" ")) {
            single = api.getLatestByGroupQuoted(category);
        } else {
            single = api.getLatestByGroup(category.toLowerCase());
        }
        disposables.add(single
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(view::showApps, view::showError));
    }

    public void loadCategoryPage(String category, int pageNumber) {
        Single<DataListWrapper> single;
        // Both branches send category as given, without lowercasing, and a null category throws
        // NullPointerException here.
        if (category.contains(" ")) {
            single = api.getLatestByGroupQuotedOffset(category, pageNumber);
        } else {
            single = api.getLatestByGroupOffset(category, pageNumber);
        }
        disposables.add(single
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(view::showApps, view::showError));
    }

    public void dispose() {
        disposables.clear();
    }

    public interface CategoryView {

        void showApps(final DataListWrapper dataList);

        void showError(final Throwable error);

    }

}
