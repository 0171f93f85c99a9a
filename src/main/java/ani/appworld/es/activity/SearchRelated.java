package ani.appworld.es.activity;

import java.util.List;

import ani.appworld.module.AnimeModel;
import app.support.FollowManager;

/** The titles the anime page at the "RelatedURL" extra lists as related, searchable. */
public class SearchRelated extends Search {

    @Override
    protected List<AnimeModel> loadCatalogue() {
        return FollowManager.getInstance().getAnimeList(getIntent().getStringExtra("RelatedURL"));
    }
}
