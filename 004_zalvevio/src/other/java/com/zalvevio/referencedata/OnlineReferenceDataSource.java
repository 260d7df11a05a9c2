/*
 * Downloads descriptions of online reference data from a server laid out as YAML indexes. get
 * reads a top-level list of version names, then each version's reference_data index, whose lines
 * name YAML documents that are loaded into OnlineReferenceData objects. Relative license and file
 * links in each document are then resolved against baseUrl. Failures are logged rather than
 * thrown: a failing index stops the scan but keeps earlier results, and a failing document is
 * skipped.
 */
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
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.slf4j.Logger;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.constructor.CustomClassLoaderConstructor;

/**
 * Reads reference data from an online source
 *
 */
public class OnlineReferenceDataSource implements Source<List<OnlineReferenceData>> {

	/**
	 * Logged under a fixed category name rather than the class, so its messages appear under that
	 * name.
	 */
	protected final static Logger logger = ClcLogger.getLogger(ClcLogger.Core, "DefaultOnlineReferenceDataSource");

	private String baseUrl;
	private String indexUrl;

	public OnlineReferenceDataSource(String baseUrl) {
		this.baseUrl = baseUrl;
		this.indexUrl = ReferenceYamlPaths.getYamlBaseUrl(baseUrl) + "/index";
	}
	@Override
	public List<OnlineReferenceData> get() {
		Scanner in = null;
		URL url = null;
		List<OnlineReferenceData> references = CreateList.of();
		try {
			List<String> versions = CreateList.of();
			url = new URL(indexUrl);
			in = new Scanner(url.openStream());

			while(in.hasNext()) {
				String version = in.nextLine();
				versions.add(version);
			}

			for (String version : versions) {
				// Unlike the set-versions source, each version's index sits under
				// "reference_data".
				String indexForVersion = ReferenceYamlPaths.getYamlBaseUrl(baseUrl) + "/" + version + "/reference_data/index";
				url = new URL(indexForVersion);
				// The previous Scanner is closed before the next stream opens, since the finally
				// block closes only the last one.
				in.close();
				in = new Scanner(url.openStream());
				readDataIndex(in, references);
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

	private void readDataIndex(Scanner in, List<OnlineReferenceData> referenceList) {
		// Each line is a path relative to baseUrl, not to the versioned YAML root.
		while(in.hasNext()) {
			String reference = in.nextLine();
			OnlineReferenceData referenceData = readData(reference);
			if (referenceData != null) {
				referenceList.add(referenceData);
				logger.debug("Read reference information '{}' for '{}'", referenceData, reference);
			} else {
				logger.debug("Could not read reference information for '{}'", reference);
			}
		}
	}

	private OnlineReferenceData readData(String reference) {
		Yaml yaml = createYaml();
		URL url = null;
		InputStream in = null;
		OnlineReferenceData o = null;
		try {
			url = new URL(baseUrl + "/" + reference + ".yaml");

			in = url.openStream();
			o = (OnlineReferenceData) yaml.load(in);
			// Link resolution runs inside the try, so a document lacking its data or files lists
			// also ends in a logged warning and a null result.
			return resolveFileLinks(o);
        }
		catch (IOException e) {
			logger.warn("Error reading reference information from URL: " + url , e);
		}
		catch (Exception e) {
			// Don't let any bad yaml for a single reference data to fail anything
			logger.warn("Error reading reference information from URL: " + url , e);
		} finally {
			IOUtil.silentClose(in);
		}
		return null;
	}

	private Yaml createYaml() {
		// Only these three class names may be resolved from YAML tags, and any other tag causes
		// ClassNotFoundException.
		final Set<String> knownTypes = new HashSet<>(Arrays.asList(
				OnlineReferenceData.class.getName(),
				OnlineReferenceDataVersion.class.getName(),
				OnlineReferenceDataFile.class.getName()));
		Constructor constructor = new CustomClassLoaderConstructor(OnlineReferenceData.class,
                ApplicationContext.PLUGIN_CLASS_LOADER) {
			@Override
			protected Class<?> getClassForName(String name) throws ClassNotFoundException {
				if (!knownTypes.contains(name)) {
					throw new ClassNotFoundException(name);
				}
				return super.getClassForName(name);
			}
		};
		// These descriptions give the list element types for "data" and "files", so untagged
		// entries become these classes.
		TypeDescription refData = new TypeDescription(OnlineReferenceData.class);
		refData.putListPropertyType("data", OnlineReferenceDataVersion.class);

		TypeDescription refDataVersion = new TypeDescription(OnlineReferenceDataVersion.class);
		refDataVersion.putListPropertyType("files", OnlineReferenceDataFile.class);

		constructor.addTypeDescription(refData);
		constructor.addTypeDescription(refDataVersion);

		return new Yaml(constructor);
	}

	private OnlineReferenceData resolveFileLinks(OnlineReferenceData o) {
		o.setLicense_url(resolveUrl(o.getLicense_url()));
		// Every file link in every version is rewritten in place, and the same object is returned.
		for (OnlineReferenceDataVersion v : o.getData()) {
			for (OnlineReferenceDataFile f : v.getFiles()) {
				f.setLink(resolveUrl(f.getLink()));
			}
		}
		return o;
	}

	private String resolveUrl(String s) {
		URL resolvedUrl;
		try {
			URL base;
			if(this.baseUrl.endsWith("/")) {
				base = new URL(this.baseUrl);
			} else {
				base = new URL(this.baseUrl + "/");
			}
			// Absolute links come back unchanged from this resolution.
			resolvedUrl = new URL(base, s);
			return resolvedUrl.toString();
		} catch (MalformedURLException e) {
			logger.warn("Error resolving URL: " + s, e);
			return s;
		}
	}
}
