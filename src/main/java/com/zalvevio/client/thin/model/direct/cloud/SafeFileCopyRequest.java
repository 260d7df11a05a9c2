/*
 * Wraps the list of copy entries to run, which starts empty and is returned live for in-place
 * additions.
 */
package com.zalvevio.client.thin.model.direct.cloud;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SafeFileCopyRequest implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private List<SafeFileCopyEntity> safeFileCopyEntities = new ArrayList<>();

    public SafeFileCopyRequest() {
    }

    public List<SafeFileCopyEntity> getSafeFileCopyEntities() {
        return safeFileCopyEntities;
    }

    public void setSafeFileCopyEntities(List<SafeFileCopyEntity> safeFileCopyEntities) {
        this.safeFileCopyEntities = safeFileCopyEntities;
    }
}
