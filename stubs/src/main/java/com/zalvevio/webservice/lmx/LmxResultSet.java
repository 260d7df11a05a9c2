// Stand-in for the licence web service's answer (com.zalvevio.webservice.lmx.LmxResultSet), as the
// refusing stand-in client gives it: always an error with a plain message and description, no end
// date and no licence file contents.
package com.zalvevio.webservice.lmx;

public class LmxResultSet {

    private final String message;

    private final String description;

    LmxResultSet(String message, String description) {
        this.message = message;
        this.description = description;
    }

    /**
     * Always true: the stand-in issues no licence.
     */
    public boolean isError() {
        return true;
    }

    public String getMessage() {
        return message;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Null: no licence, so no end date.
     */
    public String getEndDate() {
        return null;
    }

    /**
     * Null: the stand-in never holds licence file contents.
     */
    public String getLicenseFileContents() {
        return null;
    }
}
