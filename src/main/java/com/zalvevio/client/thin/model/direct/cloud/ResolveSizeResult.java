/*
 * Carries a list of resolved data items, which starts empty and is returned live so callers can
 * append directly.
 */
package com.zalvevio.client.thin.model.direct.cloud;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ResolveSizeResult implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private List<ResolvedDataItem> dataItems = new ArrayList<>();

    public ResolveSizeResult() {
    }

    public List<ResolvedDataItem> getDataItems() {
        return dataItems;
    }

    public void setDataItems(List<ResolvedDataItem> dataItems) {
        this.dataItems = dataItems;
    }
}
