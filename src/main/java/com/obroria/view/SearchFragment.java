/*
 * Hosts a search screen: a search bar on top, a list of app results, a progress bar, and a retry
 * view shown after a failed search. onCreateView hides the host's action bar, creates a
 * SearchPresenter with this fragment as its SearchView, binds the bar to it, and sets up the list.
 * The list's adapter holds the same results list that later callbacks clear and refill in place.
 * Search output arrives through showLoading, showResults and showError, which switch which of
 * these views is visible. Bar buttons open the drawer, start speech input, or leave search mode;
 * onActivityResult writes the first speech hypothesis back into the bar.
 */
package com.obroria.view;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.os.LocaleListCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obroria.R;
import com.obroria.model.apps.AppItem;
import com.obroria.model.apps.DataListWrapper;
import com.obroria.ui.SearchPresenter;
import com.obroria.util.Logger;
import com.obroria.view.adapter.AppInfoAdapter;
import com.infideap.drawerbehavior.AdvanceDrawerLayout;
import com.mancj.materialsearchbar.MaterialSearchBar;

import java.util.ArrayList;
import java.util.Locale;

public class SearchFragment extends Fragment implements SearchPresenter.SearchView {

    private View rootView;
    /**
     * Request code for the speech activity. onActivityResult matches it as the literal 100, so
     * both must change together.
     */
    private final int requestCode = 100;
    /**
     * True for 500 ms after a result tap opens the detail screen, so repeated taps in that window
     * start nothing.
     */
    private boolean busy = false;
    /**
     * The one-argument constructor sets this. An instance built with the no-argument constructor
     * finds its host's drawer in onCreateView.
     */
    private AdvanceDrawerLayout drawerLayout = null;
    private SearchPresenter searchHelper;
    private RecyclerView recyclerView;
    private AppInfoAdapter adapter;
    private MaterialSearchBar searchBar;
    private LinearLayout wifiView;
    private TextView titleText;
    /**
     * Backing list shared with the adapter. It is only cleared and refilled, never replaced, so
     * the adapter keeps reading the same object.
     */
    private ArrayList<AppItem> results;
    private ProgressBar progressBar;


    public SearchFragment() {

    }

    /**
     * Lets the host pass its drawer directly. When the system recreates a fragment it uses the
     * no-argument constructor, so that instance takes the lookup path in onCreateView instead.
     */
    @SuppressLint("ValidFragment")
    public SearchFragment(AdvanceDrawerLayout drawer) {
        super();
        this.drawerLayout = drawer;
    }

    /**
     * Order matters here: searchHelper must exist before setupSearchBar, which binds the bar to
     * it. getSupportActionBar returns null when the host has no action bar; the hide is wrapped so
     * that case is only logged.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_search, container, false);
        // Forces left-to-right layout for the whole screen, whatever the device locale's
        // direction.
        ViewCompat.setLayoutDirection(rootView, ViewCompat.LAYOUT_DIRECTION_LTR);
        if (drawerLayout == null) drawerLayout = getActivity().findViewById(R.id.drawer_layout);

        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        } catch (NullPointerException e) {
            Logger.error(this, "Couldn't hide actionBar", e);
            e.printStackTrace();
        }

        searchHelper = new SearchPresenter(this);

        setupSearchBar();
        initViews(container.getContext());

        return rootView;
    }

    /**
     * Builds the result list with a vertical LinearLayoutManager and an adapter whose taps go to
     * openAppInfo. It is marked fixed size, so adapter changes don't re-measure the RecyclerView.
     */
    private void initViews(Context context) {
        recyclerView = rootView.findViewById(R.id.search_recycler_view);
        titleText = rootView.findViewById(R.id.search_title_txt);

        results = new ArrayList<>();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        adapter = new AppInfoAdapter(results, this::openAppInfo);
        recyclerView.setAdapter(adapter);

        titleText.setVisibility(View.VISIBLE);
    }

    private void openAppInfo(AppItem app, int position) {
        // Ignore further taps until the delayed reset has run
        if (!busy) {
            busy = true;
            // The detail screen receives the app id, as a string, and the package name as extras.
            Intent detailIntent = new Intent(getContext(), AppInfoActivity.class);
            detailIntent.putExtra("appID", String.valueOf(app.getAppId()));
            detailIntent.putExtra("packageName", app.getPackageName());
            startActivity(detailIntent);

            // The Handler attaches to the tapping thread's looper, the main thread, so clearBusy
            // runs there 500 ms later; a second tap at, say, 200 ms is dropped.
            new Handler().postDelayed(this::clearBusy, 500);
        }
    }

    private void clearBusy() {
        this.busy = false;
    }

    /**
     * Finds the progress, retry and search-bar views, hides progress and retry, and installs the
     * bar listener. showError calls it again, which repeats the lookups and rebinds the bar to the
     * presenter.
     */
    private void setupSearchBar() {
        progressBar = rootView.findViewById(R.id.search_progress_bar_horizontal);
        progressBar.setVisibility(View.INVISIBLE);
        wifiView = rootView.findViewById(R.id.search_list_wifi_view);
        TextView wifiText = rootView.findViewById(R.id.search_list_wifi_txt);
        // Tapping the retry text brings back an empty, visible list; it does not resend the query.
        wifiText.setOnClickListener(this::resetResults);

        wifiView.setVisibility(View.GONE);

        searchBar = rootView.findViewById(R.id.searchBar);
        searchBar.setCardViewElevation(10);
        searchHelper.bindSearchBar(searchBar);
        searchBar.setOnSearchActionListener(new MaterialSearchBar.OnSearchActionListener() {

            @Override
            public void onSearchStateChanged(boolean enabled) {
                Logger.debug(this, String.valueOf(enabled));
                // Leaving search mode empties the list and brings back the title; entering it
                // hides the title and drops old suggestions.
                if (!enabled) {
                    results.clear();
                    adapter.notifyDataSetChanged();
                    titleText.setVisibility(View.VISIBLE);
                } else {
                    titleText.setVisibility(View.GONE);
                    searchBar.clearSuggestions();
                }
            }

            @Override
            public void onSearchConfirmed(CharSequence text) {
                searchBar.hideSuggestionsList();

            }

            @Override
            public void onButtonClicked(int buttonCode) {
                onSearchAction(buttonCode);
            }
        });
    }

    private void resetResults(View v) {
        recyclerView.setVisibility(View.VISIBLE);
        wifiView.setVisibility(View.GONE);
        progressBar.setVisibility(View.INVISIBLE);
        results.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Asks an installed recognizer for free-form speech, tagged with the default locale's language
     * tags, e.g. en-US. Devices without a recognizer raise ActivityNotFoundException, which
     * becomes a short toast.
     */
    private void startVoiceSearch() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                LocaleListCompat.create(Locale.getDefault()).toLanguageTags());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt));
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException ex) {
            Toast t = Toast.makeText(rootView.getContext(),
                    getString(R.string.speech_not_supported),
                    Toast.LENGTH_SHORT);
            t.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 100: {
                // Only a successful result with data is used. Index 0 of EXTRA_RESULTS is the
                // recognizer's top hypothesis; a missing or empty list throws inside the try and
                // is only logged.
                if (resultCode == AppCompatActivity.RESULT_OK && null != data) {
                    try {
                        ArrayList<String> result = data
                                .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        searchBar.setText(result.get(0));
                        searchBar.hideSuggestionsList();
                    } catch (Exception e) {
                        Logger.error(this, "Didn't expect that.", e);
                    }
                }
                break;
            }
        }
    }

    /**
     * Logs the query and result count. It then shows the list in place of the title, retry view
     * and progress bar, and swaps the shared list's contents before notifying the adapter.
     */
    @Override
    public void showResults(DataListWrapper data) {
        ((BaseActivity) getActivity()).logEvent("SearchPage", "Query: " + searchBar.getText() + " Result: " + data.getDataList().getList().size());
        recyclerView.setVisibility(View.VISIBLE);
        wifiView.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        progressBar.setVisibility(View.INVISIBLE);
        results.clear();
        results.addAll(data.getDataList().getList());
        adapter.notifyDataSetChanged();
    }

    /**
     * Empties the list and reruns setupSearchBar. It then shows the retry view with the list still
     * visible and progress hidden.
     */
    @Override
    public void showError(Throwable e) {
        Logger.debug(this, "Error happened when getting search result.", (Exception) e);
        results.clear();
        adapter.notifyDataSetChanged();
        setupSearchBar();
        recyclerView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        wifiView.setVisibility(View.VISIBLE);
    }

    /**
     * Button codes from the search bar. Code 2 opens the host's drawer, and codes not listed here
     * are ignored.
     */
    public void onSearchAction(int buttonCode) {
        switch (buttonCode) {
            // drawerLayout was set either by the constructor or by the lookup in onCreateView.
            case MaterialSearchBar.BUTTON_NAVIGATION:
                drawerLayout.openDrawer(Gravity.START);
                break;
            case MaterialSearchBar.BUTTON_SPEECH:
                startVoiceSearch();
                break;
            // Back leaves search mode and empties the results.
            case MaterialSearchBar.BUTTON_BACK:
                searchBar.disableSearch();
                results.clear();
                adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Logs the submit and shows the progress bar. The list and retry view keep their visibility
     * until showResults or showError runs.
     */
    @Override
    public void showLoading() {
        ((BaseActivity) getActivity()).logEvent("SearchPage", "Submit search");
        progressBar.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.GONE);
    }
}
