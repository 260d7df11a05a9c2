package com.zalvevio.api.base.persistence.model;

import com.zalvevio.api.base.persistence.PersistenceException;

/**
 * Exception assigned when supporting structures might lack information, hence id not supporting the operation '
 * 
 */
public class RecycleBinRestoreSupportException extends PersistenceException {

    /**
     * Kept fixed so serialized instances stay compatible as long as the class's serialized shape
     * is unchanged.
     */
    private static final long serialVersionUID = 6388422856947700610L;

    public RecycleBinRestoreSupportException() {
        super();
    }

    public RecycleBinRestoreSupportException(String message) {
        super(message);
    }

    public RecycleBinRestoreSupportException(String message, Throwable cause) {
        super(message, cause);
    }

    public RecycleBinRestoreSupportException(Throwable cause) {
        super(cause);
    }
    
}
