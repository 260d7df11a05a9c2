package com.zalvevio.genomics.base.gis.download;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.download.configuration.ConfigurationSource;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.genomics.base.gis.download.model.SourceOrganism;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Parameters for downloading a genome described by a configuration file. They select which parts
 * to fetch and where the reference sequence comes from.
 */
public class DownloadGenomeParameters extends AlgoParametersInterpreter {

    /**
     * Used to join variation names in setVariationDownloads. A name that itself contains a comma
     * cannot be told apart from two names in the joined string.
     */
    public static final String VARIATION_KEY_SEPARATORS = ",";
    /**
     * Mandatory path to the configuration file. The reference-track add check below reads it each
     * time a track is offered.
     */
    private final StringKey configPath = Keys.newStringKey(this, "config")
            .withOptionKey("config").labelled("Genome configuration").
                    describedAs("The configuration file containing the data location to download from").mandatory().done();
    
    /**
     * Hidden from the user and defaults to http.
     */
    public final EnumKey<ConfigurationSource> protocolKey = Keys.newEnumKey(this, "protocol", ConfigurationSource.class)
            .defaultsTo(ConfigurationSource.http).inGroup(ParameterGroup.HIDDEN)
            .labelled("The protocol from where to read the configuration file")
            .done();

    /**
     * Defaults to false. It only has an effect when the configuration defines gene annotations.
     */
    private final BooleanKey downloadGeneAnnotationsKey = Keys.newBooleanKey(this, "downloadGeneAnnotations")
            .withOptionKey("download-gene-annotations").defaultsTo(false).labelled("Download gene annotations").
                    describedAs("whether gene annotations shall be downloaded (if specified in the configuration file").optional().done();

    private final BooleanKey downloadChromosomeBandKey = Keys.newBooleanKey(this, "downloadChromosomeBand")
            .withOptionKey("download-chromosome-band").defaultsTo(false).labelled("Download chromosome band").
                describedAs("whether chromosome bands shall be downloaded (if specified in the configuration file)").optional().done();

    /**
     * Has no default, so the stored value may be null. getVariationDownload maps null to the empty
     * string.
     */
    private final StringKey downloadVariationsKey = Keys.newStringKey(this, "variants")
            .withOptionKey("download-variants").labelled("Variants to download").
                describedAs("comma-separated list of variants to download (as specified in the corresponding configuration file, e.g. 'COSMIC,dbsnp variations')").optional().done();

    private final BooleanKey downloadHapMapKey = Keys.newBooleanKey(this, "downloadHapMap")
            .withOptionKey("download-hapmap-variants").defaultsTo(false).labelled("Download HapMap variants").
                describedAs("whether HapMap variants shall be downloaded (if specified in the configuration file").optional().done();

    private final BooleanKey downloadThousandGenomesKey = Keys.newBooleanKey(this, "downloadThousandGenomes")
            .withOptionKey("download-1000-genomes-variants").defaultsTo(false).labelled("Download 1000 genomes variants").
                describedAs("whether 1000 Genomes variants  shall be downloaded (if specified in the configuration file").optional().done();

    /**
     * Optional, at most one SymbolTrack. The add check always reads the organism over http,
     * whatever protocolKey holds. If no organism can be read, any track is accepted. Otherwise a
     * track with an incompatible genome is rejected with a message naming the organism.
     */
    public final ClcObjectKey referenceParameterTrackKey = Keys.newClcObjectKey(this, "track").
        withOptionKey("reference-track").labelled("Reference track").describedAs("Select reference track for defining the genome").
        optional().withMultiplicity(1, 1).allowedTypesDescription("reference track").allowedType(SymbolTrack.class).
        allowAddWhen(new SelectionAddConstraint() {
            public void check(ClcObject[] alreadySelectedEntries, ClcObject[] clcObjectsToBeAdded, ClcObject newObjectToAdd, Target<String> errorMessage) {
                final SourceOrganism organism = DownloadGenomeUtil.readOrganismOrNull(ConfigurationSource.http, configPath.get());
                if (organism != null) {
                    // The cast relies on every object offered here being a Track.
                    if (!organism.getGenome().isCompatible(((Track<?>) newObjectToAdd).getGenome())) {
                        errorMessage.put("Please select a reference track for " + organism);
                    }
                }
            }
        }).
    done();
    
    /**
     * Defaults to DOWNLOAD. TRACK takes the sequence from an existing track, which
     * referenceParameterTrackKey selects.
     */
    public final EnumKey<ReferenceSource> referenceKey = Keys.newEnumKey(this, "reference", ReferenceSource.class).
        withOptionKey("reference").defaultsTo(ReferenceSource.DOWNLOAD).labelled("Reference").
        describedAs("Select where to get the reference from").optional().
    done();
                    

    /**
     * Lists all nine keys. A key left out of this container is not reset by setToDefault or
     * reported by getKeys.
     */
    protected final KeyContainer container =
             new KeyContainer(configPath, downloadGeneAnnotationsKey, downloadChromosomeBandKey, downloadVariationsKey, referenceKey, downloadHapMapKey, referenceParameterTrackKey, downloadThousandGenomesKey, protocolKey);


     public DownloadGenomeParameters(final AlgoParameters internal) {
        super(internal);
    }

     public void setConfigurationPath(final String path) {
        configPath.put(path);
    }


    public String getConfigurationPath() {
        return configPath.get();
    }
    
    @Override
    public void setToDefault() {
        container.setToDefault();
    }

    public Set<String> getKeys() {
        return container.getKeySet();
    }

    @Override
    public Collection<Key<?>> getKeyObjects() {
        return container.getKeys();
    }

    public String getClassKey() {
        return "com.zalvevio.genomics.base.gis.download.DownloadGenomeParameters";
    }

    /**
     * Specify whether gene annotations shall also be downloaded.<br/>
     * This setter specifies whether gene annotations shall also be downloaded by setting a corresponding key.<br/>
     * The download of gene annotations is dependent on the definition in the configuration file.
     *
     * @param prefs true if gene annotations shall be downloaded, false otherwise
     *
     * @see #setConfigurationPath(String)
     * @see #isDownloadGeneAnnotations()
     */
    public void setDownloadGeneAnnotations(final boolean prefs) {
        downloadGeneAnnotationsKey.put(prefs);
    }

    /**
     * Determines whether the algorithm shall also download available gene annotations.<br/>
     * This is false by default.
     *
     * @return true if gene annotations shall also be downloaded, false otherwise
     *
     * @see #setDownloadGeneAnnotations(boolean)
     */
    public boolean isDownloadGeneAnnotations() {
        return downloadGeneAnnotationsKey.get();
    }

    /**
     * Specify whether chromosome band shall also be downloaded.<br/>
     * This setter specifies whether chromosome band shall also be downloaded by setting a corresponding key.<br/>
     * The download of chromosome band is dependent on the definition in the configuration file.
     *
     * By default the chromosome band download is disabled
     *
     * @param prefs true if chromosome band shall be downloaded, false otherwise
     *
     * @see #setConfigurationPath(String)
     * @see #isDownloadChromosomeBand()
     */
    public void setDownloadChromosomeBand(final boolean prefs) {
        downloadChromosomeBandKey.put(prefs);
    }

    /**
     * Determines whether the algorithm shall also download available chromosome band.<br/>
     * This is false by default.
     *
     * @return true if chromosome band shall also be downloaded, false otherwise
     *
     * @see #setDownloadChromosomeBand(boolean)
     */
    public boolean isDownloadChromosomeBand() {
        return downloadChromosomeBandKey.get();
    }

    /**
     * Specify which variations shall also be download.<br/>
     * The variations shall be provided as comma separated list of variations. Only the ones that are
     * defined in the configuration will be downloaded.
     *
     * @param prefsVarDown comma separated list of the variations that shall be downloaded (if available)
     */
    public void setVariationDownload(final String prefsVarDown) {
        downloadVariationsKey.put(prefsVarDown);
    }

    /**
     * Specify which variations shall also be download.<br/>
     * The variations shall be provided as a collection of strings representing the variations that
     * shall be downloaded.
     *
     * It will get transformed into the comma separated string.
     *
     * @param prefsVarDowns the variations that shall be downloaded
     *
     * @see #setVariationDownload(String)
     */
    public void setVariationDownloads(final Collection<String> prefsVarDowns) {
        // For example, ["COSMIC", "dbsnp variations"] becomes "COSMIC,dbsnp variations". An empty
        // collection gives "". A null collection stores null, which the getter reports as "".
        setVariationDownload(StringUtils.join(prefsVarDowns, VARIATION_KEY_SEPARATORS));
    }

    /**
     * Returns the string representation of the comma separated variation keys to be downloaded.<br/>
     * The key can be parsed with the same separator into a list of strings.
     *
     * @return comma separated list of variation keys or the empty string if null is set
     *
     * @see #setVariationDownload(String)
     */
    public String getVariationDownload() {
        // Never returns null.
        return downloadVariationsKey.get() == null ?  "" : downloadVariationsKey.get();
    }

    public void setDownloadHapMap(final boolean prefsHapMapDown) {
        downloadHapMapKey.put(prefsHapMapDown);
    }
    
    public boolean isDownloadHapMap() {
        return downloadHapMapKey.get();
    }

    public void setReferenceTrack(final Track<?> ref) {
        referenceParameterTrackKey.putClcObject(ref);
    }

    public SymbolTrack getReferenceTrack(final ApplicationContext appContext) {
        // The cast relies on the stored object being a SymbolTrack, as the key's allowed type
        // requires for selections. setReferenceTrack itself accepts any Track.
        return (SymbolTrack)referenceParameterTrackKey.getClcObject(appContext);
    }

    public void setDownloadThousandGenomes(final boolean prefsThousandDown) {
        downloadThousandGenomesKey.put(prefsThousandDown);
    }
    
    public boolean isDownloadThousandGenomes() {
        return downloadThousandGenomesKey.get();
    }

}
