/*
 * Builds a lookup for a feature track by walking every feature once and indexing it under its name
 * and under each value of selected annotations. These are the db_xref key and "ID", plus the
 * gene-id key for gene tracks or the transcript-id key for transcript tracks. A key recorded more
 * than once moves to an ambiguous set and is never returned. Lookups try the exact key, then the
 * text before the first '.', so "ENSG1.4" falls back to "ENSG1". checkFeatureLookup runs a list of
 * ids through such a lookup and throws, quoting up to five of them, if none resolves.
 */
package com.zalvevio.api.genomics.base.rnaseq.feature;

import com.zalvevio.api.clc.datatypes.bioinformatics.feature.DbQualifierKey;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class FeatureLookupProvider {
	
	/**
	 * Returns a class that will provide lookups in the given track will report exact matches over inexact
	 */
	public static FeatureLookup getFeatureLookup(FeatureTrack featureTrack) throws FeatureLookupProviderException {
		// Annotation keys whose values are indexed besides the name; the gene or transcript id key
		// is added only when the track type matches.
		Collection<String> tryAnnotations = new ArrayList<>();
		tryAnnotations.add(DbQualifierKey.DB_XREF_ANNOTATION_KEY.getStringKey());
		tryAnnotations.add("ID");
		if (RnaSeqFeatureTrackTypes.isGeneTrack(featureTrack)) {
			tryAnnotations.add(DbQualifierKey.GENE_ID_ANNOTATION_KEY.getStringKey());
		}
		if (RnaSeqFeatureTrackTypes.isTranscriptTrack(featureTrack)) {
			tryAnnotations.add(DbQualifierKey.TRANSCRIPT_ID_ANNOTATION_KEY.getStringKey());
		}
		
		// keyToFeature holds only keys recorded exactly once, ambiguousKeys those recorded more
		// than once; record keeps the two disjoint.
		Map<String, Feature> keyToFeature = new HashMap<>();
		Set<String> ambiguousKeys = new HashSet<>();
		Iterable<Feature> featureIterable = new FeatureTrackAsFeatureIterable(featureTrack);
		for (Feature feature : featureIterable) {
			String name = feature.getName();
			record(name, feature, keyToFeature, ambiguousKeys);
			for (String annotationKey : tryAnnotations) {
				// Each value of a multi-valued annotation becomes its own key; null values are
				// skipped.
				Object[] annotationValues = feature.getAnnotation(annotationKey);
				for (Object annotationValue : annotationValues) {
					if (annotationValue != null) {
						String annotationString = annotationValue.toString();
						record(annotationString, feature, keyToFeature, ambiguousKeys);
					}
				}
			}
		}
		// The maps are handed over as they are; no other reference to them remains after this
		// method.
		return new FeatureLookupImpl(keyToFeature, ambiguousKeys);
	}
	
	/**
	 * Makes sure that the supplied feature lookup can find at least one of the given ids/names
	 *
	 * @throws NoMatchesFeatureLookupProviderException if all supplied id's are ambiguous or non-matching
	 */
	public static void checkFeatureLookup(FeatureTrack featureTrack, FeatureLookup featureLookup, Iterable<String> idOrNames) throws NoMatchesFeatureLookupProviderException, FeatureLookupProviderException {
		// Linked sets drop repeated ids and keep input order, so the examples in the message
		// follow that order.
		Set<String> ambiguous = new LinkedHashSet<>();
		Set<String> notFound = new LinkedHashSet<>();
		for (String idOrName : idOrNames) {
			Feature feature = featureLookup.getFeature(idOrName);
			if (feature != null) {
				// One resolvable id is enough to pass; an empty id list also passes, since both
				// sets stay empty and nothing is thrown.
				return;
			}
			FeatureLookupFailedReason lookupFailedReason = featureLookup.getLookupFailedReason(idOrName);
			switch (lookupFailedReason) {
				case NOT_FOUND:
					notFound.add(idOrName);
					break;
				case AMBIGUOUS:
					ambiguous.add(idOrName);
					break;
			}
		}
		// Ambiguous misses take priority: if any exist, only that message is thrown, even when
		// not-found ids are present too.
		int showUpTo = 5;
		if (!ambiguous.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("Did not find any unique matches with ").append(featureTrack.getName()).append(", but did find ").append(ambiguous.size()).append(" ambiguous matches (");
			Collection<String> examples = new ArrayList<>();
			for (String idOrName : ambiguous) {
				examples.add(idOrName);
				// Caps the examples at five; "e.g." is added only when more exist, so 7 ambiguous
				// ids give "7 ambiguous matches (e.g. a, b, c, d, e)".
				if (examples.size() == showUpTo) {
					break;
				}
			}
			if (examples.size() < ambiguous.size()) {
				sb.append("e.g. ");
			}
			sb.append(StringUtils.join(examples, ", "));
			sb.append(")");
			String msg = sb.toString();
			throw new NoMatchesFeatureLookupProviderException(msg);
		}
		if (!notFound.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("Did not find any matches with ").append(featureTrack.getName()).append("; ");
			Collection<String> examples = new ArrayList<>();
			// totalCount ends equal to notFound.size(); with 8 misses the message lists five and
			// appends " and 3 more".
			int totalCount = 0;
			for (String idOrName : notFound) {
				if (examples.size() < showUpTo) {
					examples.add(idOrName);
				}
				totalCount++;
			}
			sb.append("checked for ").append(StringUtils.join(examples, ", "));
			if (examples.size() < totalCount) {
				sb.append(" and ").append(totalCount - examples.size()).append(" more");
			}
			String msg = sb.toString();
			throw new NoMatchesFeatureLookupProviderException(msg);
		}
	}

	/**
	 * A key once ambiguous stays so. Any second put of a key marks it ambiguous and removes it,
	 * even when the same feature records it twice, e.g. a name equal to its own ID annotation.
	 */
	private static void record(String key, Feature feature, Map<String, Feature> keyToFeature, Set<String> ambiguousKeys) {
		if (ambiguousKeys.contains(key)) {
			// already taken care of
			return;
		}
		Feature oldFeature = keyToFeature.put(key, feature);
		if (oldFeature != null) {
			// we already held a feature under this key, this is now ambiguous
			keyToFeature.remove(key); // make sure getFeature does not produce this as a result
			ambiguousKeys.add(key); // remember it for good
		}
	}

	/**
	 * Answers lookups from the two sets built above, retrying without a version suffix.
	 */
	private static class FeatureLookupImpl implements FeatureLookup {

		private static final char VERSION_DELIMITER = '.';
		
		private final Map<String, Feature> keyToFeature;
		private final Set<String> ambiguousKeys;

		public FeatureLookupImpl(Map<String, Feature> keyToFeature, Set<String> ambiguousKeys) {
			this.keyToFeature = keyToFeature;
			this.ambiguousKeys = ambiguousKeys;
		}

		/**
		 * Follows the same fallback as getFeature, checking the full key and then the text before
		 * the first '.'.
		 */
		private boolean isAmbiguous(String idOrName) {
			if (ambiguousKeys.contains(idOrName)) {
				return true;
			}
			if (idOrName == null) {
				throw new IllegalArgumentException("Null is not allowed");
			}
			// did not find anything, but maybe w/o version
			int versionIndex = idOrName.indexOf(VERSION_DELIMITER);
			// Only the first '.' counts: "A.B.C" is retried as "A".
			if (versionIndex >= 0) {
				String minusVersion = idOrName.substring(0, versionIndex);
				return ambiguousKeys.contains(minusVersion);
			}
			return false;
		}

		@Override
		public Feature getFeature(String idOrName) {
			if (idOrName == null) {
				throw new IllegalArgumentException("Null is not allowed");
			}
			Feature feature = keyToFeature.get(idOrName);
			if (feature != null) {
				return feature;
			}
			// did not find anything, but maybe w/o version
			int versionIndex = idOrName.indexOf(VERSION_DELIMITER);
			// When the unversioned key is also absent or ambiguous this returns null, leaving the
			// reason to getLookupFailedReason.
			if (versionIndex >= 0) {
				String minusVersion = idOrName.substring(0, versionIndex);
				return keyToFeature.get(minusVersion);
			}
			return feature;
		}

		@Override
		public FeatureLookupFailedReason getLookupFailedReason(String idOrName) {
			// Meaningful only after getFeature returned null for the same key; for a key that
			// resolves it still answers NOT_FOUND.
			if (isAmbiguous(idOrName)) {
				return FeatureLookupFailedReason.AMBIGUOUS;
			} else {
				return FeatureLookupFailedReason.NOT_FOUND;
			}
		}
		
	}
	
}
