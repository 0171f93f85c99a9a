/*
 * Shows search results as a list, with one extra loading row at the end while the public isLoading
 * flag is true. View type 1 marks a result row and 0 the loading row. Clicking a result moves the
 * selection and refreshes the old selected row. It stores the anime in AnimeRepository if its
 * title is not stored yet, puts it in AppUtils.currentAnime and opens Detail. Binding paints the
 * selected row light grey, and on TV devices focus changes repaint it the same way.
 */
package ani.appworld.de.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.AppUtils;
import ani.appworld.R;
import ani.appworld.de.activity.Detail;
import ani.appworld.module.AnimeModel;
import ani.appworld.module.SearchHolder;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import app.support.AnimeRepository;

public class SearchAdapter extends RecyclerView.Adapter<SearchHolder> {

    private Context context;
    private List<AnimeModel> animeList;
    private int selected_position;
    /**
     * Set by the caller; with 20 results and the flag on, getItemCount returns 21, and the adapter
     * must be notified after the flag changes.
     */
    public boolean isLoading = true;

    /**
     * The list is kept by reference, so changes the caller makes to it show up after a notify.
     */
    public SearchAdapter(Context context, ArrayList<AnimeModel> animeList, int pos) {
        this.context = context;
        this.animeList = animeList;
        this.selected_position = pos;
    }

    @Override
    public int getItemCount() {
        return animeList.size() + (isLoading ? 1 : 0);
    }

    @NonNull
    @Override
    public SearchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Loading rows get a null context, since they never show anime data.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.anime_item, parent, false);
            return new SearchHolder(context, view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_row, parent, false);
            return new SearchHolder(null, view);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Every position at or beyond the list size is the loading row, which in practice is only
        // the one index equal to the size.
        if (position >= animeList.size()) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull SearchHolder holder, final int position) {
        // The loading row has nothing to bind.
        if (position >= animeList.size())
            return;
        final AnimeModel animeModel = animeList.get(position);
        if (animeModel == null)
            return;

        // Only the "&amp;" entity is turned back into "&"; no other HTML entity is decoded.
        String title = animeModel.title.replaceAll("&amp;", "&");
        holder.txtAnime.setText(title);

        holder.itemView.setOnClickListener(v -> {

            // The old selection is kept so its row can be refreshed after selected_position moves.
            int temp = selected_position;
            // The current adapter position is read at click time, since the bound position can
            // go stale if the list changes before the click.
            int pos = holder.getAdapterPosition();
            // The holder may no longer map to a result if the list shrank or the row was removed.
            if (pos == RecyclerView.NO_POSITION || pos >= animeList.size()) return;
            selected_position = pos;

            // The old row is rebound to drop its highlight; the clicked row is coloured directly
            // on v instead of through a notify.
            if (temp != pos) {
                notifyItemChanged(temp);
            }

            AnimeModel aniItem = animeList.get(pos);
            // Entries are looked up by title, so a result whose title is already stored is not
            // saved again.
            boolean found = AnimeRepository.isStored(aniItem.title);
            if (!found) {
                AnimeRepository.save(aniItem);
            }

            // The same highlight as the selected row below.
            v.setBackgroundColor(Color.LTGRAY);
            // The chosen anime travels through a shared static field; the intent carries no
            // extras.
            AppUtils.currentAnime = aniItem;
            Intent intent = new Intent(context, Detail.class);
            safeStartActivity(context, intent);
        });

        int lastbg = Color.LTGRAY;
        if (position == selected_position) {
            holder.itemView.setBackgroundColor(lastbg);
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        if (AppUtils.isTvDevice()) {
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(lastbg);
                } else {
                    // The bound position is compared with the selection current at the moment
                    // focus leaves, so a row selected since binding keeps its highlight.
                    v.setBackgroundColor(position == selected_position ? lastbg : Color.TRANSPARENT);
                }
            });
        }
    }

    public static void safeStartActivity(Context context, Intent intent) {
        // The log call runs before the null check, so it happens even when nothing is started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

}
