package app.support;

import java.util.ArrayList;
import java.util.List;

/**
 * The stream a player plays, picked from an episode's link list by AppUtils.selectStream /
 * selectStreamAt. Strings are never null.
 */
public class StreamModel {

    /** Media URL to play (or the page to show when useWebPlayer is set). */
    public String url = "";

    /** Page the stream was found on; sent as Referer and used as the web player's base URL. */
    public String referer = "";

    /** MIME type of url (AppUtils.getMimeType). */
    public String mimeType = "";

    /** Position of this stream's link in streams. */
    public int index = 0;

    /** The whole link list the stream was picked from (the next one is tried on a playback error). */
    public List<String> streams = new ArrayList<>();

    /** True when the page offered the stream in several qualities (the quality button is enabled). */
    public boolean hasQualities = false;

    /** True when no media URL could be found: the link is shown in the web player instead. */
    public boolean useWebPlayer = false;

    /** Media requests the web player has seen since it was shown. */
    public int interceptCount = 0;

    /** Subtitle track URL and its MIME type; empty when there is none. */
    public String subtitleUrl = "";
    public String subtitleMime = "";
}
