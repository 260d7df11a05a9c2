/*
 * Reads versioned reference data set descriptions from the archive map built by
 * OnlineReferenceDataTools.readIndexFiles. A top-level index lists organisms, and each organism's
 * reference_data_sets/index lists YAML file names. Each named file is parsed with SnakeYAML into
 * an OnlineReferenceDataSetVersions and appended to one shared result list. A missing per-organism
 * index or YAML file is logged and skipped, so the result can be partial; a missing top-level
 * index gives an empty list.
 */
package com.zalvevio.referencedata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IOUtil;
import com.zalvevio.api.clc.datatypes.referencedata.OnlineReferenceDataElement;
import com.zalvevio.api.clc.datatypes.referencedata.OnlineReferenceDataSetVersion;
import com.zalvevio.api.clc.datatypes.referencedata.OnlineReferenceDataSetVersions;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.slf4j.Logger;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.constructor.CustomClassLoaderConstructor;

/**
 *
 * Implementation of a Source for {@link OnlineReferenceDataSetVersions}s
 */
public class OnlineReferenceDataSetSource implements Source<List<OnlineReferenceDataSetVersions>> {

	protected final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, OnlineReferenceDataSetSource.class );

	private String referenceDataUrl;

	public OnlineReferenceDataSetSource( String referenceDataUrl){
		this.referenceDataUrl = referenceDataUrl;
	}

	@Override
	public List<OnlineReferenceDataSetVersions> get() {
    try {
      // Downloads the archive and delegates; a failed download logs a warning and returns an
      // immutable empty list.
      return get(OnlineReferenceDataTools.readIndexFiles(referenceDataUrl));
    } catch (IOException e) {
      LOGGER.warn("Error retrieving reference set data from URL:" + referenceDataUrl, e);
      return List.of();
    }
	}

	List<OnlineReferenceDataSetVersions> get(Map<String, String> indexFiles) {
		List<OnlineReferenceDataSetVersions> result = CreateList.of();
		try {
			List<String> organisms = CreateList.of();
      // An empty URL makes getYamlBaseDir return "/yaml/<version>", so for version v the top index
      // key is "/yaml/v/index". This matches the leading slash that parseIndex puts on every zip
      // entry name.
      String basePath = OnlineReferenceDataTools.getYamlBaseDir("") + "/";
			// Without the top-level index no organism can be found, so this exception goes
			// straight to the catch below and the still-empty result is returned.
			if (!indexFiles.containsKey(basePath + "index")) {
				throw new IOException("Unable to location index");
			}
			try (Scanner scanner = new Scanner(indexFiles.get(basePath + "index"))) {
				while (scanner.hasNext()) { organisms.add(scanner.nextLine()); }
			}
			for ( String organism : organisms) {
				// For organism x and version v this is "/yaml/v/x/reference_data_sets/index".
				String path = basePath + organism + "/reference_data_sets/index";
				if (!indexFiles.containsKey(path)) {
					LOGGER.warn("Error retrieving reference data from URL: {}, missing file {}", referenceDataUrl, path);
				} else {
					try (Scanner scanner = new Scanner(indexFiles.get(path))) {
						getOrganism(indexFiles, scanner, result);
					}
				}
			}
		}
		catch ( IOException e ){
			LOGGER.warn("Error retrieving reference set data from URL:" + referenceDataUrl, e);
		}
		return result;
	}

	/**
	 * Get YAML constructor used for reading reference data sets.
	 *
	 * @return constructor
	 */
	protected Constructor getConstructor() {
		// Classes named while parsing are loaded through the plugin class loader, with
		// OnlineReferenceDataSetVersions as the root type. The method is protected, so subclasses
		// can supply another constructor.
		return new CustomClassLoaderConstructor(OnlineReferenceDataSetVersions.class,
                                            ApplicationContext.PLUGIN_CLASS_LOADER, new LoaderOptions());
	}

	/**
	 * Extract information for an organism. Reads each reference file listed by the scanner and adds its data to the result.
	 * @param indexFiles the contents of the yaml index files (a zip file), mapping filename to contents
	 * @param scanner the organism's index, one reference file per line
	 * @param result list receiving the read data
	 */
	private void getOrganism(Map<String, String> indexFiles, Scanner scanner, List<OnlineReferenceDataSetVersions> result ) {
		// Reading stops once only whitespace remains. A null from the reader is logged at debug
		// level and skipped, so result only gains parsed entries, in line order.
		while ( scanner.hasNext()) {
			String referenceFile = scanner.nextLine();
			OnlineReferenceDataSetVersions data = readReferenceInformation(indexFiles, referenceFile);
			if ( data != null ){
				result.add(data);
				LOGGER.debug("Read reference information '{}' for '{}'", data, referenceFile );
			} else {
				LOGGER.debug("Could not read reference information for '{}'", referenceFile );
			}
		}
	}
	/**
	 * Read yaml from the index files
	 */
	private OnlineReferenceDataSetVersions readReferenceInformation(Map<String, String> indexFiles,
			String yamlFile) {
		Yaml yaml = initializeYaml();
		String path = null;
		InputStream openStream = null;
		try {
			// An index line n maps to the key "/n.yaml", so lines name archive entries without
			// their suffix. A missing key is warned about, and the method returns null.
			path ="/" + yamlFile + ".yaml";
			if (indexFiles.containsKey(path)) {
				return yaml.load(indexFiles.get(path));
			} else {
				LOGGER.warn("Error retrieving reference information for: {}", path);
			}
		} finally {
			IOUtil.silentClose(openStream);
		}
		return null;
	}

	/**
	 * Declares the element types of the generic list properties. With these, versions holds
	 * OnlineReferenceDataSetVersion items and each version's elements holds
	 * OnlineReferenceDataElement items, rather than plain maps.
	 */
	private Yaml initializeYaml() {
		Constructor constructor = getConstructor();
		TypeDescription dataSetDesc = new TypeDescription(OnlineReferenceDataSetVersions.class);
		dataSetDesc.addPropertyParameters("versions", OnlineReferenceDataSetVersion.class);
		TypeDescription versionDesc = new TypeDescription(OnlineReferenceDataSetVersion.class);
		versionDesc.addPropertyParameters("elements", OnlineReferenceDataElement.class);
		constructor.addTypeDescription(dataSetDesc);
		constructor.addTypeDescription(versionDesc);
		return new Yaml(constructor);
	}
}
