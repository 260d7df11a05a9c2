/*
 * Makes the JVM-wide default ProxySelector route hosts matching registered exclusion lists
 * directly, without a proxy. The singleton's constructor installs a CustomProxySelector, and each
 * list created through the manager is registered with that selector, while deleting a list
 * unregisters it. For each URI, select lower-cases the host and checks the lists in creation
 * order, returning only NO_PROXY on the first match. Otherwise it falls back to
 * DefaultProxySelector. Each list keeps its patterns in a RegexpPool guarded by its own lock,
 * because select may run on any thread.
 */
package com.zalvevio.api.clc.network.proxy;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sun.misc.REException;
import sun.misc.RegexpPool;
import sun.net.spi.DefaultProxySelector;

/**
 * See interface for comments.
 */
public class NetworkProxyManagerImpl implements NetworkProxyManager {

    /**
     * Instance field initializers run before the constructor body, so proxySelector is already set
     * when it is installed as the default.
     */
    private NetworkProxyManagerImpl() {
        ProxySelector.setDefault(proxySelector);
    }
    
    private static final class CustomProxySelector extends DefaultProxySelector {
        
        @Override
        public List<Proxy> select(URI uri) {
            
            final String hostName = uri.getHost();
            // A URI without a host goes straight to the default selection.
            if (hostName != null) { //  some URIs have no host
                
                final String lowerCaseHostName = hostName.toLowerCase();
                for (final NetworkProxyExclusionListImpl exclusionList : exclusionLists) {
                    if (exclusionList.match(lowerCaseHostName)) {
                        
                        final List<Proxy> list = new ArrayList<>(1);
                        list.add(Proxy.NO_PROXY);
                        return list;
                    }
                }
            }
                
            return super.select(uri);
        }
     
        private void addExclusionList(final NetworkProxyExclusionListImpl exclusionListImpl) {
            exclusionLists.add(exclusionListImpl);
        }

        /**
         * The copy-on-write list lets select iterate a snapshot while lists are added or removed
         * from other threads, without locking or ConcurrentModificationException.
         */
        private final List<NetworkProxyExclusionListImpl> exclusionLists =
         new CopyOnWriteArrayList<>();

        private void removeExclusionList(final NetworkProxyExclusionListImpl clusionListImpl) {
            exclusionLists.remove(clusionListImpl);
        }

    } // end NetworkProxyManagerImpl.CustomProxySelector
    
    private static final class NetworkProxyExclusionListImpl implements NetworkProxyManager.NetworkProxyExclusionList {

        private final RegexpPool excludedHosts = new RegexpPool();
        
        @Override
        public boolean addExcludedHost(final String hostName) {
            
            boolean success = true;
            
            try {
            
                synchronized (excludedHosts) {
                    // Patterns are stored lower-cased and hosts are matched lower-cased, so
                    // matching ignores case; a pattern RegexpPool rejects yields false.
                    excludedHosts.add(hostName.toLowerCase(), Boolean.TRUE);
                }
                
            } catch (REException exception) {
                success = false;
            }
        
            return success;
        }

        @Override
        public void removeExcludedHost(final String hostName) {
            synchronized (excludedHosts) {
                excludedHosts.delete(hostName.toLowerCase());
            }
        }

        private boolean match(final String lowerCaseHostName) {
            
            final boolean matches;
            
            synchronized (excludedHosts) {
                
                // RegexpPool.match returns the stored value (TRUE) when some pattern matches and
                // null otherwise.
                matches = (excludedHosts.match(lowerCaseHostName.toLowerCase()) != null);
            
            }
            
            return matches;
        }
      
    } // end NetworkProxyManagerImpl.NetworkProxyExclusionListImpl 
    
    
    public static NetworkProxyManager getInstance() {
        return INSTANCE;
    }
    private static final NetworkProxyManagerImpl INSTANCE = new NetworkProxyManagerImpl();

    private final CustomProxySelector proxySelector = new CustomProxySelector();
    
    @Override
    public NetworkProxyManager.NetworkProxyExclusionList createProxyExclusionList() {
        
        final NetworkProxyExclusionListImpl newExclusionListImpl = new NetworkProxyExclusionListImpl();
        
        proxySelector.addExclusionList(newExclusionListImpl);
        
        return newExclusionListImpl;
    }

    @Override
    public void deleteProxyExclusionList(final NetworkProxyExclusionList proxyExclusionList) {
        
        // Implementations of the interface from elsewhere are ignored, and removing a list that is
        // not registered changes nothing.
        if (proxyExclusionList instanceof NetworkProxyExclusionListImpl) {
            proxySelector.removeExclusionList((NetworkProxyExclusionListImpl) proxyExclusionList);
        }
        
    }

}
