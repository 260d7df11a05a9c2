/*
 * Installs a process-wide ProxySelector that sends hosts named in any registered exclusion list
 * straight to the network and leaves all other URIs to the JDK's default proxy logic. The
 * singleton registers the selector when the class is initialised. Callers create exclusion lists,
 * fill them with host names, and delete them to end their effect. Lookups fold case, so added
 * names match regardless of case.
 */
package com.zalvevio.api.clc.network.proxy;

import com.zalvevio.api.base.logging.ClcLogger;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;

import sun.net.spi.DefaultProxySelector;

/**
 * This class is responsible for installing a ProxySelector that checks
 * an exclusion list before falling back to the default logic.
 *
 *
 */
public class NetworkProxyManagerImpl implements NetworkProxyManager {

    final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "NetworkProxyManagerImpl");


    /**
     * Created eagerly, so the first use of this class replaces the JVM's default ProxySelector.
     */
    private final static NetworkProxyManagerImpl INSTANCE = new NetworkProxyManagerImpl();

    private final CustomProxySelector proxySelector = new CustomProxySelector();

    private NetworkProxyManagerImpl() {
        ProxySelector.setDefault(proxySelector);
    }

    public static NetworkProxyManager getInstance() {
        return INSTANCE;
    }

    @Override
    public NetworkProxyManager.NetworkProxyExclusionList createProxyExclusionList() {
        final NetworkProxyExclusionListImpl exclusionList = new NetworkProxyExclusionListImpl();
        proxySelector.addExclusionList(exclusionList);
        return exclusionList;
    }

    @Override
    public void deleteProxyExclusionList(NetworkProxyManager.NetworkProxyExclusionList exclusionList) {
        // Lists not made by this manager are ignored without error.
        if (exclusionList instanceof NetworkProxyExclusionListImpl) {
            proxySelector.removeExclusionList((NetworkProxyExclusionListImpl) exclusionList);
        }
    }


    private static final class CustomProxySelector extends DefaultProxySelector {

        /**
         * Copy-on-write because select may iterate on any networking thread while lists are added
         * or removed.
         */
        private final List<NetworkProxyExclusionListImpl> exclusionLists
                = new CopyOnWriteArrayList<NetworkProxyExclusionListImpl>();

        CustomProxySelector() {
            super();
        }

        @Override
        public List<Proxy> select(URI uri) {
            final String host = uri.getHost();
            // A URI without a host never matches and goes to the default logic.
            if (host != null) {
                final String lowerCaseHost = host.toLowerCase();
                for (NetworkProxyExclusionListImpl list : exclusionLists) {
                    if (list.match(lowerCaseHost)) {
                        // Example: after addExcludedHost("Build.Example"), a URI for build.example
                        // returns only NO_PROXY, so the connection is made directly.
                        final List<Proxy> noProxy = new ArrayList<Proxy>(1);
                        noProxy.add(Proxy.NO_PROXY);
                        return noProxy;
                    }
                }
            }
            return super.select(uri);
        }

        void addExclusionList(NetworkProxyExclusionListImpl list) {
            exclusionLists.add(list);
        }

        void removeExclusionList(NetworkProxyExclusionListImpl list) {
            exclusionLists.remove(list);
        }

    } // CustomProxySelector


    private static final class NetworkProxyExclusionListImpl implements NetworkProxyManager.NetworkProxyExclusionList {

        /**
         * Holds names lower-cased with Locale.ROOT; synchronized because hosts may be added while
         * select reads.
         */
        private Set<String> excludedHosts = Collections.synchronizedSet(new HashSet<String>());

        NetworkProxyExclusionListImpl() {  }

        @Override
        public boolean addExcludedHost(String host) {
            // wildcards are only warned about; the host is stored as a plain name
            if (host.length() > 0 && (host.charAt(0) == '*' || host.charAt(host.length() - 1) == '*')) {
                LOGGER.warn("Wildcards not supported, host is " + host);
            }
            // Returns false for a duplicate, including one that differs only in case.
            return excludedHosts.add(host.toLowerCase(Locale.ROOT));
        }

        @Override
        public void removeExcludedHost(String host) {
            excludedHosts.remove(host.toLowerCase(Locale.ROOT));
        }

        boolean match(String host) {
            // Folds again with Locale.ROOT so the lookup uses the same folding as the stored
            // names.
            return excludedHosts.contains(host.toLowerCase(Locale.ROOT));
        }

    } // NetworkProxyExclusionListImpl


}
