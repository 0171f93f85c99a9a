/*
 * Adapts the shared detail screen to the English source. Each override is a hook of
 * AnimeDetailActivity: layout, source label and adapter; how details load; and how the loading
 * flag and the selected episode reach the adapter.
 */
package ani.appworld.en.activity;

import ani.appworld.AnimeDetailActivity;
import ani.appworld.AppUtils;
import ani.appworld.R;
import ani.appworld.en.adapter.DetailAdapter;
import ani.appworld.module.AnimeModel;
import app.support.AnimeSiteManager;

/**
 * An anime of the site and its episodes (AnimeDetailActivity), read through AnimeSiteManager.loadAnimeDetails.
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
        return "AnimeOnline";
    }

    @Override
    protected DetailAdapter createAdapter(AnimeModel anime)
    {
        return new DetailAdapter(this, anime, -1);
    }

    @Override
    protected void loadDetails(AnimeModel anime)
    {
        // Details are fetched by the anime's title and URL into the same object that
        // AppUtils.refreshAnime then receives, so the refresh follows the load.
        AnimeSiteManager.getInstance().loadAnimeDetails(anime.title, anime, anime.url);
        AppUtils.getInstance().refreshAnime(anime);
    }

    @Override
    protected void setLoading(DetailAdapter adapter, boolean loading)
    {
        // The loading flag is held on the adapter, so the adapter decides how the loading state is
        // drawn.
        adapter.isLoading = loading;
    }

    @Override
    protected void setSelectedPos(DetailAdapter adapter, int pos)
    {
        adapter.setSelectedPos(pos);
    }
}
