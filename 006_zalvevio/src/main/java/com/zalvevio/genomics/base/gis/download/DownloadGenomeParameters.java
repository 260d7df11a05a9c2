/*
 * Declares the genome download parameters as typed keys over an AlgoParameters store, with getters
 * and setters that read and write those keys. Each key is built with the Keys builders and bound
 * to this interpreter. All keys are then gathered into one KeyContainer, which handles defaults
 * and key listing. The reference-track key has an add constraint that reads the current
 * configuration path, resolves the organism and rejects incompatible tracks, so the path should be
 * set before a track is picked. Variation names are kept as one comma-joined string.
 */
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
import com.zalvevio.genomics.base.gis.download.util.DownloadGenomeUtil;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DownloadGenomeParameters extends AlgoParametersInterpreter {

	/**
	 * Joins the names in setVariationDownloads and is the delimiter expected inside the variants
	 * string.
	 */
	public static final String VARIATION_KEY_SEPARATORS = ",";

	/**
	 * The only key marked mandatory; the reference-track constraint also reads it to find the
	 * organism.
	 */
	private final StringKey configPath = Keys.newStringKey(this, "config")
			.withOptionKey("config").labelled("Genome configuration").describedAs("The configuration file containing the data location to download from").mandatory()
			.done();

	/**
	 * Hidden from the parameter UI and defaults to http when no protocol is given.
	 */
	public final EnumKey<ConfigurationSource> protocolKey = Keys.newEnumKey(this, "protocol", ConfigurationSource.class).defaultsTo(ConfigurationSource.http)
			.inGroup(ParameterGroup.HIDDEN)
			.labelled("The protocol from where to read the configuration file")
			.done();

	private final BooleanKey downloadGeneAnnotationsKey = Keys.newBooleanKey(this, "downloadGeneAnnotations")
		.withOptionKey("download-gene-annotations")
		.defaultsTo(false)
		.labelled("Download gene annotations")
		.describedAs("whether gene annotations shall be downloaded (if specified in the configuration file")
		.optional()
		.done();

	private final BooleanKey downloadChromosomeBandKey = Keys.newBooleanKey(this, "downloadChromosomeBand")
		.withOptionKey("download-chromosome-band")
		.defaultsTo(false)
		.labelled("Download chromosome band")
		.describedAs("whether chromosome bands shall be downloaded (if specified in the configuration file)")
		.optional()
		.done();

	/**
	 * Holds a single string, not a list; it may stay unset, which getVariationDownload turns into
	 * an empty string.
	 */
	private final StringKey downloadVariationsKey = Keys.newStringKey(this, "variants")
			.withOptionKey("download-variants")
			.labelled("Variants to download")
			.describedAs("comma-separated list of variants to download (as specified in the corresponding configuration file, e.g. 'COSMIC,dbsnp variations')")
			.optional()
			.done();

	private final BooleanKey downloadHapMapKey = Keys.newBooleanKey(this, "downloadHapMap")
			.withOptionKey("download-hapmap-variants")
			.defaultsTo(false)
			.labelled("Download HapMap variants")
			.describedAs("whether HapMap variants shall be downloaded (if specified in the configuration file")
			.optional()
			.done();

	private final BooleanKey downloadThousandGenomesKey = Keys.newBooleanKey(this, "downloadThousandGenomes")
			.withOptionKey("download-1000-genomes-variants")
			.defaultsTo(false)
			.labelled("Download 1000 genomes variants")
			.describedAs("whether 1000 Genomes variants  shall be downloaded (if specified in the configuration file")
			.optional()
			.done();

	/**
	 * Optional, but when given exactly one object, restricted to SymbolTrack, is allowed.
	 */
	public final ClcObjectKey referenceParameterTrackKey = Keys.newClcObjectKey(this, "track")
			.withOptionKey("reference-track")
			.labelled("Reference track")
			.describedAs("Select reference track for defining the genome")
			.optional()
			.withMultiplicity(1, 1)
			.allowedTypesDescription("reference track")
			.allowedType(SymbolTrack.class)
			.allowAddWhen(new SelectionAddConstraint() {
				@Override
				public void check(ClcObject[] inputObjects, ClcObject[] currentSelectedObjects, ClcObject candidateObject, Target<String> errorMessages) {
					// Resolves the organism on every candidate check, using the http configuration
					// source and whatever path is set at that moment.
					SourceOrganism organism = DownloadGenomeUtil.from(ConfigurationSource.http, configPath.get());
					// If no organism can be resolved, no error is added and the candidate is
					// accepted.
					if (organism != null) {
						// make sure that the track and the genome are compatible
						if (!organism.getGenome().isCompatible(((Track<?>)candidateObject).getGenome())) {
							// The message names the organism through its toString, e.g. "Please
							// select a reference track for " followed by that text.
							errorMessages.put("Please select a reference track for " + organism);
						}
					}
				}
			})
			.done();

	/**
	 * Defaults to DOWNLOAD; see Reference for the two choices.
	 */
	public final EnumKey<Reference> referenceKey = Keys.newEnumKey(this, "reference", Reference.class).withOptionKey("reference").defaultsTo(Reference.DOWNLOAD)
			.labelled("Reference").describedAs("Select where to get the reference from")
			.optional()
			.done();

	/**
	 * Declared after every key, so field initialization order ensures none of the keys is still
	 * null when the container is built.
	 */
	protected final KeyContainer container = new KeyContainer(
			configPath,
			downloadGeneAnnotationsKey,
			downloadChromosomeBandKey,
			downloadVariationsKey,
			referenceKey,
			downloadHapMapKey,
			referenceParameterTrackKey,
			downloadThousandGenomesKey,
			protocolKey
	);

	public DownloadGenomeParameters(AlgoParameters algoParameters) {
		super(algoParameters);
	}

	public void setConfigurationPath(String path) {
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

	/**
	 * A literal equal to this class's fully qualified name, so a subclass still returns the same
	 * key, unlike getClass().getName().
	 */
	public String getClassKey() {
		return "com.zalvevio.genomics.base.gis.download.DownloadGenomeParameters";
	}

	public void setDownloadGeneAnnotations(boolean downloadVariations) {
		this.downloadGeneAnnotationsKey.put(downloadVariations);
	}

	public boolean isDownloadGeneAnnotations() {
		return this.downloadGeneAnnotationsKey.get();
	}

	public void setDownloadChromosomeBand(boolean downloadChromosomeBand) {
		this.downloadChromosomeBandKey.put(downloadChromosomeBand);
	}

	public boolean isDownloadChromosomeBand() {
		return this.downloadChromosomeBandKey.get();
	}

	public void setVariationDownload(String variations) {
		this.downloadVariationsKey.put(variations);
	}

	/**
	 * With ["COSMIC", "dbsnp variations"] this stores "COSMIC,dbsnp variations"; an empty
	 * collection stores "".
	 */
	public void setVariationDownloads(Collection<String> variations) {
		setVariationDownload(StringUtils.join(variations, VARIATION_KEY_SEPARATORS));
	}

	/**
	 * An unset key gives "" instead of null, so callers can split the result without a null check.
	 */
	public String getVariationDownload() {
		return this.downloadVariationsKey.get() == null ? "" : this.downloadVariationsKey.get();
	}

	public void setDownloadHapMap(boolean selected) {
		this.downloadHapMapKey.put(selected);
	}

	public boolean isDownloadHapMap() {
		return this.downloadHapMapKey.get();
	}

	public void setReferenceTrack(Track<?> reference) {
		this.referenceParameterTrackKey.putClcObject(reference);
	}

	/**
	 * The cast relies on the key allowing only SymbolTrack objects.
	 */
	public SymbolTrack getReferenceTrack(ApplicationContext applicationContext) {
		return (SymbolTrack) referenceParameterTrackKey.getClcObject(applicationContext);
	}

	public void setDownloadThousandGenomes(boolean b) {
		this.downloadThousandGenomesKey.put(b);
	}

	public boolean isDownloadThousandGenomes() {
		return this.downloadThousandGenomesKey.get();
	}
}
