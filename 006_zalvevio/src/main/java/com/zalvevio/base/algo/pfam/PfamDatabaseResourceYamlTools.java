/*
 * Finds the published Pfam database descriptions and picks the newest one. getLatest builds a
 * remote YAML location under the current root plus a format-version segment. retrieveOrThrow
 * fetches every description there and turns connection errors, parse errors or an empty result
 * into exceptions. Each YAML document is parsed into a resource with its defaults filled, and the
 * one with the highest version is returned.
 */
package com.zalvevio.base.algo.pfam;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.download.configuration.ConfigurationLocation;
import com.zalvevio.api.clc.download.configuration.ConfigurationParser;
import com.zalvevio.api.clc.download.configuration.RemoteHttpConfigurationLocation;
import com.zalvevio.api.clc.download.configuration.YamlTools;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class PfamDatabaseResourceYamlTools {

	static final String PFAM_YAML_VERSION = "1";
	static final String PUBLISHED_RESOURCES = "https://plugins.vendor.example/pfamresources";
	/**
	 * Not final, so code in this package can point getLatest at a different root; it starts at the
	 * published root.
	 */
	static String yamlRoot = PUBLISHED_RESOURCES;


	public static ConfigurationLocation<PfamDatabaseResource> getConfigurationLocation(String yamlRoot) {
		ConfigurationParser<PfamDatabaseResource> configurationParser = (input, name, context) -> parseYaml(input);
		// For a root R and version "1" the location is R/1, and only files ending in ".yaml" are
		// read from it.
		String configurationRoot = yamlRoot + '/' + PFAM_YAML_VERSION;
		ConfigurationLocation<PfamDatabaseResource> location = new RemoteHttpConfigurationLocation<>(configurationParser, configurationRoot, ".yaml");
		return location;
	}

	private static PfamDatabaseResource getLatest(Collection<PfamDatabaseResource> resources) {
		// Collections.max throws on an empty collection, but getLatest passes it the output of
		// retrieveOrThrow, which is never empty.
		return Collections.max(resources, Comparator.comparing(PfamDatabaseResource::getVersion));
	}


	public static PfamDatabaseResource getLatest() throws AlgoException {
		return getLatest(retrieveOrThrow(getConfigurationLocation(yamlRoot), "Error downloading Pfam database information"));
	}


	
	private static <T> List<T> retrieveOrThrow(ConfigurationLocation<T> configurationLocation, String errorString) throws AlgoException {
		// The message must be non-blank and must not end in a period, because each failure branch
		// appends ". " and more detail to it.
		assert !Null.isEmpty(errorString) && !errorString.trim().endsWith(".");
		List<T> databases;
		try {
			databases = configurationLocation.retrieve();
		} catch (RuntimeException ex) {
			throw new AlgoWarningException(errorString + ". " + IterableTools.toString(configurationLocation.getConnectionErrors(), ", "), ex);
		}
		// Checks run in order: connection errors, then parse errors, then empty data. Connection
		// trouble raises the warning subtype, while unreadable files or no data raise a plain
		// AlgoException.
		if (!configurationLocation.getConnectionErrors().isEmpty() ) {
			throw new AlgoWarningException(errorString + ". " + IterableTools.toString(configurationLocation.getConnectionErrors(), ", "));
		}
		if (!configurationLocation.getParseErrors().isEmpty()) {
			throw new AlgoException(errorString + ". The following files could not be read - please check your log for further information: " + IterableTools.toString(configurationLocation.getParseErrors(), ", "));
		}
		if (Null.isEmpty(databases)) {
			throw new AlgoException(errorString + ". The location did not contain any data.");
		}
		return databases;
	}

	private static PfamDatabaseResource parseYaml(InputStream input) {
		PfamDatabaseResource res = YamlTools.parse(input, PfamDatabaseResource.class);
		// Defaults are applied at parse time, so every resource has them before getLatest compares
		// versions.
		res.fillDefaults();
		return res;
	}
}
