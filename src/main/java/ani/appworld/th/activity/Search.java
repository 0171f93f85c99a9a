/*
 * Shows a searchable list of anime titles that narrows as the user types. onCreate prepares the
 * anime source and the list, then runs SearchTask, which fetches the full list from
 * AnimeThaiSource off the main thread behind a progress dialog and hands it to showData on the
 * main thread. Each change of query text rebuilds the shown list from AppUtils.animeList by
 * case-insensitive substring match on the title. arrAnime is the one list the adapter reads, so
 * every update clears and refills it in place and then notifies the adapter.
 */
package ani.appworld.th.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.AppUtils;
import ani.appworld.R;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.module.AnimeModel;
import ani.appworld.th.adapter.SearchAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.support.AnimeThaiSource;

public class Search extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Backing list given to the adapter in onCreate; it is never reassigned afterwards, only
     * cleared and refilled, so the adapter keeps seeing the same instance.
     */
    private ArrayList<AnimeModel> arrAnime;
    /**
     * Latest task started, kept so onDestroy can cancel it and dismiss its dialog.
     */
    private SearchTask loadDataAsync;
    private RecyclerView animeListView;
    private SearchAdapter searchAdapter;
    /**
     * Null until onCreateOptionsMenu inflates the menu, so setupSearchView can only run after
     * that.
     */
    private SearchView mSearchView;

    /**
     * Static nested class holding a weak reference, so a running fetch does not keep the activity
     * in memory after it is destroyed.
     */
    private static class SearchTask extends AsyncTask<String, Void, List<AnimeModel>> {

        private WeakReference<Search> activityRef;
        private ProgressDialog progressDialog;

        private SearchTask(Search activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            // The dialog belongs to the activity; it is dismissed in onPostExecute or, if the task
            // is cancelled first, in onDestroy.
            this.progressDialog = ProgressDialog.show(this.activityRef.get(),
                    AppUtils.getString(R.string.praSearch),
                    AppUtils.getString(R.string.loading));
        }

        @Override
        protected List<AnimeModel> doInBackground(String... input) {
            // The input parameters are ignored; onCreate starts the task with none.
            return AnimeThaiSource.getInstance().getAnimeList();
        }

        @Override
        protected void onPostExecute(List<AnimeModel> animeModels) {
            // If the activity has been collected, activityRef.get() returns null and the call to
            // showData throws; the catch logs that instead of crashing.
            try {
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
                this.activityRef.get().showData(animeModels);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the search field expanded rather than as an icon, routes text events to this activity
     * and hides the soft keyboard whenever the field loses focus.
     */
    private void setupSearchView() {
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            }
        });
    }


    /**
     * Replaces the whole list with the fetched results and clears the adapter's isLoading flag
     * before redrawing.
     */
    private void showData(List<AnimeModel> result) {

        arrAnime.clear();
        arrAnime.addAll(result);
        searchAdapter.isLoading = false;
        searchAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AppUtils.applyTheme(Search.this, AppUtils.getInstance().getThemeId(Search.this));

        // Source setup runs only while AppUtils.animeSource is null: the stored choice is read,
        // lowercased, used to initialize the source and recorded so later screens skip this step.
        if (AppUtils.animeSource == null) {

            SharedPreferences prefs0 = getSharedPreferences("RootInfo",
                    Context.MODE_PRIVATE);

            String appSource0 = prefs0.getString("ANIME-SOURCE", "")
                    .toLowerCase();
            AppUtils.initAnimeSource(
                    getApplicationContext(),
                    appSource0);
            AppUtils.animeSource = appSource0;
        }

        setContentView(R.layout.activity_anime_list);

        ActionBar toolbar = getSupportActionBar();
        toolbar.setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(AppUtils.getString(R.string.searchText));


        animeListView = findViewById(R.id.animeList);

        arrAnime = new ArrayList<>();
        searchAdapter = new SearchAdapter(Search.this, arrAnime, -1);
        animeListView.setAdapter(searchAdapter);

        animeListView.setLayoutManager(new LinearLayoutManager(this));

        animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this, 0));
        animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));

        // Started without parameters because SearchTask ignores them.
        loadDataAsync = loadData();

        loadDataAsync.executeOnExecutor(AppUtils.executor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchItem.getActionView();
        mSearchView.setQueryHint(AppUtils.getString(R.string.searchAnimeName));
        setupSearchView();
        return (true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadDataAsync != null) {
            // Cancelling prevents onPostExecute from running, so a progress dialog still showing is
            // dismissed here.
            loadDataAsync.cancel(true);
            if (loadDataAsync.progressDialog != null && loadDataAsync.progressDialog.isShowing()) {
                loadDataAsync.progressDialog.dismiss();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();


        if (id == android.R.id.home) {
            onBackPressed();
            return (true);
        }
        return (super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView; filtering happens entirely as
        // the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String text) {


        // Query and titles are both lowercased with an English locale, so matching ignores case
        // and does not depend on the device language.
        text = text.toLowerCase(new Locale("en"));
        ArrayList<AnimeModel> newList = new ArrayList<>();
        // An empty query shows every entry of AppUtils.animeList again, for example after the user
        // clears the field.
        if (text.length() == 0) {
            newList.addAll(AppUtils.animeList);
        } else {

            // Iterates over a copy of AppUtils.animeList rather than the shared list itself. For
            // the query "one", a title "One Piece" becomes "one piece" and matches; the contains
            // check keeps an entry from being added twice when the shared list holds it more than
            // once.
            for (AnimeModel defaultData : new ArrayList<AnimeModel>(AppUtils.animeList)) {

                String title = defaultData.title.toLowerCase(new Locale("en"));
                if (title.contains(text) && (!newList.contains(defaultData))) {
                    newList.add(defaultData);
                }
            }
        }

        arrAnime.clear();
        arrAnime.addAll(newList);

        // This runs on every keystroke, and its result replaces whatever the list held, including
        // the data loaded by SearchTask.
        searchAdapter.notifyDataSetChanged();

        return (false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on return to the screen and reapplies the stored orientation; a failure while
        // doing so is only logged.
        searchAdapter.notifyDataSetChanged();
        try {
            int currentOrientation = AppUtils.getInstance().getOrientation(this);
            setRequestedOrientation(currentOrientation);
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
    }

    private SearchTask loadData() {
        // Creates a fresh task on each call, because an AsyncTask can be executed only once, and
        // records it in loadDataAsync.
        return loadDataAsync = new SearchTask(this);
    }
}
