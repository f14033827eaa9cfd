/*
 * Loads three home-screen lists, applications, games and top apps, each capped at 25 items, and
 * sends each to its own pair of HomeView success and error methods. The three requests are
 * independent, so one failing leaves the others to finish. All of them run on the io scheduler and
 * report on the main thread.
 */
package com.obroria.ui;

import com.obroria.api.ApiClient;
import com.obroria.api.AppListService;
import com.obroria.model.apps.DataListWrapper;

public class HomeLoader {

    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private HomeView view;
    private AppListService api;

    public HomeLoader(HomeView view) {
        this.view = view;
        api = ApiClient.getRetrofit().create(AppListService.class);
    }

    public void loadApplications() {
        // subscribeOn affects the source wherever it sits in the chain, so the request still runs
        // on io even though observeOn comes first.
        disposables.add(api.getAppsByGroup(25, "applications")
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(view::onAppsReceived, view::onAppsError));
    }

    public void loadGames() {
        disposables.add(api.getAppsByGroup(25, "games")
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(view::onGamesReceived, view::onGamesError));
    }

    public void loadTop() {
        disposables.add(api.getTopApps(25)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(view::onTopItemsReceived, view::onTopItemsError));
    }

    /**
     * clear cancels pending requests so their view methods no longer fire, and it leaves the
     * container usable for later loads.
     */
    public void dispose() {
        disposables.clear();
    }

    public interface HomeView {

        void onAppsReceived(final DataListWrapper dataListWrapper);

        void onGamesReceived(final DataListWrapper dataListWrapper);

        void onTopItemsReceived(final DataListWrapper dataListWrapper);

        void onAppsError(final Throwable throwable);

        void onGamesError(final Throwable throwable);

        void onTopItemsError(final Throwable throwable);

    }

}
