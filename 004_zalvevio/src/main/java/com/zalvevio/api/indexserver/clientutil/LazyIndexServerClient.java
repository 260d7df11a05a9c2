/*
 * Wraps a remote IndexServer so that the web service proxy is created only when the first call
 * needs it. Every IndexServer method delegates through getInstance, which builds the proxy from
 * the stored URL via ServicePortFactory and caches it in a field. The host is only kept so getHost
 * can return it.
 */
package com.zalvevio.api.indexserver.clientutil;

import com.zalvevio.api.clc.persistence.fulltextsearch.FullTextSearchResult;
import com.zalvevio.api.clc.persistence.fulltextsearch.IndexException;
import com.zalvevio.api.clc.persistence.fulltextsearch.QueryException;
import com.zalvevio.api.indexserver.IndexServer;
import com.zalvevio.api.indexserver.RemoteIndexServerConnectionException;

import java.util.Collection;

public class LazyIndexServerClient implements IndexServer {

    private String url;
    /**
     * Cached proxy; it stays null until a creation succeeds, so a failed attempt is retried on the
     * next delegated call.
     */
    private IndexServer i;
    private String host;


    /**
     * Any creation failure, including a malformed URL string, becomes
     * RemoteIndexServerConnectionException. Because this method declares no throws clause, that
     * exception must be unchecked, so the interface methods below need not declare it.
     */
    private IndexServer getInstance() {
        if (i == null) {
            try {
                i = ServicePortFactory.createIndexServer(url);
            } catch (final Exception e) {
                throw new RemoteIndexServerConnectionException(e);
            }
        }
        return i;
    }


    /**
     * Only stores the arguments and opens no connection, so a bad URL first shows up on the first
     * delegated call.
     */
    public LazyIndexServerClient(final String url, final String host) {
        this.url = url;
        this.host = host;
    }

    @Override
    public void add(final String arg0, final byte[] arg1) {
        getInstance().add(arg0, arg1);
    }

    @Override
    public void clearIndex(final String arg0) {
        getInstance().clearIndex(arg0);
    }

    @Override
    public void delete(final String arg0, final String arg1) {
        getInstance().delete(arg0, arg1);
    }

    @Override
    public void deleteIndex(final String arg0) {
        getInstance().deleteIndex(arg0);
    }

    @Override
    public Collection<String> getIndexedModelIds() {
        return getInstance().getIndexedModelIds();
    }

    @Override
    public String getLastModification(final String arg0) {
        return getInstance().getLastModification(arg0);
    }

    @Override
    public FullTextSearchResult[] search(final String arg0, final byte[] arg1, final int arg2, final int arg3)
            throws IndexException, QueryException {
        return getInstance().search(arg0, arg1, arg2, arg3);
    }

    @Override
    public int sizeOfIndex(final String arg0) {
        return getInstance().sizeOfIndex(arg0);
    }

    @Override
    public void update(final String arg0, final byte[] arg1) {
        getInstance().update(arg0, arg1);
    }

    @Override
    public void waitInQueue(final String arg0) {
        getInstance().waitInQueue(arg0);
    }

    public String getUrl() {
        return url;
    }

    public String getHost() {
        return host;
    }

}
