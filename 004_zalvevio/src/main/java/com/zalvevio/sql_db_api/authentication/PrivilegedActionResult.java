/*
 * Carries a PrivilegedAction's outcome out of run(), which cannot throw the checked
 * NamingException. Failures set error and store the exception; successes may set returnObj. error
 * starts false.
 */
package com.zalvevio.sql_db_api.authentication;

import javax.naming.NamingException;

public class PrivilegedActionResult<T1> {
    private boolean error = false;
    private T1 returnObj;
    private NamingException namingException;

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public T1 getReturnObj() {
        return returnObj;
    }

    public void setReturnObj(T1 returnObj) {
        this.returnObj = returnObj;
    }

    public NamingException getNamingException() {
        return namingException;
    }

    public void setNamingException(NamingException namingException) {
        this.namingException = namingException;
    }
}
