package com.obroria.ui;

import com.obroria.api.ApiClient;
import com.obroria.api.AppListService;
import com.obroria.model.apps.DataListWrapper;

/**
 * Loads the three home sections. Each has its own success and error callback, so a failure in one
 * section leaves the others alone.
 */
public class HomeLoader {

    private io.b.b.a_2 disposables = new io.b.b.a_2();
    private HomeView view;
    private AppListService api;

    public HomeLoader(HomeView view) {
        this.view = view;
        api = ApiClient.getRetrofit().a(AppListService.class);
    }

    public void loadApplications() {
        // All three sections pass the same value, 25, as the first argument.
        disposables.a(api.getAppsByGroup(25, "applications")
                .a(io.b.a.b.a_2.a())
                .b(io.b.h.a_2.c())
                .a(view::showApplications, view::showApplicationsError));
    }

    public void loadGames() {
        disposables.a(api.getAppsByGroup(25, "games")
                .a(io.b.a.b.a_2.a())
                .b(io.b.h.a_2.c())
                .a(view::showGames, view::showGamesError));
    }

    public void loadTop() {
        disposables.a(api.getTopApps(25)
                .a(io.b.a.b.a_2.a())
                .b(io.b.h.a_2.c())
                .a(view::showTop, view::showTopError));
    }

    /**
     * All three loads share one container, so this covers every pending section.
     */
    public void dispose() {
        disposables.a();
    }

    public interface HomeView {

        void showApplications(final DataListWrapper dataListWrapper);

        void showGames(final DataListWrapper dataListWrapper);

        void showTop(final DataListWrapper dataListWrapper);

        void showApplicationsError(final Throwable throwable);

        void showGamesError(final Throwable throwable);

        void showTopError(final Throwable throwable);

    }

}
