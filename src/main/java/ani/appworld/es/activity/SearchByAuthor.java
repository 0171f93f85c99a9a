package ani.appworld.es.activity;

import java.util.List;

import ani.appworld.AppUtils;
import ani.appworld.module.AnimeModel;
import app.support.FollowManager;

/** The titles of the author Detail put in AppUtils.searchAuthor (the site's author list), searchable. */
public class SearchByAuthor extends Search {

    @Override
    protected List<AnimeModel> loadCatalogue() {
        return FollowManager.getInstance().getAnimeList(FollowManager.AUTHOR_URL_FORMAT.replace("%s", AppUtils.urlEncode(AppUtils.searchAuthor)));
    }
}
