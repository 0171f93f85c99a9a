/*
 * Binds a list of AnimeModel rows, taking the update mark and any missing cover from the
 * repository copy stored under the row's title. isLoading adds one trailing progress row, and
 * editMode changes what a tap does. The public flags are read only when a row is bound or clicked,
 * so callers must notify the adapter after changing them.
 */
package ani.appworld.fr.adapter;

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

import ani.appworld.AppUtils;
import ani.appworld.R;
import ani.appworld.fr.activity.Detail;
import ani.appworld.module.AnimeModel;
import app.support.AnimeRepository;
import app.support.CoverImageLoader;

/**
 * Rows of fr's anime lists (HomeFragment, and the FAVORITES / FOLLOW titles): cover, title, a
 * mark when a new episode was found. A tap opens Detail with the anime in AppUtils.currentAnime;
 * in editMode it ticks the title into editList. While isLoading a progress row comes last.
 */
public class AnimeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Activity activity;
    private final ArrayList<AnimeModel> animeList;

    public boolean isLoading = true;
    public boolean editMode = false;
    public boolean favoriteMode = false;
    public boolean followMode = false;
    /** Titles ticked in editMode. */
    public ArrayList<String> editList = new ArrayList<>();

    public AnimeAdapter(Activity activity, ArrayList<AnimeModel> animeList, int selected, ToolTipRelativeLayout toolTip) {
        this.activity = activity;
        this.animeList = animeList;
    }

    public void cleanData() {
        editList.clear();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is an anime row; position animeList.size() is the progress row, type 0.
        return position < animeList.size() ? 1 : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(viewType == 1 ? R.layout.item_anime : R.layout.progressbar_loading, parent, false);
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The progress row has nothing to bind.
        if (position >= animeList.size()) return;
        AnimeModel anime = animeList.get(position);
        // Favourite and follow rows hold the title only: the rest comes from the stored model.
        AnimeModel stored = AnimeRepository.find(anime.title);
        View row = holder.itemView;
        ((TextView) row.findViewById(R.id.txtAnime)).setText(anime.title.replaceAll("&amp;", "&"));
        row.findViewById(R.id.txtUpdate).setVisibility(stored != null && stored.fetched ? View.VISIBLE : View.GONE);
        // Only the row's own isFavorite counts here, and the heart is hidden on the favourites
        // list.
        row.findViewById(R.id.imgFavorite).setVisibility(!favoriteMode && anime.isFavorite ? View.VISIBLE : View.GONE);
        ImageView cover = row.findViewById(R.id.imgAnime);
        cover.setImageDrawable(null);
        cover.setTag(anime.title);
        // The stored cover is used only when the row's cover is blank and a stored model exists;
        // otherwise the row's cover, possibly blank, is passed on.
        String coverUrl = AppUtils.isBlank(anime.coverUrl) && stored != null ? stored.coverUrl : anime.coverUrl;
        // Loads on the shared pool and caches the image under coverPath as the title plus .jpg.
        new CoverImageLoader(cover).executeOnExecutor(AppUtils.threadPool, coverUrl, anime.title + ".jpg", AppUtils.coverPath, "1");
        CheckBox tick = row.findViewById(R.id.chkSelect);
        tick.setVisibility(editMode ? View.VISIBLE : View.GONE);
        tick.setChecked(editList.contains(anime.title));
        // Removing before adding keeps each title at most once in editList.
        tick.setOnClickListener(view -> {
            editList.remove(anime.title);
            if (tick.isChecked()) editList.add(anime.title);
        });
        row.setOnClickListener(view -> {
            if (editMode) {
                // performClick toggles the box and runs its listener, so the checkbox and editList
                // stay in step.
                tick.performClick();
                return;
            }
            // Blank url and cover fields of the stored model are filled from the row, changing
            // that model in place before Detail opens.
            AnimeModel model = stored != null ? stored : anime;
            if (AppUtils.isBlank(model.url)) model.url = anime.url;
            if (AppUtils.isBlank(model.coverUrl)) model.coverUrl = anime.coverUrl;
            AppUtils.currentAnime = model;
            activity.startActivity(new Intent(activity, Detail.class));
        });
    }

    @Override
    public int getItemCount() {
        // Ten titles with isLoading true give 11 items.
        return animeList.size() + (isLoading ? 1 : 0);
    }
}
