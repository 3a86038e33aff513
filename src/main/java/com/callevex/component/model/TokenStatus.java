/*
 * Holds a token and a status string, each tagged with its remote key; only the token has a setter.
 */
package com.callevex.component.model;

public class TokenStatus {
	@RemoteName(name = "token")
	private String token;
	@RemoteName(name = "status")
	private String status;


	public String getStatus() {
		return status;

	}


	public void setToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
