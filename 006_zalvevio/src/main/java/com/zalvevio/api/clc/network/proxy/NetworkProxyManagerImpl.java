/*
 * Installs a process-wide proxy selector that sends connections directly, without a proxy, for
 * hosts listed in any registered exclusion list, and otherwise defers to the selector that was the
 * default before. Callers get the singleton, create exclusion lists (each is registered with the
 * selector at once), add hosts to them, and delete a list to stop it applying. Host matching is
 * exact and ignores case. Lists live in a copy-on-write list, so select can iterate while lists
 * are added or removed.
 */
package com.zalvevio.api.clc.network.proxy;

import com.zalvevio.api.base.logging.ClcLogger;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;

/**
 * Proxy handling implementation
 */
public class NetworkProxyManagerImpl implements NetworkProxyManager {

    static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "NetworkProxyManagerImpl");

    /**
     * Built during class initialization, so the JVM default selector is replaced as soon as this
     * class is first used.
     */
    private final static NetworkProxyManagerImpl INSTANCE = new NetworkProxyManagerImpl();

    private final CustomProxySelector proxySelector;

    private NetworkProxyManagerImpl() {
        proxySelector = new CustomProxySelector();
        // The selector's constructor has already captured the previous default. Calling setDefault
        // first would make it delegate to itself and recurse endlessly.
        ProxySelector.setDefault(proxySelector);
    }

    public static NetworkProxyManager getInstance() {
        return INSTANCE;
    }

    @Override
    public NetworkProxyExclusionList createProxyExclusionList() {
        NetworkProxyExclusionListImpl list = new NetworkProxyExclusionListImpl();
        proxySelector.addExclusionList(list);
        return list;
    }

    @Override
    public void deleteProxyExclusionList(NetworkProxyExclusionList list) {
        // Lists from any other implementation are ignored without error.
        if (list instanceof NetworkProxyExclusionListImpl) {
            proxySelector.removeExclusionList((NetworkProxyExclusionListImpl) list);
        }
    }

    /**
     * Custom proxy selector that delegates to system default unless host is on the excluded list
     */
    private static final class CustomProxySelector extends ProxySelector {
        private final List<NetworkProxyExclusionListImpl> exclusionLists = new CopyOnWriteArrayList<>();
        private final ProxySelector defaultProxySelector;

        CustomProxySelector() {
            this.defaultProxySelector = ProxySelector.getDefault();
        }

        @Override
        public List<Proxy> select(URI uri) {
            // URIs with no host part skip the exclusion check and go straight to the previous
            // selector.
            String host = uri.getHost();
            if (host != null) {
                String lowerCaseHost = host.toLowerCase();
                // The first list that matches wins; the single NO_PROXY entry means a direct
                // connection.
                for (NetworkProxyExclusionListImpl exclusionList : exclusionLists) {
                    if (exclusionList.match(lowerCaseHost)) {
                        List<Proxy> proxyl = new ArrayList<>(1);
                        proxyl.add(Proxy.NO_PROXY);
                        return proxyl;
                    }
                }
            }
            return defaultProxySelector.select(uri);
        }

        void addExclusionList(NetworkProxyExclusionListImpl list) {
            exclusionLists.add(list);
        }

        void removeExclusionList(NetworkProxyExclusionListImpl list) {
            exclusionLists.remove(list);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            // Failures are forwarded so the previous selector can react to them.
            defaultProxySelector.connectFailed(uri, sa, ioe);
        }
    }

    private static final class NetworkProxyExclusionListImpl implements NetworkProxyExclusionList {
        private Set<String> excludedHosts = Collections.synchronizedSet(new HashSet<>());

        NetworkProxyExclusionListImpl() {
        }

        @Override
        public boolean addExcludedHost(String host) {
            // An empty host skips the wildcard check but is still stored.
            if (host.length() > 0) {
                // A pattern such as "*.local" is stored literally and only matches a host spelled
                // exactly that way.
                if (host.charAt(0) == '*' || host.charAt(host.length() - 1) == '*') {
                    // Wildcards not supported
                    LOGGER.warn("Wildcards not supported, host is " + host);
                }
            }
            // Returns false for a duplicate regardless of case; adding "Host" after "host" gives
            // false.
            return excludedHosts.add(host.toLowerCase(Locale.ROOT));
        }

        @Override
        public void removeExcludedHost(String host) {
            excludedHosts.remove(host.toLowerCase(Locale.ROOT));
        }

        boolean match(String host) {
            return excludedHosts.contains(host.toLowerCase(Locale.ROOT));
        }
    }
}
