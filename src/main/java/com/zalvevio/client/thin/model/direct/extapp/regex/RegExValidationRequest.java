package com.zalvevio.client.thin.model.direct.extapp.regex;

public class RegExValidationRequest implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public RegExValidationRequest() {
    }
}
