/*
 * Static entry point that builds a SqlPersistenceModel, passing the connection parameters and
 * authenticator straight through.
 */
package com.zalvevio.sql_db_api;

import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;

public final class SqlPersistenceFactory {

    public static SqlPersistenceModel createSQLPersistenceModel(SqlDbParameters params,
            Authenticator accessControl) {
        return new SqlPersistenceModel(params, accessControl);
    }
}
