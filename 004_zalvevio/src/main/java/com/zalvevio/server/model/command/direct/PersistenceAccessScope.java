/*
 * Persisted access scopes: the current user only, or all authorized users.
 */
package com.zalvevio.server.model.command.direct;

public enum PersistenceAccessScope {
  CURRENT_USER, ALL_AUTHORIZED_USERS;
}
