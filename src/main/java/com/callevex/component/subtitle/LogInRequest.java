/*
 * Describes the LogIn XML-RPC call: its four constructor values become the positional parameters,
 * and the reply map is copied into a fresh TokenStatus through ResponseMapper.
 */
package com.callevex.component.subtitle;

import com.callevex.component.model.TokenStatus;

class LogInRequest extends XmlRpcRequest {
    private final String username;
    private final String password;
    private final String language;
    private final String userAgent;

    public LogInRequest(String username, String password, String language, String userAgent) {
        this.username = username;
        this.password = password;
        this.language = language;
        this.userAgent = userAgent;
    }

    @Override
    String getMethodName() {
        return "LogIn";
    }

    @Override
    Object[] getParams() {
        // Order matters: the call is positional, so username, password, language and user agent
        // must stay in this sequence.
        return new Object[]{username, password, language, userAgent};
    }

    @Override
    Object parseResult() {
        return createSession();
    }

    /**
     * Each call returns a new empty TokenStatus, which the mapper then fills from the reply's
     * RemoteName fields.
     */
    TokenStatus createSession() {
        return new TokenStatus();
    }
}
