/*
 * Serializable pair of strings, a data name and a local file path, both null until set; it holds
 * no bytes itself, only these two strings.
 */
package com.zalvevio.client.thin.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class ThinBinaryData implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String dataName;
    private String localFilePath;

    public ThinBinaryData() {
    }

    public String getDataName() {
        return dataName;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setDataName(String dataName) {
        this.dataName = dataName;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }
}
