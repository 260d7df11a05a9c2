package com.zalvevio.sql_db_api;

import com.zalvevio.api.base.persistence.accesscontrol.Authenticator;

/**
 * Factory class used to generate SqlPersistenceModels.
 * 
 */
public final class SqlPersistenceFactory {

    /**
     * Creates a a general SqlPersistenceModel thar can be used to read any SQL database supported by the library.
     * 
     * @param parameters
     *            the parameters used to access the SQL data source
     * @return a general SqlPersistenceModel thar can be used to read any SQL database supported by the library
     */
    public static SqlPersistenceModel createSQLPersistenceModel(SqlDbParameters parameters) {
        return new SqlPersistenceModel(parameters);
    }

    /**
     * Creates a a general SqlPersistenceModel thar can be used to read any SQL database supported by the library
     * 
     * @param parameters
     *            the parameters used to access the SQL data source
     * @param authenticator
     *            an athenticator used to log in
     * @return a general SqlPersistenceModel thar can be used to read any SQL database supported by the library
     */
    public static SqlPersistenceModel createSQLPersistenceModel(SqlDbParameters parameters, Authenticator authenticator) {
        return new SqlPersistenceModel(parameters,authenticator);
    }
}
