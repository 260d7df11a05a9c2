/*
 * Describes one copy from a source location to a destination, with a flag telling whether the
 * destination is a folder. The fields are set only through the three-argument constructor. The
 * no-argument one leaves both locations null and the flag false.
 */
package com.zalvevio.client.thin.model.direct.cloud;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;

import java.io.Serializable;

public class SafeFileCopyEntity implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;
    private boolean destinationIsFolder;

    private ClcUrlParameter destination;
    private ClcUrlParameter source;

    public SafeFileCopyEntity() {
    }

    public SafeFileCopyEntity(ClcUrlParameter source, ClcUrlParameter destination, boolean destinationIsFolder) {
        this.source = source;
        this.destination = destination;
        this.destinationIsFolder = destinationIsFolder;
    }
}
