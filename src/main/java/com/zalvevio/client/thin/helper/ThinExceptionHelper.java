package com.zalvevio.client.thin.helper;

public class ThinExceptionHelper implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public ThinExceptionHelper() {
    }

    public static java.lang.String stripNonValidXMLCharacters(java.lang.String arg0) {
        // TODO-THIN
        return null;
    }
}
