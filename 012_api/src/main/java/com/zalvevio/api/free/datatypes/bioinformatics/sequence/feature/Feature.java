package com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.Annotatable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.OpenPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.SimplePosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.lazyreference.EstimateSize;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequences.feature.FeatureValue;
import com.zalvevio.data.bioinformatics.sequences.feature.LeanFeatureValue;
import com.zalvevio.data.bioinformatics.sequences.feature.LeanSimpleFeatureValue;
import com.zalvevio.data.bioinformatics.sequences.feature.LeanSimpleVariantFeatureValue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Represents a single annotated sequence feature.
 */
public final class Feature implements Annotatable, Replaceable, Comparable<Feature>, SizeEstimateable {

    /**
     * writeReplace adds these to the strand byte to mark an open first or last position, and
     * restoreState subtracts them again. Example: plain strand 1 with both ends open is stored as
     * 1+3+6=10. Decoding stays unambiguous only while the plain strand byte lies between -1 and 1.
     */
    private static final byte FIRST_POS_OPEN_ADDER = 3;
    private static final byte LAST_POS_OPEN_ADDER = 6;

	/**
	 * Changing this value makes previously serialized Feature data unreadable.
	 */
	private static final long serialVersionUID = 1113110323258607344L;

	// Shared empty annotation array; it is compared by identity to skip unnecessary work.
	private static final Object[] NO_ANNOTATIONS = new Object[0];
	/**
	 * Fixed byte amounts used only by getEstimatedSizeInBytes.
	 */
	private static final int BASE_SIZE = 210;
	private static final int ANNOTATIONS_BASE_SIZE = 30;

	/** If set to true, the object is not allowed to be modified using the modification methods. */
	private transient boolean unmodifiable = false;


	/** Generate a set of reasonable featureIds.*/
	private static final AtomicLong COUNTER = new AtomicLong(~0xFFFFFFFFL & (System.currentTimeMillis() << 24));
	/**
	 * Ids come from one process-wide counter, so every new feature gets a distinct id within a
	 * run. The seed keeps the low 32 bits clear, so those bits start at zero.
	 */
	private long generateId() {
		return COUNTER.getAndIncrement();
	}

	/**
	 * equals and hashCode use only this id. Copies and derived features get a new id and are never
	 * equal to their source.
	 */
	private long featureId; // used to identify two features so that we can tell when two features really refer to the same

	private String name;
	private String type;
	private Region region;
	/**
	 * When set, writeReplace stores only the variant, and name, type, annotations and id are not
	 * kept.
	 */
	private Variant variant; // optimization, if this is a variant feature

	// Only set when reading old serialized data; converted to packedAnnotations in readObject
	private Map<Object, Object> annotation;

	/**
	 * Annotations field contains one or more annotations of the form:
	 * <br>
	 * { key1, value1, key2, value2, ...}
	 * <br>
	 * For instance:<br>
	 * { "NOTE":"Foo", "GENE":["abc1", "abc2"] }
	 * <br>
	 * would be stored in the field as the following array of objects:<br>
	 * { "NOTE", "Foo", "GENE", "abc1", "GENE", "abc2" }
	 * <br>
	 * Of course, the array might be longer than the number of key/value pairs,
	 * but this is not visible to the outside world.
	 *
	 * Only the part of the array indicated by annotationCount is filled with annotations.
	 */
	private Object[] packedAnnotations;
	/**
	 * Counts key/value pairs, not slots. Only the first 2*annotationCount slots are in use, and
	 * any slots after them are spare.
	 */
	private int annotationCount;

	/**
	 * Returns the live array trimmed to its used slots, so callers can loop over its full length.
	 * Callers must not write into it; every copying path clones it first.
	 */
	private Object[] getAnnotationsForReading() {
		trimAnnotations();
		return packedAnnotations;
	}

	/**
	 * Creates a feature wrapping the given variant.
	 */
	Feature(Variant v) {
		// The region spans the alteration's start to end with an undefined strand, and the feature
		// starts with no annotations.
		this("", new Region(v.getSequenceAlteration().getStart(), v.getSequenceAlteration().getEnd(), Region.Strand.UNDEFINED), "Variant", NO_ANNOTATIONS);
		this.variant = v;
	}

	/**
	 * Constructor that takes a name and a region, and sets the type to FeatureTypes.REGION.
	 * @param name the name of the feature
	 * @param region the sequence region associated with the feature
	 */
	public Feature(String name, Region region) {
		this(name, region, FeatureTypes.REGION, NO_ANNOTATIONS);
	}

	/**
	 * Constructor that takes a name, a region and a type.
	 * @param name the name of the feature
	 * @param region the sequence region associated with the feature
	 * @param type the type of feature
	 */
	public Feature(String name, Region region, String type) {
		this(name, region, type, NO_ANNOTATIONS);
	}

	public Feature(String name, Region region, String type, List<ClcKeyValue> annotations) {
		this(name, region, type, packAnnotations(annotations));
	}

	/**
	 * A String is replaced by a new String with equal content, and any other value, including
	 * null, is returned unchanged.
	 */
	private static <T> T getShortValue(T value) {
		if (value instanceof String)
			return (T)new String((String)value);
		else
			return value;
	}

	/**
	 * Each pair takes two consecutive slots, so 3 pairs give an array of length 6. An empty list
	 * returns the shared empty array, which addAnnotation replaces rather than writes into.
	 */
	private static Object[] packAnnotations(List<ClcKeyValue> annotation) {
		if (annotation.isEmpty()) {
			return NO_ANNOTATIONS;
		} else {
			Object[] annotations = new Object[2*annotation.size()];
			int done = 0;
			for (ClcKeyValue kv : annotation) {
				annotations[done++] = kv.getKey();
				annotations[done++] = getShortValue(kv.getValue());
			}
			return annotations;
		}
	}

	/**
	 * Map keys are unique, so each key appears at most once in the result.
	 */
	private static Object[] packAnnotations(Map<Object, Object> annotation) {
		if (annotation.isEmpty()) {
			return NO_ANNOTATIONS;
		} else {
			Object[] annotations = new Object[2 * annotation.size()];
			int done = 0;
			for (Map.Entry<Object, Object> entry : annotation.entrySet()) {
				annotations[done++] = entry.getKey();
				annotations[done++] = getShortValue(entry.getValue());
			}
			return annotations;
		}
	}

	/**
	 * Constructor that takes a name, a region, a type and an array of annotations.
	 * @param name the name of the feature
	 * @param region the sequence region associated with the feature
	 * @param type the type of feature
	 * @param annotations the feature annotations encoded as an array of key, value pairs
	 */
	private Feature(String name, Region region, String type, Object[] annotations) {
		// The name may be null, but region and type must not be.
		this.name = getShortValue(name);
		this.region = Objects.requireNonNull(region, "region");
		this.type = Objects.requireNonNull(type, "type");

		// The array is kept, not copied. Its whole length counts as used pairs, so it must have no
		// spare slots.
		this.packedAnnotations = annotations;
		this.annotationCount = annotations.length / 2;

		featureId = generateId();
	}


	/**
	 * Copy constructor for Feature class.
	 * @param f the feature to be copied
	 */
	public Feature(Feature f) {
		// strings are immutable now
		name = f.name;
		// regions are immutable now
		region = f.region;
		// this is immutable
		type = f.type;

		// do the annotations
		packedAnnotations = f.getAnnotationsForReading().clone();
		// The clone comes from the trimmed array, so its length equals 2*annotationCount. The copy
		// starts out modifiable.
		annotationCount = f.annotationCount;

		featureId = generateId();
	}


	/** Get the name of the feature.
	 * @return The name of the feature
	 */
	public String getName() {
		return name;
	}


	/** Set the name of the feature.
	 * @param name the name of the feature
	 */
	public void setName(String name) {
		checkModifiable();
		this.name = name;
	}


	/** Get the type of the feature.
	 * @return The type of the feature
	 */
	public String getType() {
		return type;
	}


	/** Set the type of the feature.
	 * @param type the type of the feature
	 */
	public void setType(String type) {
		checkModifiable();
		this.type = Objects.requireNonNull(type, "type");
	}


	/** Get the region of the feature.
	 * @return The region of the feature
	 */
	public Region getRegion() {
		return region;
	}


	/** Set the region of the feature.
	 * @param region The region of the feature
	 */
	public void setRegion(Region region) {
		checkModifiable();
		this.region = Objects.requireNonNull(region, "region");
	}


	/**
	 * Get a shifted version of the receiving Feature.
	 * @param shift Number of positions to shift
	 * @return The shifted Feature
	 */
	public Feature getShiftedFeature(int shift) {
		// Cloning keeps the new feature from sharing the annotation array with this one.
		return new Feature(name, region.getShifted(shift), type, getAnnotationsForReading().clone());
	}

	/**
	 * Get a complement version of the receiving Feature.
	 * @return The complimented Feature
	 */
	public Feature getComplement() {
		return new Feature(name, region.getComplement(), type, getAnnotationsForReading().clone());
	}

	/**
	 * Get a reversed version of the receiving Feature.
	 * @param length the length of the sequence
	 * @return The reversed Feature
	 */
	public Feature getReverse(int length) {
		return new Feature(name, region.getReverse(length), type, getAnnotationsForReading().clone());
	}


	/**
	 * Return a copy of this feature with a different region.
	 */
	public Feature getFeatureWithRegion(Region region) {
		return new Feature(name, region, type, getAnnotationsForReading().clone());
	}


	// -----------------------------------------------------------------------
	// -------------------------- Worker methods -----------------------------
	// -----------------------------------------------------------------------

	/**
	 * Trim the packedAnnotations array to its correct length.
	 */
	private void trimAnnotations() {
		// The array shrinks only when there are spare slots. Example: 3 pairs in a 20-slot array
		// become a 6-slot array. With zero pairs it goes back to the shared empty array so the
		// identity checks still hold.
		if (2*annotationCount < packedAnnotations.length) {
			if (annotationCount == 0) {
				packedAnnotations = NO_ANNOTATIONS;
			} else {
				packedAnnotations = ArrayTools.getSubArray(packedAnnotations, 0, 2*annotationCount);
			}
		}
	}

	@Override
	public String toString() {
		// fromString reads this name/region/type format back.
		return name + "/" + region + "/" + type;
	}


	public static Feature fromString(String string) throws ParseException {
		// The split uses the last two slashes, so a name may contain '/' but the region text and
		// type must not.
		int secondSlash = string.lastIndexOf('/');
		if (secondSlash < 0)
			throw new ParseException("Cannot parse as Feature: " + string, 0);
		int firstSlash = string.substring(0, secondSlash).lastIndexOf('/');
		if (firstSlash < 0)
			throw new ParseException("Cannot parse as Feature: " + string, 0);
		return new Feature(
			string.substring(0, firstSlash), // name
			Region.fromString(string.substring(firstSlash + 1, secondSlash)), // region
			string.substring(secondSlash + 1).intern() // type
		);
	}

	/**
	 * Compares content and ignores featureId, unlike equals. Annotations are compared in stored
	 * order, so the same pairs in a different order count as different.
	 */
	public boolean deepEquals(Feature f) {
		if (f == null)
			return false;
		if (!Null.equals(name, f.name))
			return false;
		if (!Null.equals(region, f.region))
			return false;
		if (!Null.equals(type, f.type))
			return false;

		// annotations last, as they are probably the slowest thing to test
		return Arrays.equals(getAnnotationsForReading(), f.getAnnotationsForReading());
	}

	public String toUserString() {
		String sep = "; ";
		return "Annotation name: " + name + sep + "Type: " + type + sep + "Region: " + region.toUserString();
	}

	// Creates a copy of this feature
	public Feature createObject() {
		return new Feature(this);
	}

	@Override
	public void addAnnotation(Object key, Object value)
	{
		checkModifiable();
		value = getShortValue(value);
		// The shared empty array is never written into. The first pair gets a fresh 20-slot array,
		// which holds 10 pairs.
		if (packedAnnotations == NO_ANNOTATIONS) {
			packedAnnotations = new Object[20];
			packedAnnotations[0] = key;
			packedAnnotations[1] = value;
		} else {
			// A full array grows to 2*length+2 slots, for example 20 to 42. The +2 lets a
			// zero-length array grow as well.
			if (packedAnnotations.length == 2*annotationCount) {
				Object[] newPackedAnnotations = new Object[2*packedAnnotations.length+2];
				System.arraycopy(packedAnnotations, 0, newPackedAnnotations, 0, packedAnnotations.length);
				packedAnnotations = newPackedAnnotations;
			}
			packedAnnotations[2*annotationCount] = key;
			packedAnnotations[2*annotationCount+1] = value;
		}
		++annotationCount;
	}

	@Override
	public void addAnnotations(List<ClcKeyValue> keyValuePairs) {
		checkModifiable();
		for (ClcKeyValue ckv : keyValuePairs) {
			addAnnotation(ckv.getKey(), ckv.getValue());
		}
	}

	@Override
	public void setAnnotation(Object key, Object value)
	{
		checkModifiable();
		// Removes every value stored under the key before adding the new one, so afterwards the
		// key holds exactly one value, placed last.
		removeAnnotation(key);
		addAnnotation(key, value);
	}

	@Override
	public void removeAnnotation(Object key)
	{
		checkModifiable();
		// Kept pairs are moved down in place and keep their order. Stored keys must be non-null
		// because equals is called on them. A key that is not present leaves everything unchanged.
		int deleted = 0;
		int target = 0;
		for (int i = 0; i < annotationCount; ++i) {
			if (!packedAnnotations[2*i].equals(key)) {
				packedAnnotations[target++] = packedAnnotations[2*i];
				packedAnnotations[target++] = packedAnnotations[2*i+1];
			} else {
				++deleted;
			}
		}
		// Clears the freed tail so removed keys and values are no longer referenced.
		Arrays.fill(packedAnnotations, target, target + 2*deleted, null);
		annotationCount -= deleted;
	}

	/**
	 *
	 * @param key
	 * @return The first annotation value for a given key, null if no value.
	 */
	@Override
	public Object getFirstAnnotation(Object key)
	{
		Object[] annotations = getAnnotationsForReading();
		// Returns null both when the key is missing and when its first value is null.
		for (int i = 0; i < annotations.length; i += 2) {
			if (annotations[i].equals(key)) {
				return annotations[i+1];
			}
		}
		return null;
	}

	/**
	 *
	 * @param key
	 * @return The annotation values for a given key, an empty array if no values
	 */
	@Override
	public Object[] getAnnotation(Object key)
	{
		Object[] annotations = getAnnotationsForReading();
		// With no annotations, the shared empty array is returned. Otherwise each call builds a
		// new array.
		if (annotations == NO_ANNOTATIONS) {
			return NO_ANNOTATIONS;
		}
		List<Object> values = new ArrayList<>();
		for (int i = 0; i < annotations.length; i += 2) {
			if (annotations[i].equals(key)) {
				values.add(annotations[i+1]);
			}
		}
		return values.toArray();
	}

	@Override
	public NoRemovalIterator<ClcKeyValue> getAnnotationIterator()
	{
		return new NoRemovalIterator<ClcKeyValue>()
		{
			// Takes the trimmed array when the iterator is created. Later additions go into a new,
			// larger array, so the iterator does not see them.
			private final Object[] annotations = getAnnotationsForReading();
			private int index;

			@Override
			public boolean hasNext() {
				return index < annotations.length;
			}

			@Override
			public ClcKeyValue next() {
				if (index == annotations.length)
					throw new NoSuchElementException();
				// Reads the key and then the value, moving forward two slots per element.
				return new ClcKeyValue(annotations[index++], annotations[index++]);
			}
		};
	}

	// ---------------------------------------------------------------------------------
	// -------------------------------- Serialization ----------------------------------
	// ---------------------------------------------------------------------------------

	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
	{
		// Older streams carry the map field, which is converted to the packed form and then
		// cleared.
		in.defaultReadObject();
		if (annotation != null) {
			packedAnnotations = packAnnotations(annotation);
			annotationCount = annotation.size();
			annotation = null;
		}
		FeatureTools.convertFromGbToClc(this);
	}

	@Override
	public int compareTo(Feature otherFeature) {
		// Orders features by comparing region text as strings. It can return 0 for features that
		// equals treats as different.
		return this.region.toUserString().compareTo(otherFeature.region.toUserString());
	}



	// -----------------------------------------------------------------------
	// -------------------- support for Replaceable -------------------------
	// -----------------------------------------------------------------------

	/**
	 * Public constructur without parameters for reflection.
	 */
	public Feature() {
		// Leaves the id at 0 and name, type and region null until restoreState fills them.
		packedAnnotations = NO_ANNOTATIONS;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		// Trims first so the stored annotations have no spare slots, since restoreState derives
		// the pair count from the array length. An empty annotation set is stored as null.
		Object[] annotations = getAnnotationsForReading();
		if (variant != null) {
			LeanSimpleVariantFeatureValue lvfv=new LeanSimpleVariantFeatureValue();
			lvfv.variant=variant;
			return lvfv;
		} else if (region.isSimple()) {
			LeanSimpleFeatureValue lfv = new LeanSimpleFeatureValue();
			lfv.id = featureId;
			lfv.name = name;
			lfv.type = type.intern();
			Position firstPos = region.getFirstPos();
			Position lastPos = region.getLastPos();
			lfv.start = firstPos.getMin();
			lfv.end = lastPos.getMax();
			lfv.strand = region.getStrand().asByte();
			if (firstPos instanceof OpenPosition)
				lfv.strand += FIRST_POS_OPEN_ADDER;
			if (lastPos instanceof OpenPosition)
				lfv.strand += LAST_POS_OPEN_ADDER;
			lfv.annotations = annotations == NO_ANNOTATIONS ? null : annotations;
			return lfv;
		} else {
			LeanFeatureValue lfv = new LeanFeatureValue();
			lfv.id = featureId;
			lfv.name = name;
			lfv.type = type.intern();
			lfv.region = region;
			lfv.annotations = annotations == NO_ANNOTATIONS ? null : annotations;
			return lfv;
		}
	}

	/**
	 * Accepts the three forms produced by writeReplace and the older FeatureValue form.
	 */
	public void restoreState(Object value) {
		if (value instanceof LeanSimpleVariantFeatureValue) {
			LeanSimpleVariantFeatureValue lvfv = (LeanSimpleVariantFeatureValue)value;
			variant = (Variant)lvfv.variant;
			region = new Region(variant.getSequenceAlteration().getStart(),
								variant.getSequenceAlteration().getEnd(),
								Region.Strand.UNDEFINED);
			type = "Variant";
			packedAnnotations = NO_ANNOTATIONS;
			annotationCount = NO_ANNOTATIONS.length / 2;
			name = "";
			// The variant form stores no id, so a restored variant feature gets a new id.
			featureId = generateId();
		} else if (value instanceof LeanSimpleFeatureValue) {
			LeanSimpleFeatureValue lfv = (LeanSimpleFeatureValue)value;
			featureId = lfv.id;
			name = lfv.name;
			type = lfv.type.intern();
			byte b = lfv.strand;
			// Undo the open-position adders that writeReplace put on top of the strand byte
			Position lastPos;
			// The larger adder is checked first. Example: 7 gives an open last position and leaves
			// 1; 1 is below 2, so the first position is simple and the strand is 1.
			if (5 <= b) {
				lastPos = OpenPosition.valueOf(lfv.end);
				b -= LAST_POS_OPEN_ADDER;
			} else {
				lastPos = SimplePosition.valueOf(lfv.end);
			}
			Position firstPos;
			if (2 <= b) {
				firstPos = OpenPosition.valueOf(lfv.start);
				b -= FIRST_POS_OPEN_ADDER;
			} else {
				firstPos = SimplePosition.valueOf(lfv.start);
			}
			region = new Region(firstPos, lastPos, Region.Strand.fromByte(b));
			packedAnnotations = (lfv.annotations == null ? NO_ANNOTATIONS : lfv.annotations);
		} else if (value instanceof LeanFeatureValue) {
			LeanFeatureValue lfv = (LeanFeatureValue)value;
			featureId = lfv.id;
			name = lfv.name;
			type = lfv.type.intern();
			region = (Region)lfv.region;
			packedAnnotations = (lfv.annotations == null ? NO_ANNOTATIONS : lfv.annotations);
		} else {
			FeatureValue fv = (FeatureValue)value;
			name = fv.name;
			// Older values may have no Region object, so one is built from start and end.
			if (fv.region == null) {
				region = new Region(fv.start, fv.end);
			} else {
				region = (Region)fv.region;
			}
			type = fv.type.intern();
			featureId = fv.featureId;
			if (featureId == 0)
				featureId = generateId();
			if ("Taqman probe region".equals(name))
			    name = "Forward Taqman probe region";
			if (fv.annotation != null) {
				packedAnnotations = packAnnotations(fv.annotation);
			}
			// If both forms are present, the list annotations replace the map annotations.
			if (fv.listAnnotation != null) {
				packedAnnotations = packAnnotations(fv.listAnnotation);
			}
			// An IOException during conversion is ignored, and the feature keeps its unconverted
			// type.
			try {
				if (type.equalsIgnoreCase("Site") && name.equalsIgnoreCase("Site")) {
					FeatureTools.convertFromGbToClc(this);
				}
				if (type.equals(FeatureTypes.MISC_FEATURE)) {
					Object[] annos = getAnnotation("note");
					if (annos != null) {
						for (int i = 0; i < annos.length; i++) {
							Object object = annos[i];
							// A "note" of fixpoint, with or without quotes, changes a misc feature
							// into an alignment fixpoint.
							if (object.equals("fixpoint") || object.equals("\"fixpoint\"")) {
								setType(FeatureTypes.ALIGNMENT_FIXPOINT);
							}
						}
					}
				}
			} catch (IOException e) {
				// Ignore, if files cannot be loaded, ignore it
			}
		}
		// Every branch assumes the array is completely filled, so the pair count is half its
		// length.
		annotationCount = packedAnnotations.length/2;
		// A type stored under PALMITATE_MODFICATION is mapped to PALMITATE_MODIFICATION.
		if (FeatureTypes.PALMITATE_MODFICATION.equals(type))
			type = FeatureTypes.PALMITATE_MODIFICATION;
	}


	@Override
	public int hashCode() {
		// Folds both halves of the 64-bit id, matching equals, which compares only the id.
		return (int)(featureId ^ (featureId >>> 32));
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Feature))
			return false;
		return featureId == ((Feature)obj).featureId;
	}


	@Override
	public int getEstimatedSizeInBytes() {
		// Estimate = BASE_SIZE + name + region + the annotation part. The annotation part is each
		// value's estimate plus 30 plus one reference per slot. Example: 2 pairs add 30 + 4
		// references + both value estimates.
		int refSize=SizeUnit.REFERENCES.toBytes(1);
		Object[] annotations = getAnnotationsForReading();

		int sizeOfAnnotations = 0;
		if (annotations != NO_ANNOTATIONS) {
			for (int i=0; i < annotations.length; i+=2) {
				Object value = annotations[i+1];
				sizeOfAnnotations += EstimateSize.of(value);
			}
			sizeOfAnnotations += ANNOTATIONS_BASE_SIZE+refSize*annotations.length;
		}
		return BASE_SIZE
				+sizeOfAnnotations
				+EstimateSize.of(name)
				+(region == null ? 0 : region.getEstimatedSizeInBytes());
	}

	@Override
	public Set<Object> getAnnotationKeys() {
		// Keeps keys in first-seen order and lists a key that has several values only once.
		Set<Object> keys = new LinkedHashSet<Object>();
		Object[] readOnlyAnnotations = getAnnotationsForReading();
		if (readOnlyAnnotations == NO_ANNOTATIONS) {
			return keys;
		}
		for (int i = 0; i < annotationCount; ++i) {
			keys.add(readOnlyAnnotations[2*i]);
		}
		return keys;
	}



	/**
	 * Makes this object unmodifiable. That is, further calls to modification methods
	 * will throw an UnsupportedOperationException.
	 *
	 * (Eventual simple setter methods must also check the unmodifiable field).
	 */
	public void makeUnmodifiable() {
		// This cannot be undone; a changed version has to be made from createObject().
		unmodifiable = true;
	}

	/**
	 * Checks if this object is modifiable. If not, throws an UnsupportedOperationException.
	 */
	protected void checkModifiable() {
		if (unmodifiable)
			throw new UnsupportedOperationException("Cannot modify features you get from a FeatureTrack. To change a feature you have to copy the feature using .CreateObject(), modify it, and add it to a new FeatureTrack");
	}

    /**
     * Uses the stored variant first, then the first "Variant" annotation. The cast fails if that
     * annotation is not a Variant.
     */
    Variant getVariant() { // package local for now
		if (variant != null) {
			return variant;
		}
		return (Variant)getFirstAnnotation("Variant");
	}

}
