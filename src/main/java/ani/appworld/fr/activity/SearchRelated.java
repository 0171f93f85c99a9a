package ani.appworld.fr.activity;

import java.util.List;

import ani.appworld.R;
import ani.appworld.module.AnimeModel;

/**
 * The anime related to the one whose page URL Detail passes as the "RelatedURL" extra: the titles
 * of the site's catalogue that this page links to; a row opens Detail (SearchAdapter).
 */
public class SearchRelated extends SearchByAuthor {

    @Override
    protected CharSequence title() {
        return getString(R.string.search_related_title);
    }

    @Override
    protected List<AnimeModel> find() {
        return relatedTo(getIntent().getStringExtra("RelatedURL"), Search.catalogue());
    }
}
