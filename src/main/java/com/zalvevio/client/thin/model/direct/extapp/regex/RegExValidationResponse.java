package com.zalvevio.client.thin.model.direct.extapp.regex;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * Whether a regular expression is valid Java syntax, and if not, why not.
 */
public class RegExValidationResponse implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private boolean valid;
    private String errorMessage;

    public RegExValidationResponse() {
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * @return the syntax error of an invalid pattern; null for a valid one.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
