package com.zalvevio.referencedata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IOUtil;
import com.zalvevio.api.clc.datatypes.referencedata.OnlineReferenceDataElement;
import com.zalvevio.api.clc.datatypes.referencedata.OnlineReferenceDataSetVersion;
import com.zalvevio.api.clc.datatypes.referencedata.OnlineReferenceDataSetVersions;
import com.zalvevio.api.clc.datatypes.referencedata.OnlineReferenceDataVersion;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.slf4j.Logger;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.constructor.CustomClassLoaderConstructor;

/**
 * A source for reading reference sets from the online repository.
 * <p>
 * This is a source, meaning that the contents are updated each time the get method is called.
 */
public class OnlineReferenceDataSetSource implements Source<List<OnlineReferenceDataSetVersions>> {

	protected final static Logger logger = ClcLogger.getLogger(ClcLogger.Core, OnlineReferenceDataSetSource.class);

	private String baseUrl;
	private String indexUrl;

	/**
	 * Creates a source for retrieving reference set version information from a base url.
	 * @param baseUrl the location to look for reference set metadata in yaml format. The file
	 * YamlPaths.yamlDirectory(baseUrl) + "/index" should provide a list of names. Each element <i>name</i> in this
	 * list should have an index file named "name/reference_data_sets/index" in the same directory, listing file
	 * names. Each <i>filename</i> in such an index is read from "baseUrl/filename.yaml" in yaml format.
	 */
	public OnlineReferenceDataSetSource(String baseUrl) {
		this.baseUrl = baseUrl;
		this.indexUrl = YamlPaths.yamlDirectory(baseUrl) + "/index";
	}

	/**
	 * Gets a list of the reference set versions provided by this source.
	 * If the source cannot be found, then the empty list is returned.
	 */
	@Override
	public List<OnlineReferenceDataSetVersions> get() {

		List<OnlineReferenceDataSetVersions> references = CreateList.of();

		Scanner in = null;
		URL url = null;
		try {
			List<String> sets = CreateList.of();
			url = new URL(indexUrl);
			in = new Scanner(url.openStream());
			while (in.hasNext()) {
				sets.add(in.nextLine());
			}

			for (String set : sets) {
				url = new URL(YamlPaths.yamlDirectory(baseUrl) + "/" + set + "/reference_data_sets/index");
				in.close();
				in = new Scanner(url.openStream());
				readVersionsFrom(in, references);
			}
		} catch (IOException e) {
			logger.warn("Error retrieving reference set data from URL:" + url, e);
		} finally {
			if (in != null) {
				in.close();
			}
		}
		return references;
	}

	private void readVersionsFrom(Scanner in, List<OnlineReferenceDataSetVersions> references) {
		while (in.hasNext()) {
			String filename = in.nextLine();
			OnlineReferenceDataSetVersions versions = loadVersions(filename);
			if (versions != null) {
				references.add(versions);
				logger.debug("Read reference information '{}' for '{}'", versions, filename);
			} else {
				logger.debug("Could not read reference information for '{}'", filename);
			}
		}
	}

	private OnlineReferenceDataSetVersions loadVersions(String filename) {
		Yaml parser = createYamlParser();
		URL url = null;
		InputStream urlStream = null;
		try {
			url = new URL(baseUrl + "/" + filename + ".yaml");
			urlStream = url.openStream();
			return (OnlineReferenceDataSetVersions) parser.load(urlStream);
		} catch (IOException e) {
			logger.warn("Error reading reference information from URL: " + url, e);
			return null;
		} finally {
			IOUtil.silentClose(urlStream);
		}
	}

	private Yaml createYamlParser() {
		Constructor constructor = new CustomClassLoaderConstructor(OnlineReferenceDataSetVersions.class, ApplicationContext.PLUGIN_CLASS_LOADER);
		TypeDescription referenceSetDescription = new TypeDescription(OnlineReferenceDataSetVersions.class);
		referenceSetDescription.putListPropertyType("versions", OnlineReferenceDataSetVersion.class);
		TypeDescription referenceVersionDescription = new TypeDescription(OnlineReferenceDataVersion.class);
		referenceVersionDescription.putListPropertyType("elements", OnlineReferenceDataElement.class);
		constructor.addTypeDescription(referenceSetDescription);
		constructor.addTypeDescription(referenceVersionDescription);
		return new Yaml(constructor);
	}
}
