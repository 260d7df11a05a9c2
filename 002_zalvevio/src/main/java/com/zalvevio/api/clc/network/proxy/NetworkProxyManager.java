package com.zalvevio.api.clc.network.proxy;

/**
 * NetworkProxyManager or actually NetworkProxySelectorManager.
 * Manages exclusion lists of hosts that are connected to directly,
 * past the proxy.
 */
public interface NetworkProxyManager {

    /**
     * Creates a new empty NetworkProxyExclusionList for the proxy manager,
     * and then returns it to the client.
     * When activted, all the hosts in the list will go past the proxy. 
     * @return the newly created NetworkProxyExclusionList, it already activated.
     */
    public NetworkProxyExclusionList createProxyExclusionList();
    
    /**
     * Removes the given NetworkProxyExclusionList from the proxy manager.
     * Lists not created by this manager are ignored.
     * @param proxyExclusionList
     */
    public void deleteProxyExclusionList(NetworkProxyExclusionList proxyExclusionList);
    
    /**
     * This NetworkProxyExclusionList is a collection of hosts. Each of the hosts
     * are regular expressions just as REgexpPools excepts works.
     * The implementation should always try to accept the regular expression.
     */
    public interface NetworkProxyExclusionList {
        
        /**
         * Add a new host to the NetworkProxyExclusionList, and then return true
         * if success else false, could occur from wrong regular expression.
         * @param hostName the host name as a regular expresssion
         * @return true if success else false
         */
        public boolean addExcludedHost(String hostName);
        
        /**
         * Removes a host name from the NetworkProxyExclusionList.
         * @param hostName
         */
        public void removeExcludedHost(String hostName);
        
    }
}
