package com.zalvevio.client.thin.model.direct.extapp.regex;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class RegExValidationRequest implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    public RegExValidationRequest() {
    }
}
