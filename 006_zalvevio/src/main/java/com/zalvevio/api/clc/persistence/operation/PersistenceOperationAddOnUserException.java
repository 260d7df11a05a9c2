/*
 * Add-on failure meant for showing to a user. The headline doubles as the exception message, and a
 * separate details text is kept beside it. Both are fixed at construction, with or without an
 * exception cause.
 */
package com.zalvevio.api.clc.persistence.operation;

public class PersistenceOperationAddOnUserException extends PersistenceOperationAddOnException {

    private static final long serialVersionUID = 1L;

    private final String headline;
    private final String details;

    public PersistenceOperationAddOnUserException(String headline, String details, Exception cause) {
        super(headline, cause);
        this.headline = headline;
        this.details = details;
    }

    public PersistenceOperationAddOnUserException(String headline, String details){
        super(headline);
        this.headline = headline;
        this.details = details;
    }

    public String getHeadline(){
        return headline;
    }

    public String getDetails(){
        return details;
    }
}
