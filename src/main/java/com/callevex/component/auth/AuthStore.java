package com.callevex.component.auth;

/**
 * Interface for storing authentication information
 */
public interface AuthStore {
}
