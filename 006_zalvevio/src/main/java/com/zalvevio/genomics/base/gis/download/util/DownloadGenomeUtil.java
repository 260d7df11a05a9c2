/*
 * Reads a downloadable organism description from YAML and maps classification keys to display
 * captions. The parameters overload takes the configuration path and source from
 * DownloadGenomeParameters and passes them to the source-and-path overload. That overload opens
 * the stream and hands it to readOrganism, which parses it with a Yaml built by initYaml and then
 * calls initGenome on the result. An empty or null path, or an IOException while reading, gives
 * null instead of an organism.
 */
package com.zalvevio.genomics.base.gis.download.util;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.download.Source;
import com.zalvevio.api.clc.download.configuration.ConfigurationSource;
import com.zalvevio.genomics.base.gis.download.DownloadGenomeParameters;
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
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core,
            "DownloadGenomeUtil");

    public static final int MAXIMAL_DOWNLOAD_THREAD_COUNT = 3;

    public static final String MAMMAL = "animal_mammal";
    public static final String ANIMAL_OTHER = "animal_other";
    public static final String PLANT = "plant";
    public static final String OTHER = "other";

    public static final String MAMMAL_CAPTION = "Animal (mammals)";
    public static final String ANIMAL_OTHER_CAPTION = "Animal (others)";
    public static final String PLANT_CAPTION = "Plants";
    public static final String OTHER_CAPTION = "Other";

    private DownloadGenomeUtil() {
        // hide
    }

    /**
     * Registering the property parameter types makes SnakeYAML build the entries under these
     * properties as SourceChromosome or Source objects rather than plain maps, so the loaded
     * SourceOrganism holds typed values.
     */
    private static Yaml initYaml() {
        Constructor constructor = new Constructor(SourceOrganism.class, new LoaderOptions());
        TypeDescription organism = new TypeDescription(SourceOrganism.class);
        organism.addPropertyParameters("chromosomes", SourceChromosome.class);
        organism.addPropertyParameters("sequences", Source.class);
        organism.addPropertyParameters("geneAnnotation", Source.class);
        organism.addPropertyParameters("chromosomeBand", Source.class);
        organism.addPropertyParameters("variants", Source.class);
        organism.addPropertyParameters("hapmap", Source.class);
        organism.addPropertyParameters("thousandGenomes", Source.class);
        constructor.addTypeDescription(organism);
        return new Yaml(constructor);
    }

    /**
     * A new Yaml is built on each call, and initGenome runs on the parsed organism before it is
     * returned. The stream is not closed here; the caller owns it.
     */
    public static SourceOrganism readOrganism(InputStream stream) {
        Yaml yaml = initYaml();
        final SourceOrganism organism = yaml.load(stream);
        organism.initGenome();

        return organism;

    }

    /**
     * The try-with-resources closes the stream whether parsing succeeds or not. An IOException is
     * logged and falls through to the final null, so callers must handle null both for a missing
     * path and for a failed read.
     */
    public static SourceOrganism from(ConfigurationSource source, String httpPath) {
        if (StringTools.isEmptyOrNull(httpPath)) {
            return null;
        }
        try (InputStream in = source.asInputStream(httpPath)) {
            return readOrganism(in);

        } catch (IOException e) {
            LOGGER.error("Problem reading organism from: " + httpPath, e);
        }
        return null;
    }

    public static SourceOrganism from(DownloadGenomeParameters parameters) {
        String configurationPath = parameters.getConfigurationPath();
        ConfigurationSource configurationSource = parameters.protocolKey.get();
        return from(configurationSource, configurationPath);
    }

    /**
     * Unknown keys come back unchanged as their own caption. A null key throws
     * NullPointerException, because switch on a String dereferences it.
     */
    public static String getClassificationCaption(String classification) {
        switch (classification) {
            case MAMMAL:
                return MAMMAL_CAPTION;
            case ANIMAL_OTHER:
                return ANIMAL_OTHER_CAPTION;
            case PLANT:
                return PLANT_CAPTION;
            case OTHER:
                return OTHER_CAPTION;
            default:
                return classification;
        }
    }
}
