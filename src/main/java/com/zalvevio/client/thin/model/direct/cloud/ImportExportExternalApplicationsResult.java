package com.zalvevio.client.thin.model.direct.cloud;

public class ImportExportExternalApplicationsResult implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public ImportExportExternalApplicationsResult() {
    }
}
