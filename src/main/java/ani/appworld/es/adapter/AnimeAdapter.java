/*
 * Binds a shared list of AnimeModel rows, merging each with the repository copy stored under its
 * title to get the update mark, the heart and a missing cover. It also tracks one highlighted row
 * and a set of ticked titles. Item count and view type both depend on isLoading and the list size,
 * so the trailing row uses the progress layout. The public flags are read only when a row is bound
 * or clicked, so callers must notify the adapter after changing them.
 */
package ani.appworld.es.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;
import java.util.List;

import ani.appworld.AppUtils;
import ani.appworld.R;
import ani.appworld.es.activity.Detail;
import ani.appworld.module.AnimeModel;
import app.support.AnimeRepository;
import app.support.CoverImageLoader;

/**
 * Rows of the es lists: the site's pages (HomeFragment) and the FAVORITES / FOLLOW titles
 * (favoriteMode / followMode). A row shows cover, title, a heart for a favourite and a mark for a
 * new episode; a tap opens Detail with the anime in AppUtils.currentAnime, or in editMode ticks
 * the title into editList. A long press shows the whole title in the tooltip layout, if any.
 * While isLoading a progress row follows the last row.
 */
public class AnimeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    private final List<AnimeModel> animeList;
    private final ToolTipRelativeLayout toolTipLayout;
    /**
     * Position drawn in light grey, updated on a tap; a value outside the list, such as -1,
     * highlights no row.
     */
    private int selected_position;

    public boolean isLoading = true;
    public boolean editMode = false;
    public boolean favoriteMode = false;
    public boolean followMode = false;
    /**
     * Holds titles rather than positions; tick keeps each title at most once.
     */
    public ArrayList<String> editList = new ArrayList<>();

    public AnimeAdapter(Activity activity, ArrayList<AnimeModel> animeList, int selected_position, ToolTipRelativeLayout toolTipLayout) {
        this.activity = activity;
        this.animeList = animeList;
        this.selected_position = selected_position;
        this.toolTipLayout = toolTipLayout;
    }

    public void cleanData() {
        editList.clear();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is an anime row; position animeList.size() exists only while isLoading and is the
        // progress row, type 0.
        return position < animeList.size() ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        // With 10 titles and isLoading true this returns 11, and the eleventh item is the progress
        // row.
        return animeList.size() + (isLoading ? 1 : 0);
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
        if (position >= animeList.size()) return;
        AnimeModel anime = animeList.get(position);
        // The stored model may be null; when present it supplies the update mark, the favourite
        // flag and a fallback cover.
        AnimeModel stored = AnimeRepository.find(anime.title);
        View row = holder.itemView;
        TextView txtAnime = row.findViewById(R.id.txtAnime);
        ImageView imgAnime = row.findViewById(R.id.imgAnime);
        CheckBox chkSelect = row.findViewById(R.id.chkSelect);
        // Titles can contain the HTML entity &amp;, which is shown as &.
        String title = anime.title.replaceAll("&amp;", "&");
        txtAnime.setText(title);
        row.findViewById(R.id.txtUpdate).setVisibility(stored != null && stored.fetched ? View.VISIBLE : View.GONE);
        boolean favorite = anime.isFavorite || (stored != null && stored.isFavorite);
        row.findViewById(R.id.imgFavorite).setVisibility(!favoriteMode && favorite ? View.VISIBLE : View.GONE);

        // Uses the row's cover, then the stored one, else an empty string, which is still passed
        // to the loader.
        String coverUrl = !AppUtils.isBlank(anime.coverUrl) ? anime.coverUrl : stored != null ? stored.coverUrl : "";
        imgAnime.setImageDrawable(null);
        // Loads on the shared thread pool and caches the image under coverPath as the title plus
        // .jpg.
        new CoverImageLoader(imgAnime).executeOnExecutor(AppUtils.threadPool, coverUrl, anime.title + ".jpg", AppUtils.coverPath, "1");

        chkSelect.setVisibility(editMode ? View.VISIBLE : View.GONE);
        chkSelect.setChecked(editList.contains(anime.title));
        chkSelect.setOnClickListener(v -> tick(anime.title, chkSelect.isChecked()));
        row.setBackgroundColor(position == selected_position ? Color.LTGRAY : Color.TRANSPARENT);
        row.setOnClickListener(v -> {
            if (editMode) {
                chkSelect.setChecked(!chkSelect.isChecked());
                tick(anime.title, chkSelect.isChecked());
                return;
            }
            // Reads the position at click time because the bound position can be stale; a full
            // notify repaints both the old and the new highlight.
            selected_position = holder.getAdapterPosition();
            notifyDataSetChanged();
            openDetail(anime, stored);
        });
        row.setOnLongClickListener(v -> {
            if (toolTipLayout == null) return false;
            toolTipLayout.removeAllViews();
            toolTipLayout.showToolTipForView(new ToolTip().withText(title).withColor(Color.DKGRAY)
                    .withTextColor(Color.WHITE).withShadow(), txtAnime);
            return true;
        });
    }

    private void tick(String title, boolean checked) {
        // Removing before adding keeps a single entry whether checked is true or false.
        editList.remove(title);
        if (checked) editList.add(title);
    }

    /** Detail gets the stored model (kept up with the row's link and cover) or the row's own. */
    private void openDetail(AnimeModel anime, AnimeModel stored) {
        AnimeModel model = stored != null ? stored : anime;
        // Blank fields of the stored model are filled from the row and saved, so Detail and later
        // binds see them.
        if (AppUtils.isBlank(model.url)) model.url = anime.url;
        if (AppUtils.isBlank(model.coverUrl)) model.coverUrl = anime.coverUrl;
        AnimeRepository.save(model);
        AppUtils.currentAnime = model;
        activity.startActivity(new Intent(activity, Detail.class));
    }
}
