package com.zalvevio.client.thin.gui;

public class FileDownloadForm implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public FileDownloadForm() {
    }
}
