/*
 * AuthStore implementation with no members of its own; it only satisfies the interface.
 */
package com.callevex.component.subtitle;

import com.callevex.component.auth.AuthStore;

public class DefaultAuthStore implements AuthStore {
}
