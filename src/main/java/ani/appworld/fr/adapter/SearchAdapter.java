/*
 * Lists search results and may add one extra loading row at the end. While the public isLoading
 * flag is true, getItemCount adds one to the data size. getItemViewType gives type 0 to that
 * trailing position, which inflates a progress bar, and onBindViewHolder binds nothing there.
 * Tapping a result moves the light-gray selection, saves the entry to AnimeRepository if its title
 * is not stored yet, sets AppUtils.currentAnime and opens Detail.
 */
package ani.appworld.fr.adapter;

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
import ani.appworld.fr.activity.Detail;
import ani.appworld.module.SearchHolder;
import ani.appworld.module.AnimeModel;

import java.util.ArrayList;
import java.util.List;

import app.support.AnimeRepository;

public class SearchAdapter extends RecyclerView.Adapter<SearchHolder> {

    private List<AnimeModel> data;
    /**
     * Starts true, so a new adapter already shows the trailing progress row until a caller clears
     * the flag.
     */
    public boolean isLoading = true;
    private Context context;
    private int selected_position;

    public SearchAdapter(Context context, ArrayList<AnimeModel> list, int pos) {
        this.context = context;
        this.data = list;
        this.selected_position = pos;
    }

    @Override
    public SearchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_search_anime, parent, false);
            return new SearchHolder(context, view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_loading, parent, false);
            // The loading row has no bound data, so its holder gets a null context.
            return new SearchHolder(null, view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull SearchHolder holder, int position) {
        // The loading row falls here, e.g. with 10 results and isLoading, the count is 11 and
        // position 10 returns at once.
        if (position >= data.size())
            return;

        AnimeModel t = data.get(position);
        if(t == null)
            return;

        // Titles may contain the HTML entity "&amp;", which is shown as a plain "&".
        holder.txtAnime.setText(t.title.replaceAll("&amp;", "&"));
        // The listener reads the adapter position at click time, since the bind-time position can
        // go stale if items are inserted or removed without a rebind.
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION || pos >= data.size()) return;
            int previous_position = selected_position;
            selected_position = pos;
            // Only the old row is rebound to clear its gray; the tapped row is painted directly
            // through v just below.
            if (previous_position != selected_position) {
                notifyItemChanged(previous_position);
            }

            AnimeModel selected = data.get(pos);
            // Adds the title to the repository once, keyed by title, before the detail screen
            // reads AppUtils.currentAnime.
            if (!AnimeRepository.isStored(selected.title))
                AnimeRepository.save(selected);

            /* Color onClick */
            v.setBackgroundColor(Color.LTGRAY);

            AppUtils.currentAnime = selected;
            Intent intent = new Intent(context, Detail.class);
            context.startActivity(intent);
        });

        // Both branches are needed because recycled views may still carry another row's
        // background.
        if (position == selected_position) {
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        if(AppUtils.isTvDevice()){
            /* Change background color onFocus and reset color on focus losted */
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(Color.LTGRAY);
                } else {
                    // Compares the position captured at bind time with the selection as it stands
                    // when focus is lost.
                    v.setBackgroundColor(position == selected_position ? Color.LTGRAY : Color.TRANSPARENT);
                }
            });
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Any index at or past the data size is the loading row, type 0; real items are type 1.
        if (position >= data.size()) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getItemCount() {
        return data.size() + (isLoading ? 1 : 0);
    }
}
