package com.zalvevio.api.clc.base.transfer.cloud;

import com.zalvevio.api.base.util.clcurl.ClcCloudFileUrl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registry of cloud file providers.
 */
public class CloudFileProviderRegistry {

    /**
     * The singleton instance.
     */
    private static final CloudFileProviderRegistry INSTANCE = new CloudFileProviderRegistry();

    /**
     * Map from protocol to CloudFileProvider factories.
     */
    private final Map<String, CloudFileProviderFactory> providers = new HashMap<>();

    /**
     * Singleton should not be publicly instantiated.
     */
    private CloudFileProviderRegistry() {}

    /**
     * Get the registry instance.
     */
    public static CloudFileProviderRegistry getInstance() {
        // The same registry is always returned, so registrations made by one plugin are visible to
        // all callers.
        return INSTANCE;
    }

    /**
     * Register a cloud file provider.
     * @param protocol The protocol to register for (i.e. "s3")
     * @param factory The cloud file provider implementation to use for the protocol
     */
    public void register(String protocol, CloudFileProviderFactory factory) {
        synchronized (providers) {
            // Registering a protocol that is already present replaces its factory.
            providers.put(protocol, factory);
        }
    }

    /**
     * Deregister a cloud file provider.
     * @param protocol The protocol to deregister
     */
    public void deregister(String protocol) {
        synchronized (providers) {
            providers.remove(protocol);
        }
    }

    /**
     * Get all the providers that has been registered.
     * @return A collection of file transfer providers, based on the configuration values provided.
     */
    public Collection<CloudFileProvider> getProviders(CloudFileProviderConfiguration configuration) {
        List<CloudFileProvider> result;
        synchronized (providers) {
            result = new ArrayList<>();
            // HashMap iteration order is unspecified, so the providers come back in no fixed
            // order.
            for (Map.Entry<String, CloudFileProviderFactory> providerFactory : providers.entrySet()) {
                // Each factory gets only the configuration for its own protocol key. A new
                // provider is created on every call.
                CloudFileProvider provider = providerFactory.getValue().create(configuration.getProviderConfiguration(providerFactory.getKey()));
                // A factory may return null to opt out, for example when it has no usable
                // configuration; such providers are skipped.
                if (provider != null) {
                    result.add(provider);
                }
            }
        }

        return result;
    }

    /**
     * Is the cloud url a directory or a file? Directory urls end with a slash.
     */
    public static boolean isDirectory(ClcCloudFileUrl url) {
        // Only a trailing slash marks a directory. "data/" is a directory, while "data" is a file.
        return url.getResource().endsWith("/");
    }

    /**
     * Return the set of registered protocols.
     */
    public Set<String> getProtocols() {
        // Returns the map's live key view, so later registrations and deregistrations show up in
        // it.
        return providers.keySet();
    }

}
