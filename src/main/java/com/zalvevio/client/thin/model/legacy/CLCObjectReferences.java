/*
 * Wraps a list of CLCObjectReference so the whole list can be sent as one serializable object.
 */
package com.zalvevio.client.thin.model.legacy;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.CLCObjectReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CLCObjectReferences implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty ArrayList, so the getter returns null only after the setter was given
     * null. The getter hands out the live list, so edits by callers change this object.
     */
    private List<CLCObjectReference> CLCObjectReferences = new ArrayList<>();

    public CLCObjectReferences() {
    }

    public List<CLCObjectReference> getCLCObjectReferences() {
        return CLCObjectReferences;
    }

    public void setCLCObjectReferences(List<CLCObjectReference> CLCObjectReferences) {
        this.CLCObjectReferences = CLCObjectReferences;
    }
}
