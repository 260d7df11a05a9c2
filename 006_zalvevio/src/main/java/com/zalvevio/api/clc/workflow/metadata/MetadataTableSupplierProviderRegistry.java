/*
 * Static, process-wide list of MetadataTableSupplierProvider instances; a provider registered
 * twice appears twice, and deregister removes one occurrence.
 */
package com.zalvevio.api.clc.workflow.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class MetadataTableSupplierProviderRegistry {

	private static final Collection<MetadataTableSupplierProvider> PROVIDERS = new ArrayList<>();
	
	public static void register(MetadataTableSupplierProvider provider) {
		PROVIDERS.add(provider);
	}
	
	public static void deregister(MetadataTableSupplierProvider provider) {
		PROVIDERS.remove(provider);
	}
	
	/**
	 * Returns a read-only view, so later register and deregister calls show through it.
	 */
	public static Collection<MetadataTableSupplierProvider> getProviders() {
		return Collections.unmodifiableCollection(PROVIDERS);
	}
}
