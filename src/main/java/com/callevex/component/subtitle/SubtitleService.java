package com.callevex.component.subtitle;

import com.callevex.component.auth.AuthStore;
import com.callevex.component.model.SubtitleInfo;
import com.callevex.component.model.TokenStatus;
import com.callevex.component.net.xmlrpc.RetryXmlRpcClient;
import com.callevex.data.entity.MovieSuggestion;

import java.net.URL;
import java.util.List;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;

/**
 * High-level API to decouple XML-RPC from clients
 */
public class SubtitleService {
    private final XmlRpcClient client;
    private final ResponseMapper mapper;
    private final AuthStore authStore;
    /**
     * Null until logIn succeeds or setSession is called; every other call requires it.
     */
    private TokenStatus session;

    /**
     * Constructor
     *
     * @param url endpoint for XML-RPC
     */
    public SubtitleService(URL url) {
        this(new RetryXmlRpcClient(url), new ResponseMapper(), new DefaultAuthStore());
    }

    SubtitleService(XmlRpcClient client, ResponseMapper mapper, AuthStore authStore) {
        this.client = client;
        this.mapper = mapper;
        this.authStore = authStore;
    }

    /**
     * User must log in before calling other APIs
     */
    private void requireLogin() {
        if (session == null) {
            throw new IllegalStateException("Not logged in!");
        }
    }

    public TokenStatus getSession() {
        return session;
    }

    /**
     * @return quick suggestion list by query string and language code
     * @throws XmlRpcException
     */
    public List<MovieSuggestion> quickSuggest(String query, String language) throws XmlRpcException {
        requireLogin();

        // The session token is sent as the first parameter of each request.
        QuickSuggestRequest request = new QuickSuggestRequest(session.getToken(), query, language);
        return request.execute(client, mapper);
    }

    /**
     * Search subtitle info
     *
     * @return subtitle info list by search parameters. When none is found, returns an empty list
     * @throws XmlRpcException
     */
    public List<SubtitleInfo> searchSubtitles(
            String languageId, String movieHash, String movieSize,
            String imdbId, String queryString, String movieSeason, String movieEpisode, String tag) throws XmlRpcException {
        requireLogin();

        SearchSubtitlesRequest request = new SearchSubtitlesRequest(session.getToken(), languageId,
                movieHash, movieSize, tag, imdbId, queryString, movieSeason, movieEpisode);
        return request.execute(client, mapper);
    }

    /**
     * Set current session without logging in
     */
    public void setSession(TokenStatus tokenStatus) {
        this.session = tokenStatus;
    }

    /**
     * Login by username, password
     *
     * @throws XmlRpcException thrown when login failed
     */
    public void logIn(String username, String password, String languageId, String userAgent) throws XmlRpcException {
        // Cleared first so a failed login leaves the service logged out rather than holding the
        // previous session.
        session = null;

        LogInRequest request = new LogInRequest(username, password, languageId, userAgent);
        TokenStatus status = (TokenStatus) request.execute(client, mapper);
        // Login succeeds only when the returned status text contains "200"; otherwise an
        // XmlRpcException is thrown and session stays null.
        if (!status.getStatus().contains("200")) {
            throw new XmlRpcException("");
        }
        session = status;
    }
}
