/*
 * Turns search-bar input into app searches. SearchBarEvents feeds typed and confirmed text into
 * one stream, which bindSearchBar waits out, deduplicates and checks for length before asking
 * AppListService for results. Each new query replaces the one in flight, and the view gets
 * showLoading before each request, then the results or the error.
 */
package com.obroria.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.obroria.api.ApiClient;
import com.obroria.api.AppListService;
import com.obroria.model.apps.DataListWrapper;
import com.mancj.materialsearchbar.MaterialSearchBar;
import com.mancj.materialsearchbar.MaterialSearchBar.SimpleOnSearchActionListener;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

public class SearchPresenter {

    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private AppListService api;

    private SearchView view;

    public SearchPresenter(SearchView view) {
        this.view = view;
        api = ApiClient.getRetrofit().create(AppListService.class);
    }

    /**
     * Each call registers another text listener and search listener on the bar and starts another
     * pipeline.
     */
    public void bindSearchBar(MaterialSearchBar searchBar) {
        // Text is passed on only after 700 ms without new input, and confirmed text equal to the
        // last query passed on is dropped by distinctUntilChanged. switchMap disposes the previous
        // search when a new query arrives, so its results never reach the view.
        disposables.add(SearchBarEvents.observeQuery(searchBar)
                .debounce(700, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .filter(SearchPresenter::isValidQuery)
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .switchMap(this::searchApps)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(view::showResults, view::showError));
    }

    /**
     * Accepts 2 to 100 characters: "" and "a" fail, "ab" passes, and a 101-character query fails.
     */
    private static boolean isValidQuery(String query) throws Exception {
        return !query.isEmpty() && query.length() >= 2 && query.length() <= 100;
    }

    private Observable<DataListWrapper> searchApps(String query) {
        // Runs on the main thread because of the observeOn before switchMap; the request itself
        // runs on io through its own subscribeOn.
        view.showLoading();
        return api.searchApps(query, 40, 0)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    public static class SearchBarEvents {

        static Observable<String> observeQuery(MaterialSearchBar searchBar) {
            // A PublishSubject delivers only to current subscribers, so text entered before
            // bindSearchBar subscribes is lost; neither listener completes the subject.
            io.reactivex.subjects.PublishSubject<String> subject = io.reactivex.subjects.PublishSubject.create();
            searchBar.addTextChangeListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Single characters are not emitted, so a query needs at least two characters
                    // to enter the stream. The empty text is, so a query typed again after the bar
                    // was cleared counts as changed.
                    if (s.length() != 1) {
                        subject.onNext(s.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }

            });
            searchBar.setOnSearchActionListener(new SimpleOnSearchActionListener() {

                @Override
                public void onSearchConfirmed(CharSequence text) {
                    super.onSearchConfirmed(text);
                    // The confirmed text is one more query; the stream goes on for later typing.
                    subject.onNext(text.toString());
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
