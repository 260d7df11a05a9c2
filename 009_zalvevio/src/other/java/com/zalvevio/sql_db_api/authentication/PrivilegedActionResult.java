/*
 * Carries the outcome of a privileged action back to its caller: an error flag, the
 * NamingException behind it, and a typed return value. This lets a checked naming failure cross
 * PrivilegedAction.run, which cannot throw it.
 */
package com.zalvevio.sql_db_api.authentication;

import javax.naming.NamingException;

public class PrivilegedActionResult<T> {
    private boolean error = false;
    private NamingException namingException;
    private T returnObj;

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public T getReturnObj() {
        return returnObj;
    }

    public void setReturnObj(T returnObj) {
        this.returnObj = returnObj;
    }

    public NamingException getNamingException() {
        return namingException;
    }

    public void setNamingException(NamingException namingException) {
        this.namingException = namingException;
    }
}
