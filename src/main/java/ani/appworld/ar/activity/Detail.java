/*
 * Fills in AnimeDetailActivity's hooks for the AnimeArabic source: its layout, the source name, a
 * DetailAdapter, the detail load through AnimeTracker, and how the genres line is built.
 */
package ani.appworld.ar.activity;

import ani.appworld.AnimeDetailActivity;
import ani.appworld.R;
import ani.appworld.ar.adapter.DetailAdapter;
import ani.appworld.module.AnimeModel;
import app.support.AnimeTracker;

/**
 * An anime of the site and its episodes (AnimeDetailActivity), read through AnimeTracker.loadDetail.
 */
public class Detail extends AnimeDetailActivity<DetailAdapter>
{
    @Override
    protected int layout()
    {
        return R.layout.activity_detail_ar;
    }

    @Override
    protected String sourceName()
    {
        return "AnimeArabic";
    }

    @Override
    protected DetailAdapter createAdapter(AnimeModel anime)
    {
        return new DetailAdapter(this, anime, -1);
    }

    @Override
    protected void loadDetails(AnimeModel anime)
    {
        AnimeTracker.getInstance().loadDetail(anime);
    }

    @Override
    protected void setLoading(DetailAdapter adapter, boolean loading)
    {
        adapter.isLoading = loading;
    }

    @Override
    protected void setSelectedPos(DetailAdapter adapter, int pos)
    {
        adapter.setSelectedPos(pos);
    }

    @Override
    protected String genresText(AnimeModel anime)
    {
        // trim drops the joining space when one side is empty, so type "TV" with genres "" gives
        // "TV".
        return (anime.type + " " + anime.genres).trim();
    }
}
