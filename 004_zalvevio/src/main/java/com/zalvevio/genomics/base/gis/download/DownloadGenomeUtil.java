/*
 * Loads organism download descriptions from YAML into SourceOrganism objects and maps category
 * keys to display labels. createYaml configures SnakeYAML so that the document root becomes a
 * SourceOrganism and its chromosome and source lists hold typed entries. readOrganism parses a
 * stream and calls initGenome on the result. The OrNull and FromParameters variants open the
 * stream from a configuration source, return null for an empty path or an IOException, and always
 * close the stream.
 */
package com.zalvevio.genomics.base.gis.download;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.IOUtil;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.download.Source;
import com.zalvevio.api.clc.download.configuration.ConfigurationSource;
import com.zalvevio.genomics.base.gis.download.model.SourceChromosome;
import com.zalvevio.genomics.base.gis.download.model.SourceOrganism;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.TypeDescription;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public final class DownloadGenomeUtil {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "DownloadGenomeUtil");
    public static final int MAX_RETRIES = 3;

    /**
     * Keys recognised by categoryLabel, each paired with the label constant below it.
     */
    public static final String ANIMAL_MAMMAL_KEY = "animal_mammal";
    public static final String ANIMAL_OTHER_KEY = "animal_other";
    public static final String PLANT_KEY = "plant";
    public static final String OTHER_KEY = "other";
    
    public static final String ANIMAL_MAMMAL_LABEL = "Animal (mammals)";
    public static final String ANIMAL_OTHER_LABEL = "Animal (others)";
    public static final String PLANT_LABEL = "Plants";
    public static final String OTHER_LABEL = "Other";


    private DownloadGenomeUtil() {
        // no-op
    }

    /**
     * Built anew on each call; without the list type hints, entries of these properties would load
     * as plain maps instead of SourceChromosome or Source objects.
     */
    private static Yaml createYaml() {
        final Constructor sourceOrganismConstructor = new Constructor(SourceOrganism.class, new LoaderOptions());
        final TypeDescription sourceOrganismTypeDesc = new TypeDescription(SourceOrganism.class);
        // Ask snake-yaml to deserialize each "chromosomes" entry as a SourceChromosome.
        sourceOrganismTypeDesc.putListPropertyType("chromosomes", SourceChromosome.class);
        // Ask snake-yaml to deserialize each entry of the source lists as a Source.
        sourceOrganismTypeDesc.putListPropertyType("sequences", Source.class);
        sourceOrganismTypeDesc.putListPropertyType("geneAnnotation", Source.class);
        sourceOrganismTypeDesc.putListPropertyType("chromosomeBand", Source.class);
        sourceOrganismTypeDesc.putListPropertyType("variants", Source.class);
        sourceOrganismTypeDesc.putListPropertyType("hapmap", Source.class);
        sourceOrganismTypeDesc.putListPropertyType("thousandGenomes", Source.class);
        sourceOrganismConstructor.addTypeDescription(sourceOrganismTypeDesc);
        return new Yaml(sourceOrganismConstructor);
    }

    public static SourceOrganism readOrganism(InputStream in) {
        final Yaml yaml = createYaml();
        // The cast relies on the constructor's root type being SourceOrganism; initGenome is
        // called on every loaded organism before it is returned.
        SourceOrganism modifiedOrganism = (SourceOrganism) yaml.load(in);
        modifiedOrganism.initGenome();
        return modifiedOrganism;
    }

    public static SourceOrganism readOrganismOrNull(ConfigurationSource configurationSource, String relPath) {
        InputStream inputStream = null;
        try {
            // An empty or null path gives null before any stream is opened.
            if (StringTools.isEmptyOrNull(relPath)) {
                return null;
            }
            inputStream = configurationSource.asInputStream(relPath);
            return readOrganism(inputStream);
        } catch (IOException e) {
            LOGGER.error("Problem reading organism from: " + relPath, e);
            return null;
        } finally {
            IOUtil.silentClose(inputStream);
        }
    }

    public static SourceOrganism readOrganismFromParameters(DownloadGenomeParameters params) {
        final String relPath = params.getConfigurationPath();
        // The protocol key's value must be a ConfigurationSource, or the cast throws
        // ClassCastException.
        final ConfigurationSource configurationSource = (ConfigurationSource) params.protocolKey.get();
        return readOrganismOrNull(configurationSource, relPath);
    }

    /**
     * Unknown categories are returned unchanged, e.g. "plant" gives "Plants" but "fungi" stays
     * "fungi"; a null category makes the String switch throw NullPointerException.
     */
    public static String categoryLabel(String category) {
        switch (category) {
            case ANIMAL_MAMMAL_KEY: return ANIMAL_MAMMAL_LABEL;
            case ANIMAL_OTHER_KEY: return ANIMAL_OTHER_LABEL;
            case PLANT_KEY: return PLANT_LABEL;
            case OTHER_KEY: return OTHER_LABEL;
            default: return category;
        }
    }
}
