/*
 * Chooses, for a whole set of gene features, which kind of identifier to report per gene. The
 * constructor counts the distinct non-null values each GeneId kind yields over all features, keeps
 * the kind with the most among database kinds and among importer kinds, and records database id
 * values that repeat. getGeneId prefers the chosen database id when present and unrepeated, then
 * the chosen importer id, then the feature name. The features are iterated once per kind plus once
 * more, so the Iterable must support repeated passes.
 */
package com.zalvevio.api.genomics.base.rnaseq.feature;

import com.zalvevio.api.clc.datatypes.bioinformatics.feature.DbQualifierKey;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.QualifierRecognizer;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Chooses to use whichever id is unique and defined
 */
public class GeneIdChooser {
	
	/**
	 * bestIdOfOrigin picks within DATABASE and within IMPORTER; NONE, the name, serves only as
	 * getGeneId's last fallback.
	 */
	private enum IdOrigin {
		DATABASE, IMPORTER, NONE
	}
	
	/**
	 * Declaration order matters: on a tie in distinct-value count the earlier kind wins, so
	 * ENSEMBL beats ENTREZ beats HUGO, and GFF3 beats GTF.
	 */
	private enum GeneId {
		ENSEMBL {
			@Override
			String extractValue(Feature f) {
				return tryGetByAnnotation(f, QualifierRecognizer.getEnsemblDbQualifierRecognizer());
			}

			@Override
			IdOrigin getOrigin() {
				return IdOrigin.DATABASE;
			}
		}, ENTREZ {
			@Override
			String extractValue(Feature f) {
				return tryGetByAnnotation(f, QualifierRecognizer.getEntrezGeneDbQualifierRecognizer());
			}

			@Override
			IdOrigin getOrigin() {
				return IdOrigin.DATABASE;
			}
		}, HUGO {
			@Override
			String extractValue(Feature f) {
				return tryGetByAnnotation(f, QualifierRecognizer.getHugoQualifierRecognizer());
			}

			@Override
			IdOrigin getOrigin() {
				return IdOrigin.DATABASE;
			}
		}, GFF3 {
			@Override
			String extractValue(Feature f) {
				return tryGetByAnnotation(f, "ID");
			}

			@Override
			IdOrigin getOrigin() {
				return IdOrigin.IMPORTER;
			}
		}, GTF {
			@Override
			String extractValue(Feature f) {
				return tryGetByAnnotation(f, DbQualifierKey.GENE_ID_ANNOTATION_KEY.getStringKey());
			}

			@Override
			IdOrigin getOrigin() {
				return IdOrigin.IMPORTER;
			}
		}, NAME {
			@Override
			String extractValue(Feature f) {
				return f.getName();
			}

			@Override
			IdOrigin getOrigin() {
				return IdOrigin.NONE;
			}
		};
		
		abstract String extractValue(Feature f);

		abstract IdOrigin getOrigin();
		
		/**
		 * Returns the reference from the first annotation the recognizer accepts, or null if none
		 * does.
		 */
		private static String tryGetByAnnotation(Feature feature, QualifierRecognizer qualifierRecognizer) {
			Iterator<ClcKeyValue> annotationIterator = feature.getAnnotationIterator();
			while (annotationIterator.hasNext()) {
				ClcKeyValue qualifier = annotationIterator.next();
				if (qualifierRecognizer.hasReference(qualifier)) {
					return qualifierRecognizer.getReference(qualifier);
				}
			}
			return null;
		}
		
		private static String tryGetByAnnotation(Feature feature, String annotation) {
			Object id = feature.getFirstAnnotation(annotation);
			if (id != null) {
				return id.toString();
			}
			return null;
		}
		
	}
	
	private final Set<String> duplicateDatabaseIds = new HashSet<>();
	private final GeneId chosenDatabaseId;
	private final GeneId chosenImportTypeId;

	public GeneIdChooser(Iterable<? extends Feature> features) {
		// Distinct non-null values per kind; only their counts decide the chosen kinds.
		EnumMap<GeneId, Set<String>> idToUniqueValues = new EnumMap<>(GeneId.class);
		for (GeneId idType : GeneId.values()) {
			HashSet<String> uniqueValues = new HashSet<>();
			for (Feature f : features) {
				String value = idType.extractValue(f);
				if (value != null) {
					uniqueValues.add(value);
				}
			}
			idToUniqueValues.put(idType, uniqueValues);
		}
		chosenDatabaseId = bestIdOfOrigin(idToUniqueValues, IdOrigin.DATABASE);
		chosenImportTypeId = bestIdOfOrigin(idToUniqueValues, IdOrigin.IMPORTER);
		if (chosenDatabaseId != null) {
			Set<String> databaseIds = new HashSet<>();
			for (Feature f : features) {
				String databaseId = chosenDatabaseId.extractValue(f);
				// A second sighting marks a value duplicate, e.g. two features sharing one Entrez
				// id both fall back. Features without an id add null here, which getGeneId ignores
				// because it tests for null first.
				if (!databaseIds.add(databaseId)) {
					duplicateDatabaseIds.add(databaseId);
				}
			}
		}
	}

	/**
	 * Returns null when every kind of this origin yielded no values, since only counts above zero
	 * replace the choice.
	 */
	private GeneId bestIdOfOrigin(Map<GeneId, Set<String>> idToUniqueValues, IdOrigin origin) {
		int mostUniqueValues = 0;
		GeneId chosenId = null;
		for (GeneId idType : GeneId.values()) {
			if (idType.getOrigin() == origin) {
				int unique = idToUniqueValues.get(idType).size();
				if (unique > mostUniqueValues) {
					mostUniqueValues = unique;
					chosenId = idType;
				}
			}
		}
		return chosenId;
	}

	public String getGeneId(Feature f) {
		if (chosenDatabaseId != null) {
			String databaseId = chosenDatabaseId.extractValue(f);
			// A repeated database id is skipped for every feature carrying it, not only the later
			// ones.
			if (databaseId != null && !duplicateDatabaseIds.contains(databaseId)) {
				return databaseId;
			}
		}
		if (chosenImportTypeId != null) {
			// Once an importer kind is chosen its value is returned even if null for this feature;
			// the name is used only when no importer kind had values.
			return chosenImportTypeId.extractValue(f);
		}
		return GeneId.NAME.extractValue(f);
	}
	
	public static GeneIdChooser byGeneTrack(FeatureTrack geneTrack) {
		Iterable<? extends Feature> featureIterable = new FeatureTrackAsFeatureIterable(geneTrack);
		return new GeneIdChooser(featureIterable);
	}
	
}
