package ani.appworld.it.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;

import ani.appworld.AppUtils;
import ani.appworld.R;
import ani.appworld.it.activity.Detail;
import ani.appworld.it.activity.Episode;
import ani.appworld.module.AnimeModel;
import ani.appworld.module.AnimeModel.EpisodeModel;
import app.support.AnimeRepository;

/**
 * Episode rows of the it Detail (and of Episode's episode dialog), newest first. A row shows the
 * episode name (a check mark when picked for Detail's "delete selected"), its date, the downloaded
 * size, and is dimmed once watched; swiping shows "delete the downloaded file" and "watched". In
 * Detail a tap adds the title to RECENT and opens Episode (extras iPosEpisode, AnimeName) with the
 * anime in AppUtils.currentAnime; a long press picks the episode. While isLoading the first row is
 * a progress row.
 */
public class DetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final AnimeModel anime;
    private int selected_position;
    public boolean isLoading = true;

    public DetailAdapter(Context context, AnimeModel anime, int selected_position) {
        this.context = context;
        this.anime = anime;
        this.selected_position = selected_position;
    }

    public void setSelectedPos(int pos) {
        selected_position = pos;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return isLoading && position == 0 ? 0 : 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == 1 ? R.layout.anime_list_item_grid : R.layout.progressbar_loading;
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int row) {
        final int position = isLoading ? row - 1 : row;
        if (position < 0 || position >= anime.episodes.size()) return;
        EpisodeModel episode = anime.episodes.get(position);
        View view = holder.itemView;
        SwipeLayout swipeLayout = view.findViewById(R.id.swipeLayout);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, view.findViewById(R.id.bottomWrapper));
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, view.findViewById(R.id.bottomWrapper2));

        String name = episode.title.replace(anime.title, "").trim();
        if (name.length() <= 5) name = context.getString(2131952437) + " " + name;
        TextView txtName = view.findViewById(R.id.txtEpisodeName);
        TextView txtDetail = view.findViewById(R.id.txtEpisodeDetail);
        TextView txtDownload = view.findViewById(R.id.txtDownload);
        txtName.setText(episode.selected ? "\u2714 " + name : name);
        txtDetail.setText(episode.date);
        txtDetail.setVisibility(AppUtils.isBlank(episode.date) ? View.GONE : View.VISIBLE);
        File file = AppUtils.findFile(anime.title + "/" + episode.title + ".mp4", AppUtils.storePath);
        txtDownload.setText(episode.downloadState == 2 && file != null ? FileUtils.byteCountToDisplaySize(file.length())
                : episode.downloadState == 1 ? "..." : "");
        view.findViewById(R.id.contentLayout).setAlpha(episode.watched ? 0.5f : 1f);
        view.findViewById(R.id.contentLayout).setBackgroundColor(position == selected_position ? Color.LTGRAY : Color.TRANSPARENT);

        ImageButton btnWatched = view.findViewById(R.id.imgMarkSeenDetail);
        btnWatched.setImageResource(episode.watched ? R.drawable.ic_outline_check_circle_24 : R.drawable.ic_outline_remove_circle_outline_24);
        btnWatched.setOnClickListener(v -> {
            AppUtils.getInstance().refreshAnime(anime);
            anime.episodes.get(position).watched = !anime.episodes.get(position).watched;
            AnimeRepository.save(anime);
            notifyItemChanged(row);
        });
        view.findViewById(R.id.imgDelete).setOnClickListener(v -> deleteDownload(position));

        if (!(context instanceof Detail)) return;
        view.findViewById(R.id.contentLayout).setOnClickListener(v -> {
            setSelectedPos(position);
            ArrayList<String> recent = AppUtils.getInstance().getListStore(context).getList("RECENT");
            recent.remove(anime.title);
            recent.add(0, anime.title);
            AppUtils.getInstance().getListStore(context).putList("RECENT", recent);
            AnimeRepository.save(anime);
            AppUtils.currentAnime = anime;
            Intent intent = new Intent(context, Episode.class);
            intent.putExtra("iPosEpisode", position);
            intent.putExtra("AnimeName", anime.title);
            context.startActivity(intent);
        });
        view.findViewById(R.id.contentLayout).setOnLongClickListener(v -> {
            episode.selected = !episode.selected;
            notifyItemChanged(row);
            return true;
        });
    }

    /** Deletes the episode's downloaded file and resets its download state. */
    private void deleteDownload(int position) {
        AppUtils.getInstance().refreshAnime(anime);
        EpisodeModel episode = anime.episodes.get(position);
        String path = (AppUtils.storePath + "/" + anime.title + "/" + episode.title).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
        FileUtils.deleteQuietly(new File(path + ".mp4"));
        FileUtils.deleteQuietly(new File(path + ".mp4.download"));
        episode.downloadState = 0;
        episode.downloadedBytes = 0;
        episode.chunks.clear();
        anime.storageSize = AppUtils.getInstance().getStorageSize(AppUtils.storePath + "/" + anime.title);
        AnimeRepository.save(anime);
        if (context instanceof Detail) ((Detail) context).refreshData();
        else notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return anime.episodes.size() + (isLoading ? 1 : 0);
    }
}
