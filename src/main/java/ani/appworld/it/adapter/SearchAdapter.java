/*
 * Lists search results as title rows, followed by one progress row while isLoading is true.
 * Tapping a row moves the gray highlight to it and repaints the previously highlighted row. It
 * also stores the title in AnimeRepository if it is not there yet, sets it as
 * AppUtils.currentAnime and opens the Detail screen.
 */
package ani.appworld.it.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.AppUtils;
import ani.appworld.it.activity.Detail;
import ani.appworld.module.AnimeModel;
import ani.appworld.module.SearchHolder;
import ani.appworld.R;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import app.support.AnimeRepository;

public class SearchAdapter extends RecyclerView.Adapter<SearchHolder> {

    /**
     * Read by getItemCount: true adds one trailing loading row. The caller must notify the adapter
     * after changing it.
     */
    public boolean isLoading = true;
    private List<AnimeModel> animeList;
    private Context context;
    /**
     * Index of the highlighted row, updated on each tap.
     */
    private int selected_position;


    public SearchAdapter(Context context, ArrayList<AnimeModel> list, int selected) {
        this.context = context;
        this.animeList = list;
        this.selected_position = selected;
    }

    @Override
    public void onBindViewHolder(@NonNull SearchHolder holder, int position) {
        // Positions past the list belong to the loading row, which has no title to bind.
        if (position >= animeList.size())
            return;

        AnimeModel a = animeList.get(position);
        if (a == null)
            return;
        // Escaped ampersands are shown plainly, e.g. "Tom &amp; Jerry" becomes "Tom & Jerry".
        holder.txtAnime.setText(a.title.replaceAll("&amp;", "&"));

        holder.itemView.setOnClickListener(v -> {
            int temp = selected_position;
            selected_position = position;
            // Repaints the old row so that its bind resets it to transparent; this is skipped when
            // the same row is tapped again.
            if (temp != position)
                notifyItemChanged(temp);

            if (!AnimeRepository.contains(a.title)) {
                AnimeRepository.save(a);
            }

            v.setBackgroundColor(Color.LTGRAY);
            // The Intent carries no extras, so the chosen model is handed over through this shared
            // field.
            AppUtils.currentAnime = a;
            Intent i = new Intent(context, Detail.class);
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, i);
        });

        if (position == selected_position) {
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        if (AppUtils.isTelevision()) {
            holder.itemView.setOnFocusChangeListener((v, b) -> {
                if (b) {
                    v.setBackgroundColor(Color.LTGRAY);
                } else {
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
            });
        }
    }

    @Override
    public SearchHolder onCreateViewHolder(ViewGroup parent, int i) {

        View v;
        // View type 1 is a title row. Type 0, the slot past the list, inflates the progress layout
        // and gets a holder with a null context.
        if (i == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_search_anime, parent, false);
            return new SearchHolder(context, v);

        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_loading, parent, false);
            return new SearchHolder(null, v);
        }

    }

    /**
     * Logs a fixed message, then starts the activity unless the intent is null.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return animeList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // With 10 titles and isLoading true, positions 0 to 9 give type 1 and position 10 gives
        // type 0.
        return (position >= animeList.size()) ? 0 : 1;
    }
}
