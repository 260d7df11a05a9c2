package com.zalvevio.main.base.algo.sequence.split.attribute;

import com.zalvevio.api.base.attribute_custom.CustomAttribute;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.model.PersistenceModel;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceAnnotationKeys;
import com.zalvevio.api.free.datatypes.AttributeInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListStatistics;
import com.zalvevio.main.base.algo.sequence.common.SequenceAttributeOrders;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Builds the getters for a set of SequenceLists: fixed core getters first, then annotation
 * getters, then custom attribute getters. Duplicates are decided by name, and the first getter
 * with a given name wins.
 */
public class SequencePropertyGetters {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, SequencePropertyGetters.class);

	/**
	 * Fixed order of the core columns, which always come first in the result. The instances are
	 * shared by every call, so these getters must stay stateless.
	 */
	private static final Collection<? extends SequencePropertyGetter> CORE_PROPERTY_GETTERS = Arrays
			.asList(new SequencePropertyGetter[] { new NameGetter(), new DescriptionGetter(), new SizeGetter(),
					new AccessionGetter(), new LatinNameGetter(), new TaxonomyGetter(), new CommonNameGetter(),
					new LinearGetter() });

	/**
	 * Gets the {@link SequencePropertyGetter SequencePropertyGetters} that are available for a collection of
	 * {@link SequenceList}s.
	 * <p>
	 * The order of the returned, present getters is defined by
	 * {@link SequenceAttributeOrders#assertCorePrecedesAnnotations() SequenceAttributeOrders.assertCorePrecedesAnnotations},
	 * {@link SequenceAttributeOrders#assertAnnotationsPrecedeCustomAttributes()
	 * SequenceAttributeOrders.assertAnnotationsPrecedeCustomAttributes}, and the order of the SequenceLists.
	 *
	 * @param sequenceLists
	 *            the SequenceLists whose attributes are tested
	 * @return the getters that are present among the SequenceLists
	 * @throws NullPointerException
	 *             if the argument is null, or if any SequenceList is null
	 */
	public static Collection<? extends SequencePropertyGetter> getSequencePropertyGetters(
			final Collection<? extends SequenceList> sequenceLists) {

		final Collection<SequencePropertyGetter> result = new ArrayList<>();
		// Duplicates are decided by name, not by getter object. One set is shared by all three
		// steps, so an earlier step shadows later ones.
		final Set<String> visitedPropertyNames = new HashSet<>();

		addCoreSequencePropertyGetters(result, visitedPropertyNames);

		// These calls tie the step order to SequenceAttributeOrders; keep each one next to the
		// step it guards if the steps are reordered.
		SequenceAttributeOrders.assertCorePrecedesAnnotations();
		addAnnotationSequencePropertyGetters(sequenceLists, result, visitedPropertyNames);

		SequenceAttributeOrders.assertAnnotationsPrecedeCustomAttributes();
		addCustomAttributeSequencePropertyGetters(sequenceLists, result, visitedPropertyNames);

		return result;
	}

	/**
	 * Iterates over all core property getters and collects each getter with a name that has not yet been encountered.
	 * <p>
	 * Note that if any core property getter has the same name as any of the future annotation/custom attribute getters,
	 * then the core property getter will "shadow" the other.
	 *
	 * @param result
	 *            must be empty when this method is called
	 * @param visitedPropertyNames
	 *            must be empty when this method is called
	 */
	private static void addCoreSequencePropertyGetters(final Collection<SequencePropertyGetter> result,
			final Set<String> visitedPropertyNames) {

		for (final SequencePropertyGetter getter : CORE_PROPERTY_GETTERS) {

			final String name = getter.getName();
			// The core names shown are all distinct, so every core getter is added; the check only
			// matters if a duplicate name is added to the list.
			if (!visitedPropertyNames.contains(name)) {
				result.add(getter);
				visitedPropertyNames.add(name);
			}
		}
	}

	/**
	 * Iterates over all sequence annotations and collects each getter with a name that has not yet been encountered.
	 * <p>
	 * Note that an annotation getter is "shadowed" by any earlier getter with the same name -- either those from
	 * {@link #addCoreSequencePropertyGetters(Collection, Set) addCoreSequencePropertyGetters} via the mechanism
	 * described in that method's documentation, or earlier ones from this same method.
	 *
	 * @param sequenceLists
	 *            defines the annotations in the sense that each annotation that is present in some SequenceList is
	 *            included
	 * @param result
	 *            must contain only results from {@link #addCoreSequencePropertyGetters(Collection, Set)} when this
	 *            method is called.
	 * @param visitedPropertyNames
	 *            must contain only names from {@link #addCoreSequencePropertyGetters(Collection, Set)} when this method
	 *            is called.
	 */
	private static void addAnnotationSequencePropertyGetters(final Collection<? extends SequenceList> sequenceLists,
			final Collection<SequencePropertyGetter> result, final Set<String> visitedPropertyNames) {
		for (final SequenceList sequenceList : sequenceLists) {

			// A null SequenceList fails here with NullPointerException, as documented.
			final SequenceListStatistics statistics = sequenceList.getStatistics();
			final Set<Object> annotationKeys = statistics.getAnnotationKeys();
			for (final Object annotationKey : annotationKeys) {

				// Non-String keys and unrecognized String keys are skipped without any message.
				if (annotationKey instanceof String) {
					final String annotationKeyString = (String) annotationKey;
					if (SequenceAnnotationKeys.isRecognizedAnnotationKey(annotationKeyString)) {

						final String annotationName = SequenceAnnotationKeys
								.getAnnotationNameFromKey(annotationKeyString);
						// Duplicates are decided on the display name, so two keys that map to one
						// name keep only the first key met, in list order and then key-set
						// iteration order.
						if (!visitedPropertyNames.contains(annotationName)) {
							result.add(new AnnotationGetter(annotationKeyString, annotationName));
							visitedPropertyNames.add(annotationName);
						}
					}
				}
			}
		}
	}

	/**
	 * Fetches the custom attributes from all persistence models of all SequenceLists, and collects each getter with a
	 * name that has not yet been encountered.
	 * <p>
	 * A custom attribute getter is "shadowed" by any earlier getter with the same name -- either those from
	 * {@link #addCoreSequencePropertyGetters(Collection, Set) addCoreSequencePropertyGetters} via the mechanism
	 * described in that method's documentation, or those from
	 * {@link #addAnnotationSequencePropertyGetters(Collection, Collection, Set) addAnnotationSequencePropertyGetters},
	 * or earlier ones from this same method.
	 *
	 * @param sequenceLists
	 *            defines the custom attributes in the sense that each custom attribute that is present in the
	 *            persistence model of some SequenceList is included
	 * @param result
	 *            must contain only results from {@link #addCoreSequencePropertyGetters(Collection, Set)} and
	 *            {@link #addAnnotationSequencePropertyGetters(Collection, Collection, Set)} when this method is called.
	 * @param visitedPropertyNames
	 *            must contain only names from {@link #addCoreSequencePropertyGetters(Collection, Set)} and
	 *            {@link #addAnnotationSequencePropertyGetters(Collection, Collection, Set)} when this method is
	 *            called.
	 */
	private static void addCustomAttributeSequencePropertyGetters(final Collection<? extends SequenceList> sequenceLists,
			final Collection<SequencePropertyGetter> result, final Set<String> visitedPropertyNames) {

		for (final SequenceList sequenceList : sequenceLists) {
			final PersistenceModel pm = sequenceList.getPersistenceModel();
			// A list without a persistence model contributes no custom attributes.
			if (pm == null) {
				continue;
			}
			try {
				// A failure on one list drops only that list's remaining custom attributes;
				// getters already added from it or from earlier lists stay.
				final CustomAttribute[] attributes = pm.getAllAttributes();
				for (final CustomAttribute customAttribute : attributes) {
					// The description becomes the property name and the class key is used for
					// lookup, so attributes with equal descriptions collapse into the first one's
					// getter.
					final String description = customAttribute.getDescription();
					if (!visitedPropertyNames.contains(description)) {
						final String classKey = customAttribute.getClassKey();
						result.add(new CustomAttributeGetter(description, classKey));
						visitedPropertyNames.add(description);
					}
				}
			} catch (final PersistenceException e) {
				// Log and move on to the next SequenceList.
				LOGGER.info("Failed to get custom attributes from " + pm + ": " + e.getMessage(), e);
			}
		}
	}


	private static class NameGetter extends AbstractBasicSequencePropertyGetter {
		// trivial

		@Override
		public String getName() {
			return "Name";
		}

		@Override
		public String getValue(final BasicSequence bs) {
			return bs.getName();
		}
	}

	private static class DescriptionGetter extends AbstractRichSequencePropertyGetter {
		// trivial

		@Override
		public String getName() {
			return "Description";
		}

		@Override
		public String getValue(final Sequence sequence) {
			return sequence.getDescription();
		}
	}

	private static class SizeGetter extends AbstractBasicSequencePropertyGetter {

		@Override
		public String getName() {
			return "Size";
		}

		@Override
		public String getValue(final BasicSequence bs) throws IllegalArgumentException {
			// The length is written in decimal, e.g. 1500 becomes "1500". It is never null, so
			// this column survives whenever all sequences in a list share one length.
			return Integer.toString(bs.getLength());
		}
	}

	private static class AccessionGetter extends AbstractRichSequencePropertyGetter {
		// trivial

		@Override
		public String getName() {
			return "Accession";
		}

		@Override
		public String getValue(final Sequence sequence) {
			return sequence.getAccession();
		}
	}

	private static class LatinNameGetter extends AbstractRichSequencePropertyGetter {
		// trivial

		@Override
		public String getName() {
			return "Latin name";
		}

		@Override
		public String getValue(final Sequence sequence) {
			return sequence.getLatinName();
		}
	}

	private static class TaxonomyGetter extends AbstractBasicSequencePropertyGetter {

		@Override
		public String getName() {
			return "Taxonomy";
		}

		@Override
		public String getValue(final BasicSequence sequence) {
			return sequence.getTaxonomy();
		}
	}

	private static class CommonNameGetter extends AbstractRichSequencePropertyGetter {
		// trivial

		@Override
		public String getName() {
			return "Common name";
		}

		@Override
		public String getValue(final Sequence sequence) {
			return sequence.getCommonName();
		}
	}

	private static class LinearGetter extends AbstractBasicSequencePropertyGetter {

		@Override
		public String getName() {
			return "Linear";
		}

		@Override
		public String getValue(final BasicSequence bs) {
			// Always one of two fixed words and never null.
			final boolean linear = bs.isLinear();
			if (linear) {
				return "Linear";
			} else {
				return "Circular";
			}
		}
	}

	private static class AnnotationGetter extends AbstractBasicSequencePropertyGetter {
		// The annotation key is used for lookup, the annotation name is the property name

		private final String annotationKey;
		private final String annotationName;

		public AnnotationGetter(final String annotationKey, final String annotationName) {
			this.annotationKey = annotationKey;
			this.annotationName = annotationName;
		}

		@Override
		public String getName() {
			return annotationName;
		}

		@Override
		public String getDesciption() {
			return "The value of annotation '" + annotationName + "'";
		}

		@Override
		public String getValue(final BasicSequence bs) {
			// Any annotation value type is turned into text with toString. A missing annotation
			// gives null, which drops this column for the whole list.
			final Object annotationValue = bs.getAnnotation(annotationKey);
			if (annotationValue == null) { // no annotation value on this sequence
				return null;
			} else {
				return annotationValue.toString();
			}
		}
	}

	private static class CustomAttributeGetter extends AbstractRichSequencePropertyGetter {

		private final String description;
		private final String classKey;

		public CustomAttributeGetter(final String description, final String classKey) {
			this.description = description;
			this.classKey = classKey;
		}

		@Override
		public String getName() {
			return description;
		}

		@Override
		public String getDesciption() {
			return "The value of custom attribute '" + description + "'";
		}

		@Override
		public String getValue(final Sequence sequence) throws IllegalArgumentException {
			// A missing attribute and a missing value both yield null.
			final AttributeInfo ai = sequence.getAttributeInfo(classKey);
			if (ai == null) {
				return null;
			} else {
				final Serializable value = ai.getValue();
				if (value == null) {
					return null;
				} else {
					return value.toString();
				}
			}
		}
	}
}
