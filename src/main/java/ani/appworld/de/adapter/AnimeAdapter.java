package ani.appworld.de.adapter;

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
import ani.appworld.de.activity.Detail;
import ani.appworld.module.AnimeModel;
import app.support.AnimeRepository;
import app.support.CoverImageLoader;

/**
 * Rows of the German lists: the site's pages (HomeFragment) and the stored FAVORITES / FOLLOW titles
 * (favoriteMode / followMode: rows hold the title, the rest comes from the stored anime). A row
 * shows cover, title, a mark for a new episode and a heart for a favourite; a tap opens Detail with
 * the anime in AppUtils.currentAnime, or in editMode ticks the title into editList. A long press on
 * a site row shows its labels in the list's tooltip. While isLoading a progress row follows.
 */
public class AnimeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Activity activity;
    private final List<AnimeModel> animeList;
    private final ToolTipRelativeLayout toolTipLayout;
    private int selectedPosition;

    public boolean isLoading = true;
    public boolean editMode = false;
    public boolean favoriteMode = false;
    public boolean followMode = false;
    public ArrayList<String> editList = new ArrayList<>();

    public AnimeAdapter(Activity activity, ArrayList<AnimeModel> animeList, int selectedPosition, ToolTipRelativeLayout toolTipLayout) {
        this.activity = activity;
        this.animeList = animeList;
        this.selectedPosition = selectedPosition;
        this.toolTipLayout = toolTipLayout;
    }

    /** Drops the ticked titles. */
    public void cleanData() {
        editList.clear();
    }

    @Override
    public int getItemViewType(int position) {
        return position < animeList.size() ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return animeList.size() + (isLoading ? 1 : 0);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new RecyclerView.ViewHolder(inflater.inflate(viewType == 1 ? R.layout.item_anime : R.layout.loading_row, parent, false)) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (position >= animeList.size()) return;
        AnimeModel anime = animeList.get(position);
        AnimeModel stored = AnimeRepository.find(anime.title);
        View row = holder.itemView;
        TextView txtAnime = row.findViewById(R.id.txtAnime);
        ImageView imgAnime = row.findViewById(R.id.imgAnime);
        CheckBox chkSelect = row.findViewById(R.id.chkSelect);

        txtAnime.setText(anime.title.replaceAll("&amp;", "&"));
        row.findViewById(R.id.txtUpdate).setVisibility(stored != null && stored.fetched ? View.VISIBLE : View.GONE);
        boolean favorite = anime.isFavorite || (stored != null && stored.isFavorite);
        row.findViewById(R.id.imgFavorite).setVisibility(!favoriteMode && favorite ? View.VISIBLE : View.GONE);
        imgAnime.setImageDrawable(null);
        imgAnime.setTag(anime.title);
        String cover = !AppUtils.isBlank(anime.coverUrl) || stored == null ? anime.coverUrl : stored.coverUrl;
        new CoverImageLoader(imgAnime).executeOnExecutor(AppUtils.threadPool, cover, anime.title + ".jpg", AppUtils.coverPath, "1");

        chkSelect.setVisibility(editMode ? View.VISIBLE : View.GONE);
        chkSelect.setChecked(editList.contains(anime.title));
        chkSelect.setOnClickListener(view -> tick(anime.title, chkSelect.isChecked()));
        row.setBackgroundColor(position == selectedPosition ? Color.LTGRAY : Color.TRANSPARENT);
        row.setOnClickListener(view -> {
            if (editMode) {
                chkSelect.setChecked(!chkSelect.isChecked());
                tick(anime.title, chkSelect.isChecked());
                return;
            }
            int previous = selectedPosition;
            selectedPosition = holder.getAdapterPosition();
            if (previous >= 0) notifyItemChanged(previous);
            view.setBackgroundColor(Color.LTGRAY);
            openDetail(anime, stored);
        });
        row.setOnLongClickListener(view -> showLabels(txtAnime, anime));
    }

    private void tick(String title, boolean checked) {
        editList.remove(title);
        if (checked) editList.add(title);
    }

    /** Hands the anime to Detail (the stored one, else this row's, stored now) and opens it. */
    private void openDetail(AnimeModel anime, AnimeModel stored) {
        AnimeModel model = stored;
        if (model == null || (AppUtils.isBlank(model.url) && !AppUtils.isBlank(anime.url))) {
            model = anime;
            AnimeRepository.save(model);
        }
        AppUtils.currentAnime = model;
        activity.startActivity(new Intent(activity, Detail.class));
    }

    /** The row's title and the site's labels (status, audio, quality, subtitles, genres) in the tooltip. */
    private boolean showLabels(View anchor, AnimeModel anime) {
        if (toolTipLayout == null) return false;
        toolTipLayout.removeAllViews();
        String labels = anime.status + " · " + anime.sub + " · " + anime.dub + " · " + anime.hd + "\n" + anime.genres;
        toolTipLayout.showToolTipForView(new ToolTip().withText(anime.title + "\n" + labels)
                .withColor(Color.DKGRAY).withTextColor(Color.WHITE).withShadow(), anchor);
        return true;
    }
}
