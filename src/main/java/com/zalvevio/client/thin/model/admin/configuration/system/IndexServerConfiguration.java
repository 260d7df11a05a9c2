/*
 * Holds where indexing happens: a URL for a remote index server, and a flag that is true for local
 * indexing. The two are set independently, so nothing ties the flag to whether the URL is null.
 */
package com.zalvevio.client.thin.model.admin.configuration.system;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class IndexServerConfiguration implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String url;
    /**
     * Local unless a remote index server (its URL) is configured.
     */
    private boolean local = true;

    public IndexServerConfiguration() {
    }

    public String getUrl() {
        return url;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
