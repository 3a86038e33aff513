/*
 * Describes the SearchSubtitles call, turning the search values into a single criteria map sent
 * after the session token.
 */
package com.callevex.component.subtitle;

import com.callevex.component.model.SubtitleInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Please refer to OpenSubtitles API documentation
 */
class SearchSubtitlesRequest extends ListXmlRpcRequest<SubtitleInfo> {
    private final String token;
    private final String languageId;
    private final String movieHash;
    private final String movieSize;
    private final String tag;
    private final String imdbId;
    private final String query;
    private final String season;
    private final String episode;

    public SearchSubtitlesRequest(String token, String languageId, String movieHash, String movieSize, String tag,
                                  String imdbId, String query, String season, String episode) {
        this.token = token;
        this.languageId = languageId;
        this.movieHash = movieHash;
        this.movieSize = movieSize;
        this.tag = tag;
        this.imdbId = imdbId;
        this.query = query;
        this.season = season;
        this.episode = episode;
    }

    @Override
    String getMethodName() {
        return "SearchSubtitles";
    }

    @Override
    Object[] getParams() {
        Map search = new HashMap();
        // The language id is always sent, even when null.
        search.put("sublanguageid", languageId);
        // Only one way of matching is sent, chosen in this order: hash with size, tag, imdb id,
        // then free-text query. Example: with an empty hash, tag "x" and imdbId "123", only the
        // tag goes out.
        if (movieHash != null && !movieHash.isEmpty() && movieSize != null && !movieSize.isEmpty()) {
            search.put("moviehash", movieHash);
            search.put("moviebytesize", movieSize);
        } else if (tag != null && !tag.isEmpty()) {
            search.put("tag", tag);
        } else if (imdbId != null && !imdbId.isEmpty()) {
            search.put("imdbid", imdbId);
        } else if (query != null && !query.isEmpty()) {
            search.put("query", query);
            // Season and episode only narrow a text query; they are dropped when any earlier
            // criterion was chosen.
            if (season != null && !season.isEmpty()) {
                search.put("season", season);
            }
            if (episode != null && !episode.isEmpty()) {
                search.put("episode", episode);
            }
        }
        // The server takes the token plus an array of criteria maps; this request always sends
        // exactly one.
        return new Object[]{token, new Object[]{search}};
    }

    @Override
    Class<SubtitleInfo> parseResult() {
        return SubtitleInfo.class;
    }
}
