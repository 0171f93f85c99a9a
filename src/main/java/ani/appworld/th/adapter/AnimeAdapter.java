/*
 * Binds a list of AnimeModel rows and merges each one with the copy AnimeRepository stores under
 * the same title. That stored copy supplies the update mark, a favourite flag and a fallback cover
 * URL. The item count is the list size plus one progress row while isLoading; view type 1 is an
 * anime row and 0 is the progress row. editMode, favoriteMode and isLoading are public fields read
 * on each bind, so a change shows after the adapter is notified.
 */
package ani.appworld.th.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;
import java.util.List;

import ani.appworld.AppUtils;
import ani.appworld.R;
import ani.appworld.module.AnimeModel;
import ani.appworld.th.activity.Detail;
import app.support.AnimeRepository;
import app.support.CoverImageLoader;

/**
 * Rows of the th lists (site pages, favourites, follows): cover, title, favourite mark, new-episode
 * mark; a tap opens Detail with the anime in AppUtils.currentAnime, or in editMode ticks the title
 * into editList. While isLoading a progress row follows the last row.
 */
public class AnimeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    private final List<AnimeModel> animeList;
    public boolean isLoading = true;
    public boolean editMode = false;
    public boolean favoriteMode = false;
    public boolean followMode = false;
    public ArrayList<String> editList = new ArrayList<>();

    /**
     * The list is held rather than copied, so rows added to it appear after a notify.
     */
    public AnimeAdapter(Activity activity, ArrayList<AnimeModel> animeList, int selectedPosition, ToolTipRelativeLayout toolTipLayout) {
        this.activity = activity;
        this.animeList = animeList;
    }

    public void cleanData() {
        editList.clear();
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the end of the list is the progress row.
        return position < animeList.size() ? 1 : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == 1 ? R.layout.item_anime : R.layout.progressbar_loading;
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Progress rows need no binding. The bounds check also guards against a list that shrank
        // since layout.
        if (holder.getItemViewType() != 1 || position >= animeList.size()) return;
        AnimeModel anime = animeList.get(position);
        AnimeModel stored = AnimeRepository.find(anime.title);
        View row = holder.itemView;
        ((TextView) row.findViewById(R.id.txtAnime)).setText(anime.title.replaceAll("&amp;", "&"));
        // txtUpdate shows only when a stored copy exists and its fetched flag is set.
        row.findViewById(R.id.txtUpdate).setVisibility(stored != null && stored.fetched ? View.VISIBLE : View.GONE);
        // In favoriteMode the favourite mark is hidden on every row. Otherwise, a favourite flag
        // on either copy shows it.
        row.findViewById(R.id.imgFavorite).setVisibility(!favoriteMode && (anime.isFavorite || stored != null && stored.isFavorite) ? View.VISIBLE : View.GONE);
        ImageView cover = row.findViewById(R.id.imgAnime);
        // Clears the image left over from a recycled row before the new cover loads, and tags the
        // view with this row's title.
        cover.setImageDrawable(null);
        cover.setTag(anime.title);
        // The row's own cover URL wins unless it is blank and a stored copy exists. For example, a
        // blank row URL with a stored cover URL loads the stored one.
        String coverUrl = !AppUtils.isBlank(anime.coverUrl) || stored == null ? anime.coverUrl : stored.coverUrl;
        new CoverImageLoader(cover).executeOnExecutor(AppUtils.threadPool, coverUrl, anime.title + ".jpg", AppUtils.coverPath, "1");
        CheckBox tick = row.findViewById(R.id.chkSelect);
        tick.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // The tick is rebuilt from editList on every bind, because recycled views keep their old
        // check state.
        tick.setChecked(editList.contains(anime.title));
        tick.setOnClickListener(v -> toggle(tick, anime.title));
        row.setOnClickListener(v -> {
            if (editMode) {
                // In edit mode a tap on the row acts like a tap on the tick.
                tick.setChecked(!tick.isChecked());
                toggle(tick, anime.title);
                return;
            }
            // The stored copy is preferred, and its blank url or cover is filled in from the row.
            // It is saved before Detail reads it from AppUtils.currentAnime.
            AnimeModel model = stored != null ? stored : anime;
            if (AppUtils.isBlank(model.url)) model.url = anime.url;
            if (AppUtils.isBlank(model.coverUrl)) model.coverUrl = anime.coverUrl;
            AnimeRepository.save(model);
            AppUtils.currentAnime = model;
            activity.startActivity(new Intent(activity, Detail.class));
        });
    }

    private void toggle(CheckBox tick, String title) {
        // Removing first and then adding only if ticked keeps each title in editList at most once.
        editList.remove(title);
        if (tick.isChecked()) editList.add(title);
    }

    @Override
    public int getItemCount() {
        return animeList.size() + (isLoading ? 1 : 0);
    }
}
