/*
 * Lists search results by title and, while isLoading is true, appends one extra row that shows a
 * progress bar. Tapping a result makes it the selected row, stores the anime through
 * AnimeRepository when its title is not yet stored, puts it in AppUtils.currentAnime and opens the
 * Detail activity. The selected row is drawn light grey and all other result rows are transparent.
 */
package ani.appworld.pt.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ani.appworld.AppUtils;
import ani.appworld.module.AnimeModel;
import ani.appworld.module.SearchHolder;
import ani.appworld.pt.activity.Detail;
import ani.appworld.R;

import app.support.AnimeRepository;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchHolder> {
    private List<AnimeModel> animeList;
    private Context context;
    /**
     * Public so the caller can drop the trailing loader row; since getItemCount depends on it, the
     * adapter must be notified after a change.
     */
    public boolean isLoading = true;
    /**
     * Index of the highlighted result, replaced on each tap.
     */
    private int selected_position;

    public SearchAdapter(Context context, ArrayList<AnimeModel> animeList, int position) {
        this.context = context;
        this.animeList = animeList;
        selected_position = position;
    }

    @Override
    public SearchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view;
        // Type 1 is a result row and 0 the loader row, as chosen by getItemViewType; the loader
        // holder is given a null context.
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_search_anime, parent, false);
            return new SearchHolder(context, view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progressbar_loading, parent, false);
            return new SearchHolder(null, view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull SearchHolder holder, final int position) {

        // The loader row sits at index animeList.size() and has nothing to bind, so binding stops
        // there; null entries are skipped as well.
        if (position < animeList.size()) {
            final AnimeModel item = animeList.get(position);
            if (item == null) {
                return;
            }
            // Turns the HTML escape for an ampersand back into "&", e.g. "Tom &amp; Jerry" becomes
            // "Tom & Jerry".
            holder.txtAnime.setText(item.title.replaceAll("&amp;", "&"));
            holder.itemView.setOnClickListener(view -> {
                // The previously selected row is rebound so it loses its grey; the tapped row is
                // painted directly below instead of being rebound.
                int _active_pos = selected_position;
                selected_position = position;
                if (_active_pos != position) {
                    notifyItemChanged(_active_pos);
                }

                AnimeModel _item = animeList.get(position);
                // The item is saved only when isStored reports its title as absent.
                if (!AnimeRepository.isStored(_item.title)) {
                    AnimeRepository.saveAnime(_item);
                }
                view.setBackgroundColor(Color.LTGRAY);
                AppUtils.currentAnime = _item;

                Intent intent = new Intent(context, Detail.class);
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);
            });

            if (position == selected_position) {
                holder.itemView.setBackgroundColor(Color.LTGRAY);
            } else {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            }
            if (AppUtils.isTvMode()) {
                holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) {
                        v.setBackgroundColor(Color.LTGRAY);
                    } else {
                        // selected_position is read when focus leaves, not at bind time, so later
                        // taps are reflected.
                        v.setBackgroundColor(position == selected_position ? Color.LTGRAY : Color.TRANSPARENT);
                    }
                });
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With 10 results and isLoading true, getItemCount is 11 and position 10 gets type 0, the
        // loader.
        return position >= animeList.size() ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return animeList.size() + (isLoading ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
    /**
     * Logs the call, then starts the activity from the given context; a null intent is skipped.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
