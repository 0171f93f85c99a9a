/*
 * Builds the home list either from the site's latest-releases page or from the in-memory catalogue
 * in AppUtils.allAnime. onCreateView resets paging, creates the adapter and starts a HomeLoadTask
 * with the base address. The task picks its source from the "ANIME_SORT" setting and the global
 * title, alternative-title, genre and tag filters in AppUtils. showData then appends the result to
 * the adapter's list on the main thread. The latest-releases path parses a JSON array from the
 * page and drops duplicates by URL, while the catalogue path sorts and filters; onDetach cancels
 * the task kept in loadDataAsync.
 */
package ani.appworld.fr.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.AppUtils;
import ani.appworld.R;
import ani.appworld.HtmlSource;
import ani.appworld.MyApplication;
import ani.appworld.ShadowVerticalSpaceItemDecorator;
import ani.appworld.VerticalSpaceItemDecorator;
import ani.appworld.fr.adapter.AnimeAdapter;
import ani.appworld.module.AnimeModel;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.support.AdManager;
import app.support.DownloadManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
    /**
     * List given to the adapter; showData appends to it, and the load task reads it to skip
     * entries already shown.
     */
    private ArrayList<AnimeModel> arrAnime;
    private AnimeAdapter animeAdapter;
    private RecyclerView animeListView;
    private HomeLoadTask loadDataAsync;
    /**
     * Base address handed to the task as its only parameter, strings[0].
     */
    private String strURL = "";
    /**
     * iPageCount and iPage both start at 1 and onCreateView resets them to 1; showData compares
     * them to decide when loading ends.
     */
    private int iPageCount;
    private int iPage;
    /**
     * Activity given to the adapter; falls back to AppUtils's current activity when getActivity
     * returns null.
     */
    private Activity mActivity;

    public HomeFragment() {
        this.iPageCount = 1;
        this.iPage = 1;
    }

    /**
     * Appends rather than replaces, so each result adds to what is already listed.
     */
    private void showData(List<AnimeModel> animeModelList) {
        if (!animeModelList.isEmpty()) {
            this.arrAnime.addAll(animeModelList);
        }

        // Loading ends once the last page is reached or a batch has 8 or fewer entries; with both
        // counters at 1 the page test alone is enough.
        if (this.iPage >= this.iPageCount || animeModelList.size() <= 8) {
            this.animeAdapter.isLoading = false;
        }

        // On the first page the adapter is set on the list again before it is notified.
        if (this.iPage == 1) {
            this.animeListView.setAdapter(this.animeAdapter);
        }

        this.animeAdapter.notifyDataSetChanged();
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The home section is reported only when all four filters are empty, so a filtered listing
        // does not report it; the cast requires a Main host.
        if (AppUtils.genreFilter.isEmpty() && AppUtils.tagFilter.isEmpty() && AppUtils.altTitleFilter.isEmpty() && AppUtils.titleFilter.isEmpty()) {
            ((Main) activity).onSectionAttached(1);
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // Drops tasks still queued in the shared AppUtils thread pool before this view starts its
        // own load.
        AppUtils.threadPool.getQueue().clear();
        this.iPage = 1;
        this.iPageCount = 1;
        this.mActivity = this.getActivity();
        if (this.mActivity == null) {
            this.mActivity = AppUtils.getInstance().getCurrentActivity();
        }

        this.animeListView = rootView.findViewById(R.id.recyclerView);
        this.arrAnime = new ArrayList<>();
        ToolTipRelativeLayout toolTip = rootView.findViewById(R.id.parent_view);
        this.animeAdapter = new AnimeAdapter(this.mActivity, this.arrAnime, -1, toolTip);
        this.animeListView.setAdapter(this.animeAdapter);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this.getContext());
        this.animeListView.setLayoutManager(mLayoutManager);
        this.animeListView.addItemDecoration(new ShadowVerticalSpaceItemDecorator(this.getContext(), 0));
        this.animeListView.addItemDecoration(new VerticalSpaceItemDecorator(2));
        this.strURL = "https://www.neko-sama.fr";
        // The load starts with each new view, not in onResume, which only calls the base class.
        this.loadData().executeOnExecutor(AppUtils.taskExecutor, this.strURL);
        return rootView;
    }

    public void onDestroy() {
        AdManager.release(this.animeListView.getAdapter());
        super.onDestroy();
    }

    public void onDestroyView() {
        AdManager.release(this.animeListView.getAdapter());
        super.onDestroyView();
    }

    public void onDetach() {
        super.onDetach();
        if (this.loadDataAsync != null) {
            this.loadDataAsync.cancel(true);
        }

    }

    private HomeLoadTask loadData() {
        this.loadDataAsync = new HomeLoadTask(this);
        return this.loadDataAsync;
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Holds the fragment weakly; doInBackground builds the list on a worker thread and
     * onPostExecute passes it to showData on the main thread.
     */
    private static class HomeLoadTask extends AsyncTask<String, Void, List<AnimeModel>> {
        private WeakReference<HomeFragment> fragmentRef;

        private HomeLoadTask(HomeFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        private static int compareByTitle(AnimeModel first, AnimeModel second) {
            // String.compareTo orders by character code, so every uppercase ASCII letter sorts
            // before any lowercase one.
            return first.title.compareTo(second.title);
        }

        /**
         * Sorts by episode count from high to low; a count that does not parse is read as 0.
         */
        private static int compareByEpisode(AnimeModel first, AnimeModel second) {
            // For counts "12" and "24", v2.compareTo(v1) puts 24 first; a count such as "?"
            // becomes 0 and sorts after both.
            Integer v1 = 0;
            Integer v2 = 0;
            try {
                v1 = Integer.valueOf(first.episodeCount);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                v2 = Integer.valueOf(second.episodeCount);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return v2.compareTo(v1);
        }

        // Scores like "8.2/10" are compared by the part before the slash
        private static int compareByScore(AnimeModel first, AnimeModel second) {
            // For "8.2/10" against "7", v1 is 8.2 and v2 is 7, so v2.compareTo(v1) is negative and
            // 8.2 sorts first.
            Float v1 = 0.0F;
            Float v2 = 0.0F;

            try {
                // Each score is checked for a slash on its own; a score that does not parse is
                // read as 0.
                if (first.score.contains("/")) {
                    v1 = Float.parseFloat(first.score.split("/")[0]);
                } else {
                    v1 = Float.parseFloat(first.score);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                if (second.score.contains("/")) {
                    v2 = Float.parseFloat(second.score.split("/")[0]);
                } else {
                    v2 = Float.parseFloat(second.score);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return v2.compareTo(v1);
        }

        protected void onPreExecute() {
        }

        protected List<AnimeModel> doInBackground(String... strings) {
            List<AnimeModel> animeModelList = new ArrayList<AnimeModel>();
            // Loads the stored info before reading the favorites and follow lists used to mark
            // each entry.
            AppUtils.getInstance().loadInfo(MyApplication.getContext(), "AnimeFrenchInfo");
            List<String> favoritesList = AppUtils.getInstance().defaultListStore().getStringList("FAVORITES");
            List<String> followList = AppUtils.getInstance().defaultListStore().getStringList("FOLLOW");
            SharedPreferences settings = MyApplication.getContext().getSharedPreferences("AnimeFrenchInfo", Context.MODE_PRIVATE);
            // 0, the default, selects the latest-releases page; in the catalogue path 1 sorts by
            // score, 3 by episode count and any other value by title. A set filter turns 0 into 1,
            // so filtered results come sorted by score.
            int sortOrder = settings.getInt("ANIME_SORT", 0);
            // The latest releases page is only used when no filter is set
            if (sortOrder == 0) {
                if (!AppUtils.isNullOrEmpty(AppUtils.titleFilter) || !AppUtils.isNullOrEmpty(AppUtils.altTitleFilter) || !AppUtils.isNullOrEmpty(AppUtils.genreFilter) || !AppUtils.isNullOrEmpty(AppUtils.tagFilter)) {
                    sortOrder = 1;
                }
            }

            try {
                if (sortOrder == 0) {
                    String url = strings[0];
                    HtmlSource htmlSource = new HtmlSource(url);
                    String content = htmlSource.fetchSourceFallback();
                    // The release entries are taken from the text between "[{" and "}]" in the
                    // page and parsed as a JSON array.
                    String animeSource = AppUtils.substringBetween(content, "[{", "}]", true);
                    JSONArray jArr = new JSONArray(animeSource);

                    for (int i = 0; i < jArr.length(); ++i) {
                        JSONObject json = jArr.getJSONObject(i);
                        String title = json.getString("title");
                        String itemURL = json.getString("anime_url");
                        // Relative anime_url and url_image values are resolved against the base
                        // address.
                        itemURL = AppUtils.resolveUrl("https://www.neko-sama.fr", itemURL);
                        String imageURL = json.getString("url_image");
                        imageURL = AppUtils.resolveUrl("https://www.neko-sama.fr", imageURL);
                        // The episode field is stored in firstEpisodeTitle.
                        String lastEpisode = json.getString("episode");
                        AnimeModel animeModel = new AnimeModel();
                        animeModel.title = title;
                        // Titles in the excluded list are dropped before any other field is
                        // filled.
                        if (!AppUtils.isExcluded(AppUtils.excludedTitles, title)) {
                            animeModel.url = itemURL;
                            animeModel.coverUrl = imageURL;
                            animeModel.firstEpisodeTitle = lastEpisode;
                            animeModel.isFavorite = favoritesList.contains(title);
                            animeModel.isFollowed = followList.contains(title);
                            // Skip entries already shown or already collected
                            boolean isExist = false;
                            // Duplicates are matched by exact url via contentEquals, and the
                            // fragment's shown list is read here from the worker thread.
                            Iterator<AnimeModel> shownIterator = (this.fragmentRef.get().arrAnime).iterator();

                            AnimeModel arrayVal;
                            while (shownIterator.hasNext()) {
                                arrayVal = shownIterator.next();
                                if (arrayVal.url.contentEquals(animeModel.url)) {
                                    isExist = true;
                                    break;
                                }
                            }

                            if (!isExist) {
                                Iterator<AnimeModel> newIterator = (animeModelList).iterator();

                                while (newIterator.hasNext()) {
                                    arrayVal = newIterator.next();
                                    if (arrayVal.url.contentEquals(animeModel.url)) {
                                        isExist = true;
                                        break;
                                    }
                                }

                                if (!isExist) {
                                    animeModelList.add(animeModel);
                                }
                            }
                        }
                    }
                } else {
                    // Refreshes through DownloadManager before AppUtils.allAnime is read.
                    DownloadManager.getInstance().refresh();
                    // This is the same list object, not a copy, so the sorts below reorder
                    // AppUtils.allAnime itself for every other reader.
                    List<AnimeModel> homeAnimeModelList = AppUtils.allAnime;
                    if (sortOrder == 3) {
                        Collections.sort(homeAnimeModelList, (first, second) -> HomeLoadTask.compareByEpisode(first, second));
                    } else if (sortOrder == 1) {
                        Collections.sort(homeAnimeModelList, (first, second) -> HomeLoadTask.compareByScore(first, second));
                    } else {
                        Collections.sort(homeAnimeModelList, (first, second) -> HomeLoadTask.compareByTitle(first, second));
                    }

                    if (AppUtils.isNullOrEmpty(AppUtils.titleFilter) && AppUtils.isNullOrEmpty(AppUtils.altTitleFilter) && AppUtils.isNullOrEmpty(AppUtils.genreFilter) && AppUtils.isNullOrEmpty(AppUtils.tagFilter)) {
                        // With no filter set, every catalogue entry is returned in the sorted
                        // order.
                        animeModelList.addAll(homeAnimeModelList);
                    } else {
                        // Filters combine with OR, and the continue after each match stops further
                        // checks. An entry that misses the title filter but matches the genre
                        // filter is added once.
                        for (AnimeModel animeModel : homeAnimeModelList) {
                            animeModel.isFavorite = favoritesList.contains(animeModel.title);
                            animeModel.isFollowed = followList.contains(animeModel.title);
                            if (!AppUtils.isNullOrEmpty(AppUtils.titleFilter)) {
                                if (AppUtils.containsText(animeModel.title, AppUtils.titleFilter)) {
                                    animeModelList.add(animeModel);
                                    continue;
                                }
                            }

                            if (!AppUtils.isNullOrEmpty(AppUtils.altTitleFilter)) {
                                if (AppUtils.containsText(animeModel.altTitle, AppUtils.altTitleFilter)) {
                                    animeModelList.add(animeModel);
                                    continue;
                                }
                            }

                            if (!AppUtils.isNullOrEmpty(AppUtils.genreFilter)) {
                                if (AppUtils.containsText(animeModel.genres, AppUtils.genreFilter)) {
                                    animeModelList.add(animeModel);
                                    continue;
                                }
                            }

                            if (!AppUtils.isNullOrEmpty(AppUtils.tagFilter)) {
                                if (AppUtils.containsText(animeModel.genres, AppUtils.tagFilter)) {
                                    animeModelList.add(animeModel);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // On any failure the entries collected so far are returned.
                e.printStackTrace();
            }

            return animeModelList;
        }

        protected void onPostExecute(List<AnimeModel> animeModelList) {
            try {
                (this.fragmentRef.get()).showData(animeModelList);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
    }
}
