package ani.appworld;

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

import ani.appworld.module.AnimeModel;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;
import java.util.List;

import app.support.AnimeRepository;
import app.support.CoverImageLoader;

/**
 * What every language's AnimeAdapter shows (each passes its own Detail screen).
 * Rows of the anime lists: the site's pages (HomeFragment) and the stored FAVORITES / FOLLOW
 * titles (favoriteMode / followMode, rows built from the title alone). A row shows the cover, the
 * title, a heart for a favourite and a mark when a new episode was found; a tap opens Detail with
 * the anime in AppUtils.currentAnime. In editMode a tap ticks the title into editList, which the
 * fragments delete. While isLoading a progress row follows the last row.
 */
public class AnimeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private static final int VIEW_TYPE_PROGRESS = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    private final Activity activity;
    private final Class<? extends Activity> detailClass;
    private final List<AnimeModel> animeList;
    private final ToolTipRelativeLayout toolTipLayout;
    private int selected_position;

    public boolean isLoading = true;
    public boolean editMode = false;
    public boolean favoriteMode = false;
    public boolean followMode = false;
    /** Titles ticked in editMode. */
    public ArrayList<String> editList = new ArrayList<>();

    public AnimeListAdapter(Activity activity, ArrayList<AnimeModel> animeList, int selected_position, ToolTipRelativeLayout toolTipLayout,
                            Class<? extends Activity> detailClass)
    {
        this.activity = activity;
        this.detailClass = detailClass;
        this.animeList = animeList;
        this.selected_position = selected_position;
        this.toolTipLayout = toolTipLayout;
    }

    /** Drops the ticked titles. */
    public void cleanData()
    {
        editList.clear();
    }

    static class AnimeHolder extends RecyclerView.ViewHolder
    {
        final ImageView imgAnime;
        final TextView txtAnime;
        final TextView txtUpdate;
        final ImageView imgFavorite;
        final CheckBox chkSelect;

        AnimeHolder(View itemView)
        {
            super(itemView);
            imgAnime = itemView.findViewById(R.id.imgAnime);
            txtAnime = itemView.findViewById(R.id.txtAnime);
            txtUpdate = itemView.findViewById(R.id.txtUpdate);
            imgFavorite = itemView.findViewById(R.id.imgFavorite);
            chkSelect = itemView.findViewById(R.id.chkSelect);
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        return position < animeList.size() ? VIEW_TYPE_ITEM : VIEW_TYPE_PROGRESS;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_ITEM)
        {
            return new AnimeHolder(inflater.inflate(R.layout.item_anime, parent, false));
        }
        return new RecyclerView.ViewHolder(inflater.inflate(R.layout.progressbar_loading, parent, false)) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position)
    {
        if (!(viewHolder instanceof AnimeHolder) || position >= animeList.size())
        {
            return;
        }
        AnimeHolder holder = (AnimeHolder) viewHolder;
        AnimeModel anime = animeList.get(position);
        // Favourite and follow rows hold the title only: cover and new-episode flag come from the stored model.
        AnimeModel stored = AnimeRepository.find(anime.title);
        String title = anime.title.replaceAll("&amp;", "&");
        String coverUrl = !AppUtils.isBlank(anime.coverUrl) ? anime.coverUrl : stored != null ? stored.coverUrl : "";

        holder.txtAnime.setText(title);
        holder.txtUpdate.setVisibility(stored != null && stored.fetched ? View.VISIBLE : View.GONE);
        boolean favorite = anime.isFavorite || (stored != null && stored.isFavorite);
        holder.imgFavorite.setVisibility(!favoriteMode && favorite ? View.VISIBLE : View.GONE);

        holder.imgAnime.setImageDrawable(null);
        holder.imgAnime.setTag(anime.title);
        new CoverImageLoader(holder.imgAnime).executeOnExecutor(AppUtils.threadPool,
                coverUrl, anime.title + ".jpg", AppUtils.coverPath, "1");

        holder.chkSelect.setVisibility(editMode ? View.VISIBLE : View.GONE);
        holder.chkSelect.setChecked(editList.contains(anime.title));
        holder.chkSelect.setOnClickListener(view -> toggleEdit(holder, anime.title));

        holder.itemView.setBackgroundColor(position == selected_position ? Color.LTGRAY : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(view -> {
            if (editMode)
            {
                holder.chkSelect.setChecked(!holder.chkSelect.isChecked());
                toggleEdit(holder, anime.title);
                return;
            }
            int previous = selected_position;
            selected_position = holder.getAdapterPosition();
            if (previous != selected_position && previous >= 0)
            {
                notifyItemChanged(previous);
            }
            view.setBackgroundColor(Color.LTGRAY);
            openDetail(anime);
        });
        holder.itemView.setOnLongClickListener(view -> showTitle(holder.txtAnime, title));

        if (AppUtils.isTvDevice())
        {
            holder.itemView.setOnFocusChangeListener((view, focused) ->
                    view.setBackgroundColor(focused ? Color.LTGRAY : Color.TRANSPARENT));
        }
    }

    /** Follows the row's tick box into editList. */
    private void toggleEdit(AnimeHolder holder, String title)
    {
        editList.remove(title);
        if (holder.chkSelect.isChecked())
        {
            editList.add(title);
        }
    }

    /** Hands the anime to Detail (the stored model, kept up with the row's link and cover) and opens it. */
    private void openDetail(AnimeModel anime)
    {
        AnimeModel model = AnimeRepository.find(anime.title);
        if (model == null)
        {
            model = anime;
            AnimeRepository.save(model);
        }
        else if ((AppUtils.isBlank(model.url) && !AppUtils.isBlank(anime.url))
                || (AppUtils.isBlank(model.coverUrl) && !AppUtils.isBlank(anime.coverUrl)))
        {
            if (AppUtils.isBlank(model.url)) model.url = anime.url;
            if (AppUtils.isBlank(model.coverUrl)) model.coverUrl = anime.coverUrl;
            AnimeRepository.save(model);
        }
        AppUtils.currentAnime = model;
        activity.startActivity(new Intent(activity, detailClass));
    }

    /** Long press on a site row: the full title in a tooltip (the row may cut it). */
    private boolean showTitle(View anchor, String title)
    {
        if (toolTipLayout == null)
        {
            return false;
        }
        toolTipLayout.removeAllViews();
        ToolTip toolTip = new ToolTip()
                .withText(title)
                .withColor(Color.DKGRAY)
                .withTextColor(Color.WHITE)
                .withShadow()
                .withAnimationType(ToolTip.AnimationType.FROM_TOP);
        toolTipLayout.showToolTipForView(toolTip, anchor);
        return true;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getItemCount()
    {
        return animeList.size() + (isLoading ? 1 : 0);
    }
}
