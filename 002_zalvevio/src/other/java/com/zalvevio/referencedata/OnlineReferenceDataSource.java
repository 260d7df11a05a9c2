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
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.slf4j.Logger;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.constructor.CustomClassLoaderConstructor;

public class OnlineReferenceDataSource implements Source<List<OnlineReferenceData>> {

	protected final static Logger logger = ClcLogger.getLogger(ClcLogger.Core, "DefaultOnlineReferenceDataSource");

	private String baseUrl;
	private String indexUrl;

	/**
	 * Creates a source for retrieving online reference metadata information from a base url.
	 *
	 * @param baseUrl the location to look for reference metadata in yaml format. The file
	 * 			YamlPaths.yamlDirectory(baseUrl) + "/index" should provide a list of names. Each element <i>name</i>
	 * 			in this list should have an index file named "name/reference_data/index" in the same directory,
	 * 			listing yaml file names. Each <i>filename</i> is read as yaml file from "baseUrl/filename.yaml".
	 */
	public OnlineReferenceDataSource(String baseUrl) {
		this.baseUrl = baseUrl;
		this.indexUrl = YamlPaths.yamlDirectory(baseUrl) + "/index";
	}

	/**
	 * Gets a list of the references provided by this source.
	 * If the source cannot be found, then the empty list is returned.
	 */
	@Override
	public List<OnlineReferenceData> get() {

		List<OnlineReferenceData> references = CreateList.of();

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
				url = new URL( YamlPaths.yamlDirectory(baseUrl) + "/" + set + "/reference_data/index");
				in.close();
				in = new Scanner(url.openStream());
				readDataFrom(in, references);
			}
		} catch (IOException e) {
			logger.warn("Error retrieving reference data from URL:" + url, e);
		} finally {
			if (in != null) {
				in.close();
			}
		}
		return references;
	}

	private void readDataFrom(Scanner in, List<OnlineReferenceData> references) {
		while (in.hasNext()) {
			String filename = in.nextLine();
			OnlineReferenceData reference = loadData(filename);
			if (reference != null) {
				references.add(reference);
				logger.debug("Read reference information '{}' for '{}'", reference, filename);
			} else {
				logger.debug("Could not read reference information for '{}'", filename);
			}
		}
	}

	private OnlineReferenceData loadData(String filename) {
		Yaml parser = createYamlParser();
		URL url = null;
		InputStream urlStream = null;
		try {
			url = new URL(baseUrl + "/" + filename + ".yaml");
			urlStream = url.openStream();
			return (OnlineReferenceData) parser.load(urlStream);
		} catch (IOException e) {
			logger.warn("Error reading reference information from URL: " + url, e);
			return null;
		} catch (Exception e) {
			logger.warn("Error reading reference information from URL: " + url, e);
			return null;
		} finally {
			IOUtil.silentClose(urlStream);
		}
	}

	private Yaml createYamlParser() {
		Constructor constructor = new CustomClassLoaderConstructor(OnlineReferenceData.class, ApplicationContext.PLUGIN_CLASS_LOADER);
		TypeDescription referenceDescription = new TypeDescription(OnlineReferenceData.class);
		referenceDescription.putListPropertyType("data", OnlineReferenceDataVersion.class);
		TypeDescription referenceVersionDescription = new TypeDescription(OnlineReferenceDataVersion.class);
		referenceVersionDescription.putListPropertyType("files", OnlineReferenceDataFile.class);
		constructor.addTypeDescription(referenceDescription);
		constructor.addTypeDescription(referenceVersionDescription);
		return new Yaml(constructor);
	}
}
