/*
 * Access levels for methods: admin users only, or any authorized user.
 */
package com.zalvevio.server.model.command.direct;

public enum MethodAccessScope {
  ADMIN_USER, ALL_AUTHORIZED_USERS;
}
