/*
 * Final package-private class with no members, state or behaviour.
 */
package com.zalvevio.sql_db_api;

final class AclSnapshot {

}
