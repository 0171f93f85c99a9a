package ani.appworld.en.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ani.appworld.AnimeListFragment;
import ani.appworld.AppUtils;
import ani.appworld.HtmlSource;
import ani.appworld.en.adapter.SearchAdapter;
import ani.appworld.module.AnimeModel;
import app.support.AnimeSiteManager;

/**
 * Main's home, favourites and follow sections over SearchAdapter rows. The home list and the
 * drawer filters are AnimeSiteManager's list pages: a URL format taking the page's path part
 * (%s) and its number (%d); each row of a page's "listing" links one anime.
 */
public class AnimeList extends AnimeListFragment
{
    /** A list of the given section; format and path pick the list pages (sections 0 and 1). */
    public static AnimeList newInstance(int section, String format, String path)
    {
        AnimeList list = new AnimeList();
        Bundle args = new Bundle();
        args.putString("format", format);
        args.putString("path", path);
        list.setArguments(args);
        list.section(section);
        return list;
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter(ArrayList<AnimeModel> rows)
    {
        return new SearchAdapter(getActivity(), rows, -1);
    }

    @Override
    protected void onRowsChanged(RecyclerView.Adapter<?> adapter, boolean more)
    {
        ((SearchAdapter) adapter).isLoading = more;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected List<AnimeModel> loadPage(int page)
    {
        String url = String.format(Locale.ENGLISH, getArguments().getString("format"), getArguments().getString("path"), page);
        return parseList(url);
    }

    /** The anime linked from the "listing" rows of a list page. */
    static List<AnimeModel> parseList(String url)
    {
        List<AnimeModel> out = new ArrayList<>();
        Element listing = new HtmlSource(url).fetchDocumentRaw().getElementsByClass("listing").first();
        if (listing == null) return out;
        for (Element row : listing.children())
        {
            Element a = row.getElementsByTag("a").first();
            if (a == null) continue;
            AnimeModel anime = new AnimeModel();
            anime.title = a.text().trim();
            anime.url = AppUtils.resolveUrl(AnimeSiteManager.homeUrl, a.attr("href"));
            out.add(anime);
        }
        return out;
    }
}
