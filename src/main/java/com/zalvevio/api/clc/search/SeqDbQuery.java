package com.zalvevio.api.clc.search;

/**
 * A query to a sequence database.
 */
public interface SeqDbQuery {

    /**
     * The query text as the database takes it.
     */
    String getQuery();

    /**
     * The name of the database the query goes to.
     */
    String getDb();
}
