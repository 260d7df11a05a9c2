/*
 * Bundles an ElementInfoList with a ClcUrlParameter reference, so both travel together as one
 * serializable bean. The two fields are independent, and either may be null until it is set.
 */
package com.zalvevio.client.thin.model.editor.elementinfo;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;

import java.io.Serializable;

public class EditableCLCObject implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private ElementInfoList elementInfoList;
    private ClcUrlParameter objectReference;

    /**
     * GWT RPC needs this no-argument constructor to rebuild the bean on the receiving side.
     */
    public EditableCLCObject() {
    }

    public ElementInfoList getElementInfoList() {
        return elementInfoList;
    }

    public ClcUrlParameter getObjectReference() {
        return objectReference;
    }

    public void setElementInfoList(ElementInfoList elementInfoList) {
        this.elementInfoList = elementInfoList;
    }

    public void setObjectReference(ClcUrlParameter objectReference) {
        this.objectReference = objectReference;
    }
}
