/*
 * Describes a kind of feature track by a display name and a set of feature type strings, where an
 * empty set accepts every feature. Static factories build types from type sets, merge several
 * types into one and restrict a type to a subset of its types, keeping a custom name and otherwise
 * deriving one. typeChecks filters features by that set. equals and hashCode use both name and
 * set, while equalName compares names only. Serialization goes through FeatureTrackTypeValue: the
 * resolvable creates a blank instance that restoreState then fills.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.FeatureTrackTypeValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Represents the type of a track of features.
 * 
 */
public final class FeatureTrackType extends AbstractTrackType<Feature> implements Replaceable {

	/**
	 * Returns a new blank instance each time, so a restored type equals a constant by equals but
	 * is never the same object.
	 */
	public static final Resolvable resolvable = new Resolvable() {
		@Override
		public Replaceable getReplaceable() {
			return new FeatureTrackType();
		}

		@Override
		public Class<?> getValueObjectClass() {
			return FeatureTrackTypeValue.class;
		}
	};

	/**
	 * Each of these constants uses one feature type as both its name and its only type, so
	 * typeChecks accepts only features of that type.
	 */
	public static final FeatureTrackType VARIATION = new FeatureTrackType(FeatureTypes.VARIATION,
			FeatureTypes.VARIATION);

	public static final FeatureTrackType GENE = new FeatureTrackType(FeatureTypes.GENE, FeatureTypes.GENE);

	public static final FeatureTrackType CDS = new FeatureTrackType(FeatureTypes.CDS, FeatureTypes.CDS);

	public static final FeatureTrackType MRNA = new FeatureTrackType(FeatureTypes.MRNA, FeatureTypes.MRNA);

	public static final FeatureTrackType EXON = new FeatureTrackType(FeatureTypes.EXON, FeatureTypes.EXON);

	public static final FeatureTrackType SNP = new FeatureTrackType(FeatureTypes.SNP, FeatureTypes.SNP);

	public static final FeatureTrackType DIP = new FeatureTrackType(FeatureTypes.DIP, FeatureTypes.DIP);

	public static final FeatureTrackType PEAK = new FeatureTrackType(FeatureTypes.PEAK, FeatureTypes.PEAK);

	public static final FeatureTrackType BINDING_SITE = new FeatureTrackType(FeatureTypes.BINDING_SITE,
			FeatureTypes.BINDING_SITE);

	/**
	 * The empty type set makes typeChecks accept any feature. of, merge and subset return this
	 * constant for empty input.
	 */
	public static final FeatureTrackType ANY = new FeatureTrackType("Unspecified");

	/**
	 * Here the empty set only supplies the name that getMrnaLikeType reuses.
	 */
	public static final FeatureTrackType MRNA_LIKE = new FeatureTrackType("Mature RNA (aggregated)");

	/**
	 * Gene counterpart of MRNA_LIKE: a type of aggregated gene-like features, compared by name
	 * only.
	 */
	public static final FeatureTrackType GENE_LIKE = new FeatureTrackType("Gene (aggregated)");

	/**
	 * The result has the name of MRNA_LIKE but the given types, so equalName with MRNA_LIKE is
	 * true while equals is false. The set is kept by reference, not copied.
	 */
	public static FeatureTrackType getMrnaLikeType(Set<String> types) {
		if (types == null || types.isEmpty()) {
			throw new IllegalArgumentException("mRNA like type must contain at least one feature type");
		}
		return new FeatureTrackType(MRNA_LIKE.getName(), types);
	}

	/**
	 * Example: {"A"} gives name "A" with types {"A"}. Two or more types get a name joined with "/"
	 * by StringTools.
	 */
	public static FeatureTrackType of(Set<String> featureTypes) {
		if (featureTypes == null || featureTypes.size() == 0) {
			return ANY;
		} else if (featureTypes.size() == 1) {
			String featureType = featureTypes.iterator().next();
			return new FeatureTrackType(featureType, featureType);
		} else {
			return new FeatureTrackType(StringTools.concatenateSortedWithSeparator("/", featureTypes), featureTypes);
		}
	}

	/**
	 * Types with one shared name keep it: MRNA-like {A} and MRNA-like {B} merge into MRNA-like {A,
	 * B}. Different names fall back to the name derived by of. A single element is returned as the
	 * same instance.
	 */
	public static FeatureTrackType merge(Collection<FeatureTrackType> featureTrackTypes) {
		if (featureTrackTypes == null) {
			throw new NullPointerException("featureTrackTypes is null");
		}
		if (featureTrackTypes.isEmpty()) {
			return FeatureTrackType.ANY;
		} else if (featureTrackTypes.size() == 1) {
			return featureTrackTypes.iterator().next();
		} else {
			Set<String> featureTrackTypeNames = featureTrackTypes.stream().map(t -> t.getName())
					.collect(Collectors.toSet());
			Set<String> featureTypes = featureTrackTypes.stream().flatMap(t -> t.getFeatureTypes().stream())
					.collect(Collectors.toSet());
			if (featureTrackTypeNames.size() == 1) {
				String featureTrackTypeName = featureTrackTypeNames.iterator().next();
				return new FeatureTrackType(featureTrackTypeName, featureTypes);
			} else {
				return of(featureTypes);
			}
		}
	}

	/**
	 * A default-named type gets a name derived from the subset, whereas a custom name such as
	 * MRNA_LIKE's is kept.
	 */
	public static FeatureTrackType subset(FeatureTrackType featureTrackType, Set<String> subsetOfFeatureTypes) {
		if (featureTrackType == null) {
			throw new NullPointerException("featureTrackType is null");
		}
		if (subsetOfFeatureTypes == null) {
			throw new NullPointerException("subsetOfFeatureTypes is null");
		}
		if (!featureTrackType.getFeatureTypes().containsAll(subsetOfFeatureTypes)) {
			throw new IllegalArgumentException(
					"The subset must be a subset of the feature types in the feature track type. Set of feature types: "
							+ featureTrackType.getFeatureTypes() + ", subset: " + subsetOfFeatureTypes);
		}
		if (subsetOfFeatureTypes.isEmpty()) {
			return ANY;
		}

		if (hasDefaultName(featureTrackType)) {
			return of(subsetOfFeatureTypes);
		} else {
			return new FeatureTrackType(featureTrackType.getName(), subsetOfFeatureTypes);
		}
	}

	/**
	 * True when the name equals what of would derive from the same types. GENE gives true, and so
	 * does ANY, since of(empty) is ANY itself.
	 */
	private static boolean hasDefaultName(FeatureTrackType featureTrackType) {
		FeatureTrackType trackTypeWithDefaultName = of(featureTrackType.getFeatureTypes());
		return featureTrackType.equalName(trackTypeWithDefaultName);
	}

	/**
	 * Not final because restoreState assigns it after deserialization.
	 */
	private Set<String> featureTypes;

	/**
	 * The only feature type if there is exactly one, otherwise null.
	 */
	private transient String featureType;

	private FeatureTrackType(String name) {
		this(name, Collections.emptySet());
	}

	private FeatureTrackType(String name, String featureType) {
		this(name, Collections.singleton(featureType));
	}

	private FeatureTrackType(String name, Set<String> featureTypes) {
		super(name);
		this.featureTypes = featureTypes;
		initSingleton();
	}

	/**
	 * Must run after every assignment of featureTypes, since the transient cache is not
	 * serialized.
	 */
	private void initSingleton() {
		this.featureType = featureTypes.size() == 1 ? featureTypes.iterator().next() : null;
	}

	@Override
	public Class<FeatureTrack> getTrackInterface() {
		return FeatureTrack.class;
	}

	public Set<String> getFeatureTypes() {
		return featureTypes;
	}

	@Override
	public String getDescription() {
		return getName() + " annotations";
	}

	/**
	 * Checks the cached single type first, then treats an empty set as accept-all. Example: types
	 * {A, B} reject a feature of type C.
	 */
	@Override
	public boolean typeChecks(Feature feature) {
		if (featureType != null) {
			return featureType.equals(feature.getType());
		}
		if (featureTypes.isEmpty()) {
			return true;
		}
		return featureTypes.contains(feature.getType());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof FeatureTrackType)) {
			return false;
		}

		FeatureTrackType other = (FeatureTrackType) obj;
		return this.getName().equals(other.getName()) && this.featureTypes.equals(other.featureTypes);
	}

	@Override
	public int hashCode() {
		int result = 19;
		result = 31 * result + getName().hashCode();
		result = 31 * result + featureTypes.hashCode();
		return result;
	}

	/**
	 * Ignores feature types, and returns false for other TrackType classes even when names match.
	 */
	public boolean equalName(TrackType<?> other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof FeatureTrackType)) {
			return false;
		}
		return this.getName().equals(other.getName());
	}

	// replaceable methods

	private FeatureTrackType() {
		// for deserialization
	}

	/**
	 * Restores the superclass state and the types, then rebuilds the transient single-type cache.
	 */
	public void restoreState(Object o) throws ObjectStreamException {
		FeatureTrackTypeValue value = (FeatureTrackTypeValue) o;
		super.restoreStateAbstractTrackValue(value);
		this.featureTypes = value.featureTypes;
		initSingleton();
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		FeatureTrackTypeValue value = new FeatureTrackTypeValue();
		super.writeReplaceAbstractTrackType(value);
		value.featureTypes = this.featureTypes;
		return value;
	}
}
