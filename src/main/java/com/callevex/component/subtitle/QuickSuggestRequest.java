/*
 * Describes the QuickSuggest call, sending a session token, query and language in that order and
 * asking for the reply's records as MovieSuggestion objects.
 */
package com.callevex.component.subtitle;

import com.callevex.data.entity.MovieSuggestion;

class QuickSuggestRequest extends ListXmlRpcRequest<MovieSuggestion> {
    private final String token;
    private final String query;
    private final String language;

    public QuickSuggestRequest(String token, String query, String language) {
        this.token = token;
        this.query = query;
        this.language = language;
    }

    @Override
    String getMethodName() {
        return "QuickSuggest";
    }

    @Override
    Object[] getParams() {
        return new Object[]{token, query, language};
    }

    @Override
    Class<MovieSuggestion> parseResult() {
        // The class needs a no-argument constructor, since mapList builds each element with
        // newInstance.
        return MovieSuggestion.class;
    }
}
