/*
 * Connects the German site to the shared SearchActivity. The activity gets rows for a query from
 * search and wraps them with createAdapter. onResults clears the adapter's loading flag before the
 * base class handles the results.
 */
package ani.appworld.de.activity;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ani.appworld.SearchActivity;
import ani.appworld.de.adapter.SearchAdapter;
import ani.appworld.module.AnimeModel;
import app.support.NotificationScheduler2;

/** Search on the German site (its search list, per query); a row opens Detail (SearchAdapter). */
public class Search extends SearchActivity
{
    @Override
    protected RecyclerView.Adapter<?> createAdapter(ArrayList<AnimeModel> rows)
    {
        return new SearchAdapter(this, rows, -1);
    }

    @Override
    protected List<AnimeModel> search(String query)
    {
        return NotificationScheduler2.getInstance().search(query);
    }

    @Override
    protected void onResults(RecyclerView.Adapter<?> adapter)
    {
        ((SearchAdapter) adapter).isLoading = false;
        // The loading flag is cleared first, so the base class sees a finished adapter.
        super.onResults(adapter);
    }
}
