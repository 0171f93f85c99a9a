/*
 * Configures the shared detail screen for the pl source: its layout, the AnimePolish source name,
 * a DetailAdapter with no row selected (-1), and FavoriteTracker.loadDetails to fill in the anime.
 */
package ani.appworld.pl.activity;

import ani.appworld.AnimeDetailActivity;
import ani.appworld.R;
import ani.appworld.pl.adapter.DetailAdapter;
import ani.appworld.module.AnimeModel;
import app.support.FavoriteTracker;

/**
 * An anime of the site and its episodes (AnimeDetailActivity), read through FavoriteTracker.loadDetails.
 */
public class Detail extends AnimeDetailActivity<DetailAdapter>
{
    @Override
    protected int layout()
    {
        return R.layout.activity_detail_en;
    }

    @Override
    protected String sourceName()
    {
        return "AnimePolish";
    }

    @Override
    protected DetailAdapter createAdapter(AnimeModel anime)
    {
        return new DetailAdapter(this, anime, -1);
    }

    @Override
    protected void loadDetails(AnimeModel anime)
    {
        FavoriteTracker.getInstance().loadDetails(anime);
    }

    @Override
    protected void setLoading(DetailAdapter adapter, boolean loading)
    {
        // The adapter's own flag drives its loading row; the base class decides when it is set.
        adapter.isLoading = loading;
    }

    @Override
    protected void setSelectedPos(DetailAdapter adapter, int pos)
    {
        adapter.setSelectedPos(pos);
    }
}
