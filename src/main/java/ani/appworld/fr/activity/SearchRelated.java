package ani.appworld.fr.activity;

import java.util.List;

import ani.appworld.module.AnimeModel;
import app.support.DownloadManager;

/** The titles the anime page in the extra "RelatedURL" (from Detail) names as related. */
public class SearchRelated extends SearchByAuthor {

    @Override
    protected List<AnimeModel> find() {
        return DownloadManager.getInstance().findRelated(getIntent().getStringExtra("RelatedURL"));
    }
}
