package com.zalvevio.referencedata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IOUtil;
import com.zalvevio.api.clc.datatypes.referencedata.OnlineReferenceData;
import com.zalvevio.api.clc.datatypes.referencedata.OnlineReferenceDataFile;
import com.zalvevio.api.clc.datatypes.referencedata.OnlineReferenceDataVersion;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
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
 * Implementation of a Source for {@link OnlineReferenceData}s
 */
public class OnlineReferenceDataSource implements Source<List<OnlineReferenceData>> {

	protected final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "DefaultOnlineReferenceDataSource" );

	private String referenceDataUrl;

	public OnlineReferenceDataSource( String referenceDataUrl ){
		this.referenceDataUrl = referenceDataUrl;
	}

	@Override
	public List<OnlineReferenceData> get() {
    try {
      // The no-argument form fetches the archive itself, whereas get(Map) lets one fetched archive
      // be shared with the data set reader.
      return get(OnlineReferenceDataTools.readIndexFiles(referenceDataUrl));
    } catch (IOException e) {
      LOGGER.warn("Error retrieving reference data from URL: " + referenceDataUrl, e);
      return List.of();
    }
	}

	List<OnlineReferenceData> get(Map<String, String> indexFiles) {
		List<OnlineReferenceData> result = CreateList.of();
		try {
			List<String> organisms = CreateList.of();
      // The base path is "/yaml/<version>/" with a leading slash, the form of every key in the map
      // built from the zip entries.
      String basePath = OnlineReferenceDataTools.getYamlBaseDir("") + "/";
			if (!indexFiles.containsKey(basePath + "index")) {
				throw new IOException("Unable to location index");
			}
			try (Scanner scanner = new Scanner(indexFiles.get(basePath + "index"))) {
				while (scanner.hasNext()) { organisms.add(scanner.nextLine()); }
			}
			for ( String organism : organisms) {
				// An organism without this index is warned about and skipped; the other organisms
				// are still read.
				String path = basePath + organism + "/reference_data/index";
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
			LOGGER.warn("Error retrieving reference data from URL: " + referenceDataUrl, e);
		}
		return result;
	}

	/**
	 * Get YAML constructor used for reading reference data.
	 *
	 * @return constructor
	 */
	protected Constructor getConstructor() {
		return new CustomClassLoaderConstructor(OnlineReferenceData.class,
                                            ApplicationContext.PLUGIN_CLASS_LOADER, new LoaderOptions());
	}

	/**
	 * Extract information for an organism. Reads each reference file listed by the scanner and adds its data to the result.
	 * @param indexFiles the contents of the yaml index files (a zip file), mapping filename to contents
	 * @param scanner the organism's index, one reference file per line
	 * @param result list receiving the read data
	 */
	private void getOrganism(Map<String, String> indexFiles, Scanner scanner, List<OnlineReferenceData> result ) {
		// Entries are read until only whitespace is left. Result order follows organism order,
		// then line order within each index.
		while ( scanner.hasNext()) {
			String referenceFile = scanner.nextLine();
			OnlineReferenceData data = readReferenceInformation(indexFiles, referenceFile);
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
	private OnlineReferenceData readReferenceInformation(Map<String, String> indexFiles,
			String yamlFile) {
		Yaml yaml = initializeYaml();
		String path = null;
		InputStream openStream = null;
		try {
			path ="/" + yamlFile + ".yaml";
			if (indexFiles.containsKey(path)) {
				OnlineReferenceData load = yaml.load(indexFiles.get(path));
				// Links are resolved right after loading, so callers only see resolved links.
				return resolveReferenceInformation(load);
			} else {
				LOGGER.warn("Error retrieving reference information for: {}", path);
			}
		} catch ( Exception e ){
			LOGGER.warn("Error reading reference information from URL: " + path, e);
		} finally {
			IOUtil.silentClose(openStream);
		}
		return null;
	}

	/**
	 * Tells SnakeYAML the element types of generic lists: data holds OnlineReferenceDataVersion
	 * items, and files in each version holds OnlineReferenceDataFile items.
	 */
	private Yaml initializeYaml() {
		Constructor constructor = getConstructor();
		TypeDescription dataDesc = new TypeDescription( OnlineReferenceData.class );
		dataDesc.addPropertyParameters("data", OnlineReferenceDataVersion.class );
		TypeDescription filesDesc = new TypeDescription( OnlineReferenceDataVersion.class );
		filesDesc.addPropertyParameters("files", OnlineReferenceDataFile.class );
		constructor.addTypeDescription(dataDesc);
		constructor.addTypeDescription(filesDesc);
		return new Yaml(constructor);
	}

	/**
	 * Resolve relative URLs inside the data object.
	 *
	 * Resolves:
	 *
	 * - references to license URL
	 * - references to download links
	 *
	 * @param data
	 * @return data, but with resolved URLs
	 */
	private OnlineReferenceData resolveReferenceInformation(OnlineReferenceData data) {
		// Works in place on the loaded object. A null data or files list throws a
		// NullPointerException, which readReferenceInformation catches.
		data.setLicense_url(resolveLink(data.getLicense_url()));
		for ( OnlineReferenceDataVersion version : data.getData() ){
			for ( OnlineReferenceDataFile file : version.getFiles()){
				file.setLink( resolveLink(file.getLink()));
			}
		}
		return data;
	}

	private String resolveLink(String link) {
		try {
			URI referenceDataUri = new URI(referenceDataUrl);
			if ("r2".equals(referenceDataUri.getScheme())) {
				return OnlineReferenceDataTools.createR2Url(referenceDataUri, link);
			} else {
				URL base = new URL( referenceDataUrl.endsWith("/") ?  referenceDataUrl : referenceDataUrl + "/");
				URL url = new URL( base, link);
				return url.toString();
			}
		}
		catch ( MalformedURLException|URISyntaxException e ){
			LOGGER.warn("Error resolving URL: " + link, e);
		}
		// On a malformed URL, the link is returned unresolved.
		return link;
	}

}
