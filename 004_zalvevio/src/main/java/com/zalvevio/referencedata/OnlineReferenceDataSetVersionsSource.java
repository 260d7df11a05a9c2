/*
 * Fetches the list of reference data set versions from an online server laid out as YAML indexes.
 * get reads a top-level index of version names, then reads each version's index, whose lines name
 * YAML documents. Each document is loaded into an OnlineReferenceDataSetVersions and collected.
 * Network failures are logged, not thrown, so callers receive whatever was gathered before the
 * failure, possibly an empty list.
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
import com.zalvevio.api.clc.datatypes.referencedata.OnlineReferenceDataVersion;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.slf4j.Logger;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.constructor.CustomClassLoaderConstructor;

public class OnlineReferenceDataSetVersionsSource implements Source<List<OnlineReferenceDataSetVersions>> {

    protected final static Logger logger = ClcLogger.getLogger(ClcLogger.Core, OnlineReferenceDataSetVersionsSource.class);

    private String baseUrl;
    private String indexUrl;

    public OnlineReferenceDataSetVersionsSource(String baseUrl) {
        this.baseUrl = baseUrl;
        this.indexUrl = ReferenceYamlPaths.getYamlBaseUrl(baseUrl) + "/index";
    }

    @Override
    public List<OnlineReferenceDataSetVersions> get() {
        Scanner in = null;
        URL url = null;

        // Created before the try so that entries read before an IOException are still returned.
        List<OnlineReferenceDataSetVersions> referenceSets = CreateList.of();
        try {
            List<String> versions = CreateList.of();
            url = new URL(indexUrl);
            in = new Scanner(url.openStream());

            // Every line of the top-level index is kept as a version name, and all are read before
            // any per-version index is opened, because the same Scanner variable is reused below.
            while(in.hasNext()) {
                String version = in.nextLine();
                versions.add(version);
            }

            for (String version : versions) {
                String indexForVersion = ReferenceYamlPaths.getYamlBaseUrl(baseUrl) + "/" + version + "/reference_data_sets/index";
                url = new URL(indexForVersion);
                // The previous Scanner is closed before being replaced, since the finally block
                // closes only the last one.
                in.close();
                in = new Scanner(url.openStream());
                readVersionIndex(in, referenceSets);
            }
        } catch (IOException e) {
            logger.warn("Error retrieving reference set data from URL:" + url, e);
        } finally {
            if (in != null) {
                in.close();
            }
        }

        return referenceSets;
    }

    private void readVersionIndex(Scanner in, List<OnlineReferenceDataSetVersions> referenceSets) {
        // Each line is a path relative to baseUrl, not to the versioned YAML root, and lines whose
        // document fails to load are logged and skipped.
        while(in.hasNext()) {
            String reference = in.nextLine();
            OnlineReferenceDataSetVersions referenceData = readVersions(reference);
            if (referenceData != null) {
                referenceSets.add(referenceData);
                logger.debug("Read reference information '{}' for '{}'", referenceData, reference);
            } else {
                logger.debug("Could not read reference information for '{}'", reference);
            }
        }
    }

    private OnlineReferenceDataSetVersions readVersions(String reference) {
        Yaml yaml = createYaml();
        URL url = null;
        InputStream in = null;
        OnlineReferenceDataSetVersions o = null;
        try {
            url = new URL(baseUrl + "/" + reference + ".yaml");

            in = url.openStream();
            o = (OnlineReferenceDataSetVersions) yaml.load(in);
        } catch (IOException e) {
            logger.warn("Error reading reference information from URL: " + url , e);
        } finally {
            IOUtil.silentClose(in);
        }
        return o;
    }

    private Yaml createYaml() {
        // Only these four class names may be resolved from YAML tags; getClassForName rejects any
        // other tag with ClassNotFoundException, which limits the classes a remote document can
        // instantiate.
        final Set<String> knownTypes = new HashSet<>(Arrays.asList(
                OnlineReferenceDataSetVersions.class.getName(),
                OnlineReferenceDataSetVersion.class.getName(),
                OnlineReferenceDataVersion.class.getName(),
                OnlineReferenceDataElement.class.getName()));
        Constructor constructor = new CustomClassLoaderConstructor(OnlineReferenceDataSetVersions.class,
                ApplicationContext.PLUGIN_CLASS_LOADER, new LoaderOptions()) {
            @Override
            protected Class<?> getClassForName(String name) throws ClassNotFoundException {
                if (!knownTypes.contains(name)) {
                    throw new ClassNotFoundException(name);
                }
                return super.getClassForName(name);
            }
        };
        // These type descriptions tell SnakeYAML the element type of the "versions" and "elements"
        // lists, so untagged list items become these classes instead of maps.
        TypeDescription version = new TypeDescription(OnlineReferenceDataSetVersions.class);
        version.putListPropertyType("versions", OnlineReferenceDataSetVersion.class);

        TypeDescription refData = new TypeDescription(OnlineReferenceDataVersion.class);
        refData.putListPropertyType("elements", OnlineReferenceDataElement.class);

        constructor.addTypeDescription(version);
        constructor.addTypeDescription(refData);

        return new Yaml(constructor);
    }
}
