package com.zalvevio.sql_db_api.authentication;

import java.security.PrivilegedAction;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public interface SearchContext {
    /**
     * See {@link javax.naming.directory.DirContext#search(String, String, SearchControls)}
     */
    NamingEnumeration<SearchResult> search(String dn, String filter, SearchControls ctrls) throws NamingException;

    /**
     * Executes the action defined in the parameter. If any NamingExceptions are thrown, they will be put into the
     * return object.
     */
    <T> PrivilegedActionResult<T> performAction(PrivilegedAction<PrivilegedActionResult<T>> privilegedAction);
}
