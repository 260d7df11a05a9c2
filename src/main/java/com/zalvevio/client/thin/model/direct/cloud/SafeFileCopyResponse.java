/*
 * Returns the list of destination files, which starts empty and is returned live so callers can
 * add to it.
 */
package com.zalvevio.client.thin.model.direct.cloud;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SafeFileCopyResponse implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private List<ClcUrlParameter> destinationFiles = new ArrayList<>();

    public SafeFileCopyResponse() {
    }

    public List<ClcUrlParameter> getDestinationFiles() {
        return destinationFiles;
    }

    public void setDestinationFiles(List<ClcUrlParameter> destinationFiles) {
        this.destinationFiles = destinationFiles;
    }
}
