package com.obroria.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.obroria.api.ApiClient;
import com.obroria.api.AppListService;
import com.obroria.model.apps.DataListWrapper;
import com.mancj.materialsearchbar.MaterialSearchBar;
import com.mancj.materialsearchbar.c_2;

import io.b.e_2;

import java.util.concurrent.TimeUnit;

public class SearchPresenter {

    private io.b.b.a_2 disposables = new io.b.b.a_2();
    private AppListService api;

    private SearchView view;

    public SearchPresenter(SearchView view) {
        this.view = view;
        api = ApiClient.getRetrofit().a(AppListService.class);
    }

    /**
     * Queries reach searchApps only after passing isValidQuery. Results go to showResults and
     * errors to showError.
     */
    public void bindSearchBar(MaterialSearchBar searchBar) {
        disposables.a(SearchBarEvents.observeQuery(searchBar)
                .b(700, TimeUnit.MILLISECONDS)
                .a((io.b.d.g<String>) SearchPresenter::isValidQuery)
                .c()
                .b(io.b.a.b.a_2.a())
                .a(io.b.a.b.a_2.a())
                .c(this::searchApps)
                .b(io.b.h.a_2.b())
                .a(io.b.a.b.a_2.a())
                .a(view::showResults, view::showError));
    }

    /**
     * Accepts 2 to 100 characters. E.g. "ab" passes and "a" fails.
     */
    private static boolean isValidQuery(String query) throws Exception {
        return !query.isEmpty() && query.length() >= 2 && query.length() <= 100;
    }

    /**
     * showLoading runs for every query that gets this far, before the request is issued.
     */
    private e_2<DataListWrapper> searchApps(String query) {
        view.showLoading();
        // 40 and 0 are fixed, so every query issues the call with the same trailing arguments.
        return api.searchApps(query, 40, 0)
                .b(io.b.h.a_2.b());
    }

    /**
     * Turns text changes of a MaterialSearchBar into a stream of query strings.
     */
    public static class SearchBarEvents {

        static e_2<String> observeQuery(MaterialSearchBar searchBar) {
            io.b.i.a_2<String> subject = io.b.i.a_2.g();
            searchBar.a(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Single characters are not emitted, so a query needs at least two characters
                    // to enter the stream.
                    if (s.length() > 1) {
                        subject.a_(s.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }

            });
            searchBar.setOnSearchActionListener(new c_2() {

                @Override
                public void a(CharSequence text) {
                    super.a(text);
                    subject.z_();
                }

            });
            return subject;
        }

    }

    public interface SearchView {

        void showResults(final DataListWrapper dataListWrapper);

        void showError(final Throwable throwable);

        void showLoading();

    }

}
