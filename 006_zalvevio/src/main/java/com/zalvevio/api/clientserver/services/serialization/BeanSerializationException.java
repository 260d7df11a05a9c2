/*
 * Checked exception for failed conversions between beans and their serialized form, optionally
 * wrapping the underlying exception.
 */
package com.zalvevio.api.clientserver.services.serialization;

public class BeanSerializationException extends Exception {

    private static final long serialVersionUID = 8822993331178493444L;

    public BeanSerializationException(String string) {
        super(string);
    }

    public BeanSerializationException(String string, Exception e) {
        super(string, e);
    }

}
