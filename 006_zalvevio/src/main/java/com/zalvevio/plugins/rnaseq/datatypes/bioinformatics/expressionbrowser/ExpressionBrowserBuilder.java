/*
 * Builds the per-feature columns of an expression browser from a list of expression tracks,
 * optional statistical comparisons and an optional annotation table. The first track sets the
 * feature order, and every later array is indexed by that order. While reading it, the builder
 * fills case-insensitive lookup maps from names and database identifiers. Annotation rows are
 * later joined to features through whichever ID column and map match the most distinct values.
 * Callers run build() once and then read the results through the getters.
 */
package com.zalvevio.plugins.rnaseq.datatypes.bioinformatics.expressionbrowser;

import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.DatabaseIdentifierTagPropertyTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumn;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRow;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.AnnotationTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ChromosomeTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.DatabaseIdentifierTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.EffectSizeTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionDataTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.GeneOntologyIdentifierTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.IntensityTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.PValueTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.RegionTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionFeature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.IntStream;

import org.apache.commons.lang3.tuple.Pair;

final class ExpressionBrowserBuilder {

	/**
	 * Header names are stored upper-cased so that isIdColumn can compare them to an upper-cased
	 * column name, which makes the test case-insensitive. Only columns named here are tried as the
	 * join key in findIdColumnMapping.
	 */
	private static final List<String> ANNOTATION_COLUMNS_TO_USE_AS_ID_UPPERCASE = Arrays.asList(
			"Name".toUpperCase(),
			"Identifier".toUpperCase(),
			"Feature ID".toUpperCase(),
			"Probe Set ID".toUpperCase(),
			"ProbeID".toUpperCase(),
			"Probe_Id".toUpperCase(),
			"transcript_cluster_id".toUpperCase(),
			"Gene symbol".toUpperCase(),
			"GeneSymbol".toUpperCase(),
			"Entrez gene".toUpperCase(),
			"Gene name".toUpperCase(),
			"GeneName".toUpperCase(),
			"Gene ID".toUpperCase(),
			"EntrezGeneID".toUpperCase(),
			"Entrez_Gene_ID".toUpperCase(),
			"Symbol".toUpperCase(),
			"Transcript ID".toUpperCase(),
			"Transcript ID(Array Design)".toUpperCase(),
			"Transcript".toUpperCase(),
			"RefSeq transcript ID".toUpperCase(),
			"Ensembl".toUpperCase(),
			"EnsemblID".toUpperCase(),
			"RefSeq_ID".toUpperCase(),
			"FlyBase".toUpperCase(),
			"WormBase".toUpperCase(),
			"MGI name".toUpperCase(),
			"RGD name".toUpperCase(),
			"Accession".toUpperCase(),
			"SGD accession number".toUpperCase(),
			"Primary accession".toUpperCase(),
			"PrimaryAccession".toUpperCase(),
			"RefSeq accession".toUpperCase(),
			"RefSeqAccession".toUpperCase(),
			"GenBank accession".toUpperCase(),
			"Genbank identifier".toUpperCase(),
			"Gid".toUpperCase(),
			"GI".toUpperCase()
	);
	/**
	 * Upper-cased headers of annotation columns that includeColumn drops. None of them is in the
	 * ID list, so the column used for matching is always extracted as an annotation too.
	 */
	private static final List<String> ANNOTATION_COLUMNS_TO_EXCLUDE_UPPERCASE = Arrays.asList(
			"Species name".toUpperCase(),
			"Species".toUpperCase(),
			"Species Scientific Name".toUpperCase(),
			"Gene chip array".toUpperCase(),
			"GeneChip Array".toUpperCase(),
			"Annotation date".toUpperCase(),
			"Sequence type".toUpperCase(),
			"Sequence source".toUpperCase(),
			"Archival UniGene cluster".toUpperCase(),
			"Genome version".toUpperCase(),
			"Alignments".toUpperCase(),
			"Chromosomal location".toUpperCase(),
			"UniGene cluster type".toUpperCase(),
			"Genomic coordinates".toUpperCase(),
			"GenomicCoordinates".toUpperCase(),
			"Search key".toUpperCase(),
			"Search_key".toUpperCase(),
			"Probe type".toUpperCase(),
			"Type".toUpperCase(),
			"Probe_Type".toUpperCase(),
			"Crosshyb type".toUpperCase(),
			"crosshyb_type".toUpperCase(),
			"Start".toUpperCase(),
			"Probe_Start".toUpperCase(),
			"Stop".toUpperCase(),
			"Source".toUpperCase(),
			"Source reference id".toUpperCase(),
			"Source_Reference_ID".toUpperCase(),
			"Illumina Gene".toUpperCase(),
			"ILMN_Gene".toUpperCase(),
			"Array adress id".toUpperCase(),
			"Array_Address_Id".toUpperCase()
	);

	private final ExpressionBrowserImpl expressionBrowser;
	private final List<ExpressionData> expressionData;
	private final MetadataTable metadata;
	private final List<StatisticalComparison> statisticalComparisons;
	private final ClcTableModel annotationTable;
	private final AlgoMessenger algoMessenger;
	private final Activity activity;
	/**
	 * Each of these maps goes from an upper-cased identifier to every feature index that carries
	 * it. They are filled while feature information is extracted and read only when the annotation
	 * table is matched. The description is used in the status message that reports which map won.
	 */
	private final MapOfIdentifierToFeatureIndices sortedMapOfNamesToFeatureIndices = new MapOfIdentifierToFeatureIndices("Expression Track column 'Name'");
	private final MapOfIdentifierToFeatureIndices sortedMapOfGeneNamesToFeatureIndices = new MapOfIdentifierToFeatureIndices("Expression Track column 'Gene name'");
	private final MapOfIdentifierToFeatureIndices sortedMapOfEnsemblTranscriptIdentifiersToFeatureIndices = new MapOfIdentifierToFeatureIndices("ensembl transcript identifiers");
	private final MapOfIdentifierToFeatureIndices sortedMapOfEnsemblGeneIdentifiersToFeatureIndices = new MapOfIdentifierToFeatureIndices("ensembl gene identifiers");
	private final MapOfIdentifierToFeatureIndices sortedMapOfRefseqIdentifiersToFeatureIndices = new MapOfIdentifierToFeatureIndices("refseq identifiers");
	private final MapOfIdentifierToFeatureIndices sortedMapOfEntrezIdentifiersToFeatureIndices = new MapOfIdentifierToFeatureIndices("entrez identifiers");
	private final MapOfIdentifierToFeatureIndices sortedMapOfHugoIdentifiersToFeatureIndices = new MapOfIdentifierToFeatureIndices("hugo identifiers");
	private final MapOfIdentifierToFeatureIndices sortedMapOfGeneOntologyIdentifiersToFeatureIndices = new MapOfIdentifierToFeatureIndices("GO identifiers");
	/**
	 * The order of this list breaks ties: for one column, an earlier map wins when match counts
	 * are equal, because the comparison uses a strict greater-than.
	 */
	private final List<MapOfIdentifierToFeatureIndices> identifierToFeatureIndexMaps = Arrays.asList(sortedMapOfNamesToFeatureIndices, sortedMapOfGeneNamesToFeatureIndices, sortedMapOfEnsemblTranscriptIdentifiersToFeatureIndices, sortedMapOfEnsemblGeneIdentifiersToFeatureIndices, sortedMapOfRefseqIdentifiersToFeatureIndices, sortedMapOfEntrezIdentifiersToFeatureIndices, sortedMapOfHugoIdentifiersToFeatureIndices, sortedMapOfGeneOntologyIdentifiersToFeatureIndices);
	/**
	 * These four lists run in parallel, one entry per feature, in the tag order of the first
	 * expression track.
	 */
	private List<String> names = new ArrayList<>();
	private List<Chromosome> chromosomes = new ArrayList<>();
	private List<Region> regions = new ArrayList<>();
	private List<ClcKeyValue> identifiers = new ArrayList<>();
	private List<ExpressionBrowserImpl.StatisticalComparisonInfoImpl> statisticalComparisonInfos = new ArrayList<>();
	/**
	 * Annotation column name to one value per feature, with null where no row matched. Insertion
	 * order follows the table's column order.
	 */
	private Map<String, List<Object>> annotationNameToValues = new LinkedHashMap<>();
	private Map<String, Class<?>> annotationNameToClass = new LinkedHashMap<>();
	/**
	 * Stays null until an annotation table has been matched.
	 */
	private String annotationNameUsedForMatching;
	private ExpressionView.View expressionView = ExpressionView.View.DEFAULT;
	private List<ExpressionBrowserImpl.ExpressionTrackInfoImpl> expressionTrackInfos = new ArrayList<>();

	public ExpressionBrowserBuilder(ExpressionBrowserImpl expressionBrowser, List<ExpressionData> expressionData, MetadataTable metadata, List<StatisticalComparison> statisticalComparisons, Tabular annotationTable, AlgoMessenger algoMessenger, Activity activity) {
		this.expressionBrowser = expressionBrowser;
		this.expressionData = expressionData;
		this.metadata = metadata;
		this.statisticalComparisons = statisticalComparisons;
		// Only the table model is kept; a null table turns off the annotation step in build().
		this.annotationTable = annotationTable != null ? annotationTable.getTableModel() : null;
		this.algoMessenger = algoMessenger;
		this.activity = activity;
	}

	/**
	 * With no expression data, nothing is extracted and every getter returns its initial empty or
	 * default value. The steps must run in this order: feature extraction sets names.size(), which
	 * sizes all later arrays, and fills the lookup maps that extractAnnotations needs.
	 */
	public void build() throws AlgoWarningException, InterruptedException {
		if (!expressionData.isEmpty()) {
			// Progress weights: with 3 tracks, 2 comparisons and an annotation table, the total is
			// 1+3+2+1 = 7. Feature info gets 1/7, comparisons 2/7, expression values 3/7 and
			// annotations 1/7.
			int numberOfObjectsToProcess = 1 + expressionData.size() + statisticalComparisons.size() + (annotationTable != null ? 1 : 0);
			Activity featureInformationActivity = activity.getChildActivity(1.0 / numberOfObjectsToProcess);
			Activity statisticalComparisonActivity = activity.getChildActivity((double) statisticalComparisons.size() / numberOfObjectsToProcess);
			Activity expressionValuesActivity = activity.getChildActivity((double) expressionData.size() / numberOfObjectsToProcess);
			activity.checkStop();
			activity.setCurrentActivity("Extracting feature information");
			ExpressionData firstExpressionData = expressionData.get(0);
			// Only the first track decides the view and the feature list; later tracks are
			// expected to yield their tags in the same order.
			expressionView = ExpressionView.View.valueOfName(firstExpressionData.getView());
			extractFeatureInformation(firstExpressionData);
			featureInformationActivity.setProgress(1.0);
			// The Name map is filled here, after all names are known, rather than inside the tag
			// loop.
			createdSortedMapOfUpperCaseNamesToIndex();
			if (!statisticalComparisons.isEmpty()) {
				activity.checkStop();
				activity.setCurrentActivity("Extracting statistical comparison values");
				extractStatisticalComparisonValues(statisticalComparisonActivity);
			}
			// Set to complete even when there are no comparisons, so the progress bar still
			// reaches its share.
			statisticalComparisonActivity.setProgress(1.0);
			if (annotationTable != null) {
				Activity annotationActivity = activity.getChildActivity(1.0 / numberOfObjectsToProcess);
				activity.checkStop();
				activity.setCurrentActivity("Extracting annotations");
				extractAnnotations();
				annotationActivity.setProgress(1.0);
			}
			activity.checkStop();
			activity.setCurrentActivity("Extracting expression values");
			extractExpressionValues(expressionValuesActivity);
		}
	}

	/**
	 * Appends one entry per tag to names, chromosomes, regions and identifiers, so they stay
	 * index-aligned. If a tag has no database identifier and no GO identifier, its name is used
	 * under the key "Identifier".
	 */
	private void extractFeatureInformation(ExpressionData firstExpressionData) {
		int featureIndex = 0;
		Iterator<Tag> it = firstExpressionData.asTagProvider().getTagIterator();
		while (it.hasNext()) {
			Tag tag = it.next();
			String name = tag.getName();
			Chromosome chromosome = tag.getValue(ChromosomeTagPropertyEnum.CHROMOSOME);
			Region region = tag.getValue(RegionTagPropertyEnum.REGION);
			names.add(name);
			chromosomes.add(chromosome);
			regions.add(region);
			// Prefer a database identifier from the annotations, then a GO identifier, then the feature name
			ClcKeyValue identifier = getIdentifierFromAnnotation(tag, featureIndex);
			if (identifier == null) {
				String identifierValue = getIdentifierValueFromTag(tag, featureIndex);
				if (identifierValue == null) identifierValue = name;
				identifier = new ClcKeyValue("Identifier", identifierValue);
			}
			identifiers.add(identifier);
			featureIndex++;
		}
	}

	/**
	 * Every annotation of the tag is checked, and the first identifier of each kind is kept and
	 * registered. The return order is then fixed at RefSeq, Ensembl transcript, Ensembl gene,
	 * Entrez, HUGO, miRBase, whatever order the annotations came in. For example, if an Entrez
	 * value comes before a RefSeq value, the RefSeq one is still returned. A tag with no
	 * annotations or no recognised identifiers gives null.
	 */
	private ClcKeyValue getIdentifierFromAnnotation(Tag tag, int featureIndex) {
		List<ClcKeyValue> annotations = tag.getValue(AnnotationTagPropertyEnum.ANNOTATIONS, Collections.emptyList());
		ClcKeyValue refseqAnnotation = null;
		ClcKeyValue ensemblTranscriptAnnotation = null;
		ClcKeyValue ensemblGeneAnnotation = null;
		ClcKeyValue entrezAnnotation = null;
		ClcKeyValue hugoAnnotation = null;
		ClcKeyValue mirbaseAnnotation = null;
		for (ClcKeyValue annotation : annotations) {
			// Every gene-name annotation is registered, not only the first, so a feature can be
			// found under several gene names.
			if (annotation.getKey().equals(ExpressionFeature.ExpressionFeatureColumns.GENE_NAME.getName())) {
				sortedMapOfGeneNamesToFeatureIndices.put((String) annotation.getValue(), featureIndex);
			}
			Pair<DatabaseIdentifierTagPropertyEnum, String> databaseIdentifierTagAndValue = DatabaseIdentifierTagPropertyTools.identify(annotation);
			if (databaseIdentifierTagAndValue != null) {
				String databaseIdentifier = databaseIdentifierTagAndValue.getRight();
				switch (databaseIdentifierTagAndValue.getLeft()) {
					case REFSEQ:
						if (refseqAnnotation == null) {
							refseqAnnotation = correctKeyValue(annotation);
							sortedMapOfRefseqIdentifiersToFeatureIndices.put(databaseIdentifier, featureIndex);
						}
						break;
					case ENSEMBL:
						String annotationKey = (String) annotation.getKey();
						// An Ensembl value is used only when its key is exactly "transcript_id" or
						// "gene_id"; any other Ensembl key is ignored.
						if (annotationKey.equals("transcript_id") && ensemblTranscriptAnnotation == null) {
							ensemblTranscriptAnnotation = correctKeyValue(annotation);
							sortedMapOfEnsemblTranscriptIdentifiersToFeatureIndices.put(databaseIdentifier, featureIndex);
						} else if (annotationKey.equals("gene_id") && ensemblGeneAnnotation == null) {
							ensemblGeneAnnotation = correctKeyValue(annotation);
							sortedMapOfEnsemblGeneIdentifiersToFeatureIndices.put(databaseIdentifier, featureIndex);
						}
						break;
					case ENTREZ:
						if (entrezAnnotation == null) {
							entrezAnnotation = correctKeyValue(annotation);
							sortedMapOfEntrezIdentifiersToFeatureIndices.put(databaseIdentifier, featureIndex);
						}
						break;
					case HUGO:
						if (hugoAnnotation == null) {
							hugoAnnotation = correctKeyValue(annotation);
							sortedMapOfHugoIdentifiersToFeatureIndices.put(databaseIdentifier, featureIndex);
						}
						break;
					case MIRBASE:
						if (mirbaseAnnotation == null) {
							mirbaseAnnotation = correctKeyValue(annotation);
							sortedMapOfRefseqIdentifiersToFeatureIndices.put(databaseIdentifier, featureIndex);
						}
				}
			}
		}
		return firstNonNull(refseqAnnotation, ensemblTranscriptAnnotation, ensemblGeneAnnotation, entrezAnnotation, hugoAnnotation, mirbaseAnnotation);
	}

	/**
	 * Fallback when no annotation gave a database identifier. A GO identifier on the tag is both
	 * registered for matching and returned; otherwise the result is null and the caller falls back
	 * to the name.
	 */
	private String getIdentifierValueFromTag(Tag tag, int featureIndex) {
		String goIdentifier = tag.getValue(GeneOntologyIdentifierTagPropertyEnum.GENE_ONTOLOGY_IDENTIFIER);
		if (goIdentifier != null) {
			sortedMapOfGeneOntologyIdentifiersToFeatureIndices.put(goIdentifier, featureIndex);
			return goIdentifier;
		}
		return null;
	}

	@SafeVarargs
	private static <T> T firstNonNull(T... elements) {
		for (T t : elements) {
			if (t != null) return t;
		}
		return null;
	}

	/**
	 * Builds a new pair whose key is translated by DatabaseIdentifierTagPropertyTools and whose
	 * value is unchanged, so the stored identifier carries the translated key.
	 */
	private static final ClcKeyValue correctKeyValue(ClcKeyValue keyValue) {
		Object key = DatabaseIdentifierTagPropertyTools.translateFromBrownieKey(keyValue.getKey());
		return new ClcKeyValue(key, keyValue.getValue());
	}

	private void createdSortedMapOfUpperCaseNamesToIndex() {
		// Duplicate names collect several indices under one upper-cased key. For example, two
		// features named "abc" and "ABC" map to [0, 1] under "ABC".
		IntStream.range(0, names.size()).forEach(i -> sortedMapOfNamesToFeatureIndices.put(names.get(i),i));
	}

	/**
	 * Builds one set of six arrays per comparison, indexed like the features of the first track. A
	 * value missing on a tag becomes NaN. Entries past the last tag of a comparison stay at 0.0. A
	 * comparison with more tags than features would overrun the arrays.
	 */
	private void extractStatisticalComparisonValues(Activity activity) {
		for (StatisticalComparison statisticalComparison : statisticalComparisons) {
			int featureIndex = 0;
			double[] maxGroupMeans = new double[names.size()];
			double[] foldChanges = new double[names.size()];
			double[] logFoldChanges = new double[names.size()];
			double[] pValues = new double[names.size()];
			double[] fdrPValues = new double[names.size()];
			double[] bonferroniPValues = new double[names.size()];
			for (Iterator<Tag> iterator = statisticalComparison.asTagProvider().getTagIterator(); iterator.hasNext(); ) {
				Tag tag = iterator.next();
				maxGroupMeans[featureIndex] = tag.getValue(IntensityTagPropertyEnum.MAX_GROUP_MEANS, Double.NaN);
				foldChanges[featureIndex] = tag.getValue(EffectSizeTagPropertyEnum.FOLD_CHANGE, Double.NaN);
				logFoldChanges[featureIndex] = tag.getValue(EffectSizeTagPropertyEnum.LOG2_FOLD_CHANGE, Double.NaN);
				pValues[featureIndex] = tag.getValue(PValueTagPropertyEnum.P_VALUE, Double.NaN);
				fdrPValues[featureIndex] = tag.getValue(PValueTagPropertyEnum.FDR_CORRECTED, Double.NaN);
				bonferroniPValues[featureIndex] = tag.getValue(PValueTagPropertyEnum.BONFERRONI_CORRECTED, Double.NaN);
				featureIndex++;
			}
			statisticalComparisonInfos.add(new ExpressionBrowserImpl.StatisticalComparisonInfoImpl(statisticalComparison.getName(), statisticalComparison.getFactor(), statisticalComparison.getPairwiseFactorValues(), maxGroupMeans, foldChanges, logFoldChanges, pValues, fdrPValues, bonferroniPValues));
		}
	}

	/**
	 * Finds the row-to-feature join first, which may throw if nothing matches, and only then
	 * copies each column that is not excluded.
	 */
	private void extractAnnotations() throws AlgoWarningException {
		MapOfLists<Integer, Integer> annotationRowIndexToFeatureIndices = findIdColumnMapping();
		for (int col = 0; col < annotationTable.getColumnCount(); col++) {
			String annotationName = annotationTable.getColumnName(col);
			if (includeColumn(annotationName)) {
				extractAnnotationColumn(annotationName, col, annotationRowIndexToFeatureIndices);
			}
		}
	}

	/**
	 * Tries every pairing of an ID column with a lookup map and keeps the one with the most
	 * distinct matched values. For example, if "Gene symbol" matches 120 values through the
	 * gene-name map and "Probe Set ID" matches 80 through the Name map, "Gene symbol" wins. Ties
	 * go to the pairing found first, scanning columns left to right and then maps in list order.
	 */
	private MapOfLists<Integer, Integer> findIdColumnMapping() throws AlgoWarningException {
		int maxNumberOfMatches = 0;
		int bestIdColumn = -1;
		String expressionMatchDescription = null;
		MapOfLists<Integer, Integer> annotationIndexToFeatureIndexMapForBestColumn = null;
		for (int col = 0; col < annotationTable.getColumnCount(); col++) {
			if (isIdColumn(annotationTable.getColumnName(col))) {
				for (MapOfIdentifierToFeatureIndices identifierToFeatureIndexMap : identifierToFeatureIndexMaps) {
					Pair<Integer, MapOfLists<Integer, Integer>> numberOfMatchesAndAnnotationIndexToFeatureIndicesMap = getNumberOfAnnotationValuesMatchedAndAnnotationIndexToFeatureIndicesMap(identifierToFeatureIndexMap, col);
					int numberOfMatches = numberOfMatchesAndAnnotationIndexToFeatureIndicesMap.getLeft();
					MapOfLists<Integer, Integer> annotationIndexToFeatureIndicesMapForColumn = numberOfMatchesAndAnnotationIndexToFeatureIndicesMap.getRight();
					if (numberOfMatches > maxNumberOfMatches) {
						maxNumberOfMatches = numberOfMatches;
						bestIdColumn = col;
						expressionMatchDescription = identifierToFeatureIndexMap.getDescription();
						annotationIndexToFeatureIndexMapForBestColumn = annotationIndexToFeatureIndicesMapForColumn;
					}
				}
			}
		}
		// Still -1 if there is no ID column or no pairing matched a single value, since a match
		// count of 0 never beats the starting maximum.
		if (bestIdColumn == -1) {
			throw new AlgoWarningException("The annotation table does not contain an id column that matches any of the names or the identifiers of the features in the expression tracks.");
		}
		annotationNameUsedForMatching = annotationTable.getColumnName(bestIdColumn);
		// Reports distinct features reached, which can differ from the match count. One value can
		// hit several features, and several rows can hit the same feature.
		int numberOfFeaturesAnnotated = numberOfFeaturesAnnotated(annotationIndexToFeatureIndexMapForBestColumn);
		algoMessenger.postStatus(String.format("Annotation table column '%s' matched to %s: %d " + StringTools.getCountedForm(numberOfFeaturesAnnotated, "feature") + " annotated.", annotationNameUsedForMatching, expressionMatchDescription, numberOfFeaturesAnnotated));
		return annotationIndexToFeatureIndexMapForBestColumn;
	}

	private boolean isIdColumn(String column) {
		return ANNOTATION_COLUMNS_TO_USE_AS_ID_UPPERCASE.contains(column.toUpperCase());
	}

	/**
	 * Scans every row of one column. Each row whose value is found in the map is recorded with its
	 * feature indices. The count returned is of distinct values, so two rows both holding "TP53"
	 * count once but are both mapped. Lookup goes through toString and upper case, so numeric
	 * cells match by their text form, and null cells are skipped.
	 */
	private Pair<Integer, MapOfLists<Integer, Integer>> getNumberOfAnnotationValuesMatchedAndAnnotationIndexToFeatureIndicesMap(MapOfIdentifierToFeatureIndices identifierToFeatureIndexMap, int column) {
		MapOfLists<Integer, Integer> annotationIndexToFeatureIndices = MapOfLists.createEmpty();
		Set<Object> annotationValuesMatched = new HashSet<>();
		for (int row = 0; row < annotationTable.getRowCount(); row++) {
			int annotationIndex = row;
			Object value = annotationTable.getValueAt(row, column);
			if (value != null) {
				List<Integer> featureIndices = identifierToFeatureIndexMap.get(value);
				if (!featureIndices.isEmpty()) {
					annotationIndexToFeatureIndices.put(annotationIndex, featureIndices);
					annotationValuesMatched.add(value);
				}
			}
		}
		return Pair.of(annotationValuesMatched.size(), annotationIndexToFeatureIndices);
	}

	/**
	 * Takes the union of all mapped feature lists, so a feature reached by several rows counts
	 * once.
	 */
	private int numberOfFeaturesAnnotated(MapOfLists<Integer, Integer> annotationIndexToFeatureIndexMapForBestColumn) {
		Set<Integer> featureIndicesAnnotated = new HashSet<>();
		annotationIndexToFeatureIndexMapForBestColumn.forEach(e -> featureIndicesAnnotated.addAll(e.getValue()));
		return featureIndicesAnnotated.size();
	}

	private boolean includeColumn(String header) {
		return !ANNOTATION_COLUMNS_TO_EXCLUDE_UPPERCASE.contains(header.toUpperCase());
	}

	/**
	 * Starts every feature at null, then merges in the value of each matched row. Features no row
	 * matched stay null. A column named like an earlier one replaces that earlier entry in the
	 * map.
	 */
	private void extractAnnotationColumn(String annotationName, int column, MapOfLists<Integer, Integer> annotationRowIndexToFeatureIndices) {
		List<Object> annotationValuesForFeatures = createListFilledWithNulls(names.size());
		annotationNameToValues.put(annotationName, annotationValuesForFeatures);
		for (int row = 0; row < annotationTable.getRowCount(); row++) {
			int annotationRow = row;
			Object value = annotationTable.getValueAt(row, column);
			if (annotationRowIndexToFeatureIndices.asMap().containsKey(annotationRow)) {
				List<Integer> featureIndices = annotationRowIndexToFeatureIndices.get(annotationRow);
				for (int featureIndex : featureIndices) {
					addAnnotationValue(annotationValuesForFeatures, featureIndex, value);
				}
			}
		}
		// The type is Number only if every value is null or numeric, so an all-null column counts
		// as Number. Merging two different numbers, such as 1.5 and 2 into "1.5, 2", produces a
		// String and turns the column into String.
		if (annotationValuesForFeatures.stream().allMatch(v -> v == null || v instanceof Number)) {
			annotationNameToClass.put(annotationName, Number.class);
		} else {
			annotationNameToClass.put(annotationName, String.class);
		}
	}

	private List<Object> createListFilledWithNulls(int size) {
		// Copied into an ArrayList because the nCopies list cannot be changed, and
		// addAnnotationValue calls set on it.
		List<Object> annotationValues = new ArrayList<>(Collections.nCopies(size, null));
		return annotationValues;
	}

	// Differing values for the same feature are joined with ", "
	private void addAnnotationValue(List<Object> annotationValuesForFeatures, int featureIndex, Object valueToInsert) {
		// The equality check is against the whole stored value, not each part. For example, adding
		// "a", then "b", then "a" gives "a, b, a", because "a, b" is not equal to "a".
		Object existingValueForFeature = annotationValuesForFeatures.get(featureIndex);
		Object valueToSet;
		if (existingValueForFeature == null) {
			valueToSet = valueToInsert;
		} else if (existingValueForFeature.equals(valueToInsert)) {
			valueToSet = existingValueForFeature;
		} else {
			valueToSet = existingValueForFeature + ", " + valueToInsert;
		}
		annotationValuesForFeatures.set(featureIndex, valueToSet);
	}

	/**
	 * Track i is paired with metadata row i, so metadata rows must be in the same order as
	 * expressionData. Values missing on a tag become NaN. The running RPKM sum becomes NaN as soon
	 * as one feature lacks an RPKM.
	 */
	private void extractExpressionValues(Activity activity) {
		for (int i = 0; i < expressionData.size(); i++) {
			ExpressionData expressionTrack = expressionData.get(i);
			String expressionTrackName = expressionTrack.getName();
			double[] totalCounts = new double[names.size()];
			double[] rpkms = new double[names.size()];
			double rpkmSum = 0;
			int featureIndex = 0;
			Iterator<Tag> it = expressionTrack.asTagProvider().getTagIterator();
			while (it.hasNext()) {
				Tag tag = it.next();
				double totalCount = tag.getValue(ExpressionDataTagPropertyEnum.TOTAL_COUNTS, Double.NaN);
				double rpkm = tag.getValue(ExpressionDataTagPropertyEnum.RPKM, Double.NaN);
				totalCounts[featureIndex] = totalCount;
				rpkms[featureIndex] = rpkm;
				rpkmSum += rpkm;
				featureIndex++;
			}
			Map<ExpressionBrowser.MetadataGroup, ExpressionBrowser.MetadataValue> metadataGroupToValue = new LinkedHashMap<>();
			MetadataRow metadataRow = metadata.rows().get(i);
			for (MetadataColumn<?> metadataColumn : metadata.columns()) {
				// Every metadata column becomes one group for this track, keyed by column name,
				// with the cell's string form as its value.
				ExpressionBrowser.MetadataValue metadataValue = ExpressionBrowserImpl.MetadataValueImpl.valueOf(metadataRow.stringAt(metadataColumn));
				metadataGroupToValue.put(new ExpressionBrowserImpl.MetadataGroupImpl(metadataColumn.name()), metadataValue);
			}
			// ExpressionTrackInfoImpl is an inner class, so it is created through the browser
			// instance passed to the constructor.
			expressionTrackInfos.add(expressionBrowser.new ExpressionTrackInfoImpl(expressionTrackName, totalCounts, rpkms, rpkmSum, metadataGroupToValue));
			// Progress is reported per track, as i+1 out of the number of tracks.
			activity.setProgress(i + 1, expressionData.size());
		}
	}

	/**
	 * The getters hand back the builder's own collections, not copies, and they are only filled
	 * once build() has run.
	 */
	public List<String> getNames() {
		return names;
	}

	public List<Chromosome> getChromosomes() {
		return chromosomes;
	}

	public List<Region> getRegions() {
		return regions;
	}

	public List<ClcKeyValue> getIdentifiers() {
		return identifiers;
	}

	public List<ExpressionBrowserImpl.StatisticalComparisonInfoImpl> getStatisticalComparisonInfos() {
		return statisticalComparisonInfos;
	}

	public Map<String, List<Object>> getAnnotationNameToValues() {
		return annotationNameToValues;
	}

	public Map<String, Class<?>> getAnnotationNameToClass() {
		return annotationNameToClass;
	}

	/**
	 * Returns null if there was no annotation table, no expression data, or build() has not run.
	 */
	public String getAnnotationNameUsedForMatching() {
		return annotationNameUsedForMatching;
	}

	public ExpressionView.View getExpressionView() {
		return expressionView;
	}

	public List<ExpressionBrowserImpl.ExpressionTrackInfoImpl> getExpressionTrackInfos() {
		return expressionTrackInfos;
	}

	// Keys are stored and looked up in upper case, so matching is case-insensitive
	private static class MapOfIdentifierToFeatureIndices implements Described {

		/**
		 * The TreeMap keeps keys sorted, which shows in toString, the only output that depends on
		 * their order.
		 */
		private final TreeMap<String, List<Integer>> map = new TreeMap<>();
		private final String description;

		public MapOfIdentifierToFeatureIndices(String description) {
			this.description = description;
		}

		/**
		 * Adds the index to the list for the upper-cased key, creating the list on first use. The
		 * same index added twice is stored twice.
		 */
		public void put(String key, Integer value) {
			String upperCaseKey = key.toUpperCase();
			List<Integer> indices = map.get(upperCaseKey);
			if (indices == null) {
				indices = new ArrayList<>();
				map.put(upperCaseKey, indices);
			}
			indices.add(value);
		}

		/**
		 * Converts any key through toString and upper case, so the key must not be null. An
		 * unknown key gives an immutable empty list, which callers only read.
		 */
		public List<Integer> get(Object key) {
			List<Integer> list = map.get(key.toString().toUpperCase());
			return list != null ? list : Collections.emptyList();
		}

		@Override
		public String toString() {
			return map.toString();
		}

		@Override
		public String getDescription() {
			return description;
		}
	}
}
