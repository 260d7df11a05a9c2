package com.zalvevio.client.thin.model.direct.extapp.regex;

public class RegExValidationResponse implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public RegExValidationResponse() {
    }
}
