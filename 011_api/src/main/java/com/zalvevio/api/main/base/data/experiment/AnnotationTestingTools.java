package com.zalvevio.api.main.base.data.experiment;

import com.zalvevio.api.base.util.iterator.MovableObjectIterator;
import com.zalvevio.api.clc.util.GeneOntologyDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static tool methods required for entrez gene testing of over representation of annotation categories and pathway analysis.
 */
public final class AnnotationTestingTools {

	/**
	 * Only static methods; the private constructor keeps the class from being instantiated.
	 */
	private AnnotationTestingTools() {};
	
	
	/** This method finds the string column of the experiment for the given key.
	 * 
	 * @param experiment
	 * @param columKey
	 * @return the column, or null if none was found
	 */
	public static Column<String> getRelevevantSampleColumns(Experiment experiment, ColumnKey<String> columKey) {
		// Sample columns are read from the first sample only, so the experiment must have at least
		// one sample.
		if(columKey instanceof SampleColumnEnum<?>) {
			return experiment.getSamples().get(0).getSampleColumn((SampleColumnEnum<String>) columKey);
		} else if(columKey instanceof CustomColumnEnum<?>) {
			Column<String> column;
			// Returns the column from the first analysis, in key set order, that has this key.
			// Returns null if none has it or the key is of neither kind.
			for (AnalysisKey key: experiment.getAnalysisColumns().keySet()) {
				column = experiment.getAnalysisColumn(key, (CustomColumnEnum<String>) columKey);
				if (column != null) {
					return column;
				}
			}
		} 
		return null;
	}
	
	/** This method finds the relevant annotations of the experiment.
	 * 
	 * @param experiment
	 * @return
	 */
	public static List<ColumnKey<String>> getRelevantSampleColumns(Experiment experiment) {
		// Sample columns come first, then custom columns per analysis. A custom key found in
		// several analyses is listed once for each of them.
		List<ColumnKey<String>> result = new ArrayList<ColumnKey<String>>();
		for (SampleColumnEnum<?> sampleColumnEnum : experiment.getSamples().get(0).getSampleColumnEnums()) {
			if(String.class.isAssignableFrom(sampleColumnEnum.getType())) {
				result.add((SampleColumnEnum<String>) sampleColumnEnum);
			}
		}
		for (AnalysisKey key: experiment.getAnalysisColumns().keySet()) {
			Map<CustomColumnEnum<?>, Column<?>> map = experiment.getAnalysisColumns().get(key);
			for (CustomColumnEnum<?> columnEnum : map.keySet()) {
				if(String.class.isAssignableFrom(columnEnum.getType())) {
					result.add((CustomColumnEnum<String>) columnEnum);
				}
			}
		}
		return result;
	}
	
	/** This method finds the names of the relevant annotations of the experiment.
	 * 
	 * @param experiment
	 * @return
	 */
	public static List<String> getRelevantSampleColumnNames(Experiment experiment) {
		// Walks the same sources in the same order as getRelevantSampleColumns, so names and keys
		// line up index for index.
		List<String> result = new ArrayList<String>();
		for (SampleColumnEnum<?> sampleColumnEnum : experiment.getSamples().get(0).getSampleColumnEnums()) {
			if(String.class.isAssignableFrom(sampleColumnEnum.getType())) {
				result.add(sampleColumnEnum.getName());
			}
		}
		for (AnalysisKey key: experiment.getAnalysisColumns().keySet()) {
			Map<CustomColumnEnum<?>, Column<?>> map = experiment.getAnalysisColumns().get(key);
			for (CustomColumnEnum<?> columnEnum : map.keySet()) {
				if(String.class.isAssignableFrom(columnEnum.getType())) {
					result.add(columnEnum.getName());
				}
			}
		}
		return result;
	}
	
	/** If the preferred annotation is inside the list of possible annotations, its index is returned.
	 * 
	 * @param availableAnnotations
	 * @param preferred
	 * @return 0 if the preferred object is not in the list
	 * @return index in list of the preferred object otherwise
	 */
	public static int getNumberOfDefaultCol(List<AnnotationColumnEnum> availableAnnotations, ExpressionAnnotationColumnEnum preferred) {
		// Not found and found at position 0 both give 0, so the caller cannot tell them apart.
		int col = availableAnnotations.indexOf(preferred);
		if (col == -1) {
			return 0;
		} else {
			return col;
		}
	}
	
		/** If an annotation with the given name (ignoring case) is inside the list of possible annotations, its index is returned.
	 * 
	 * @param availableAnnotations
	 * @param annotation
	 * @return 0 if no such annotation is in the list
	 * @return index in list of the first matching annotation otherwise
	 */
	public static int getNumberOfDefaultCol(List<AnnotationColumnEnum> availableAnnotations, String annotation) {
		// The first name equal to annotation, ignoring case, wins; no match also gives 0.
		for(int i = 0; i < availableAnnotations.size(); i++) {
			if(availableAnnotations.get(i).getName().equalsIgnoreCase(annotation)) {
				return i;
			}
		}
		return 0;
	}
	
	/** This function computes the number of non-empty entries in a column.
	 * 
	 * @param column
	 * @param empty
	 * @return number of non-empty entries in the list
	 */
	public static int getNumberNonEmptyEntries(Column<String> column, String empty) {
		int countNonEmpty = 0;
		for (		MovableObjectIterator<String> it = column.getMovableObjectIterator();
					it.hasNext(); ) {
			String entry = (String) it.next();
			// The comparison is exact and case sensitive, so any other text counts as non-empty.
			if (entry.compareTo(empty) != 0) {
				countNonEmpty++;
			}
		}
		return countNonEmpty;
	}
	
	/** This function finds the universe indices: features with an entry in both annotation columns,
	 * real valued in the given sample column for every sample, and only one per entrez gene annotation.
	 * 
	 * @param exp
	 * @param universeEntrezGeneCol
	 * @param empty
	 * @param splitCats
	 * @param splitEntry
	 * @param filterOnIQR
	 * @param colEnum
	 * @param chosenAnnotCol
	 * @return List of universe indices.
	 */
	public static List<Integer> getUniqueFilteredIndices(Experiment exp, Column<String> universeEntrezGeneCol, String empty, String splitCats, String splitEntry, boolean filterOnIQR, SampleColumnEnum<Double> colEnum, Column<String> chosenAnnotCol) {
		// Order matters. Rows missing a gene or an annotation are dropped first, then rows with
		// NaN or infinite values, so the per-gene choice only sees finite values and getMax cannot
		// throw. Both columns are matched by row position and share the empty label.
		Column<String> reducedUniverseEntrezGeneColumn = reduceColContentsToOneOptimalEntry(universeEntrezGeneCol, empty, splitCats, splitEntry);
		List<Integer> indicesOfEntriesWithEntrezGeneAndAnnot = getIndicesWithEntriesInTwoAnnotCols(reducedUniverseEntrezGeneColumn, empty, chosenAnnotCol, empty);
		List<Integer> realFilteredIndices = reduceFeatureListToRealValuedFeaturesOnly(exp, indicesOfEntriesWithEntrezGeneAndAnnot, colEnum);
		List<Integer> uniqueFilteredIndices = reduceFeatureListToOneFeaturePerEntrezGeneCat(exp, reducedUniverseEntrezGeneColumn, realFilteredIndices, splitCats, splitEntry, filterOnIQR, colEnum);
		return uniqueFilteredIndices;
	}
	
	/** This function reduces every non-empty entry of the column to the one sub entry whose category occurs least often.
	 * 
	 * @param col
	 * @param emptyString
	 * @param splitCatString
	 * @param splitComString
	 * @return reduced column
	 */
	public static Column<String> reduceColContentsToOneOptimalEntry(Column<String> col, String emptyString, String splitCatString, String splitComString) {
		// Each non-empty entry becomes its sub entry whose category has the fewest features; empty
		// entries stay as they are. Example: categories A, B and C in 10, 3 and 3 features give B,
		// the first of the tie.
		List<Integer> indicesWithAnnots = getIndicesOfNonEmptyEntriesInCol(col, emptyString);
		Map<String, List<Integer>> fullAnnotToIndicesMap = createAnnotationCategoryToFeatureIndexListMap(col, indicesWithAnnots, splitCatString, splitComString);
		Map<Integer, Integer> indicesWithAnnotToOptimalIndexMap = annotationEntriesGivingLargestMap(col, splitCatString, splitComString, fullAnnotToIndicesMap, indicesWithAnnots);
		String [] annotations = new String[col.getLength()];
		int i = 0;
		for(MovableObjectIterator<String> it = col.getMovableObjectIterator(); it.hasNext();) {
			String annot = (String) it.next();
			annotations[i] = annot;
			i++;
		}
		Iterator<Integer> it = indicesWithAnnotToOptimalIndexMap.keySet().iterator();
		while(it.hasNext()) {
			Integer index = it.next();
			Integer catIndex = indicesWithAnnotToOptimalIndexMap.get(index);
			String annotEntry = annotations[index];
			// splitCatString is a regular expression, as in every String.split call here.
			String [] annots = annotEntry.split(splitCatString);
			// The whole chosen sub entry is kept, description included, only trimmed.
			annotations[index] = annots[catIndex].trim();
		}
		Column<String> reducedCol = Columns.wrap(annotations);
		return reducedCol;
	}
	
		/** This function finds the indices of entries in an annotation column that has an actual entry.
	 * 
	 * @param col
	 * @param noEntryLabel
	 * @return Non-empty indices of universe keys.
	 */
	public static List<Integer> getIndicesOfNonEmptyEntriesInCol(Column<String> col, String noEntryLabel) {
		// Indices are 0-based row positions in ascending order.
		List<Integer> indicesWithNonEmptyEntry = new ArrayList<Integer>();
		int index = 0;
		for(MovableObjectIterator<String> it = col.getMovableObjectIterator(); it.hasNext();) {
			String annot = (String) it.next();
			if(annot.compareTo(noEntryLabel) != 0) {
				indicesWithNonEmptyEntry.add(index);
			}
			index++;
		}
		return indicesWithNonEmptyEntry;
	}
	
	/**
	 * This function maps category (including its ancestor GO terms) -> indices in the annotation col where they occur, based on splitting string.
	 * @param annotationColumn
	 * @param entriesToConsider
	 * @param splitString
	 * @param subSplitString
	 * @return annotCatToIndexListMap
	 */
	public static Map<String, List<Integer>> createAnnotationCategoryToFeatureIndexListMap(Column<String> annotationColumn, List<Integer> entriesToConsider, String splitString, String subSplitString) {
		String [] allAnnots = new String[annotationColumn.getLength()];
		Iterator<String> it = annotationColumn.getMovableObjectIterator();
		int i = 0;
		while(it.hasNext()) {
			String elem = it.next();
			allAnnots[i] = elem;
			i++;
		}
		Iterator<Integer> entryIt = entriesToConsider.iterator();
		Map<String, List<Integer>> annotToAllIndicesInFeatureListMap = new HashMap<String, List<Integer>>(); // a list of indices for every annotation entry
		while(entryIt.hasNext()) {
			int index = entryIt.next();
			// all the annotation categories for this feature
			String annotRow = allAnnots[index];
			
			// split all the annotations for this feature
			String [] annotRowSplit = annotRow.trim().split(splitString);
			
			// This is a set, so a term named twice in one row adds that row only once.
			Set<String> goTerms = new HashSet<String>();
			
			for(int a = 0; a < annotRowSplit.length; a++) {
				// get the annotation entry to store:
				String annotEntry = annotRowSplit[a].trim();
				String [] annotEntrySplit = annotEntry.split(subSplitString);
				// Only the part before subSplitString is the category; the rest is a description
				// and is ignored here.
				String subAnnotEntry = annotEntrySplit[0].trim();	

				// Empty categories, such as those from a leading separator, are not stored.
				if (!subAnnotEntry.equalsIgnoreCase("")) {
					goTerms.add(subAnnotEntry);
				}
			}
			// Add all go terms for this gene: 
			goTerms = GeneOntologyDB.includeAncestors(goTerms);

			for (String goTerm : goTerms) {
				if(!annotToAllIndicesInFeatureListMap.containsKey(goTerm)) {
					// add that key, and a list with the index in it:
					List<Integer> featureList = new ArrayList<Integer>();
					featureList.add(index);
					annotToAllIndicesInFeatureListMap.put(goTerm, featureList);
				} else {
					annotToAllIndicesInFeatureListMap.get(goTerm).add(index); // duplicates are removed below
				}
			}
		}
		Map<String, List<Integer>> annotToIndicesInFeatureListMap = new HashMap<String, List<Integer>>(); // a set of indices for every annotation entry
		Iterator<String> catIt = annotToAllIndicesInFeatureListMap.keySet().iterator();
		while(catIt.hasNext()) {
			String cat = catIt.next();
			List<Integer> allFeatures = annotToAllIndicesInFeatureListMap.get(cat);
			// Keeps the order in which rows first appeared in entriesToConsider.
			List<Integer> uniqueFeatures = new ArrayList<Integer>();
			for (Integer feature : allFeatures) {
				if (!uniqueFeatures.contains(feature)) {
					uniqueFeatures.add(feature);
				}
			}
			annotToIndicesInFeatureListMap.put(cat, uniqueFeatures);
		}
		
		return annotToIndicesInFeatureListMap;
	}
	
	/**
	 * This function maps annotation cat -> description, based on splitting string, only for the annotation categories seen.
	 * 
	 * @param annotationColumn
	 * @param entriesToConsider
	 * @param splitString
	 * @param subSplitString
	 * @return
	 */
	public static Map<String, String> createAnnotationCategoryToDescriptionMap(Column<String> annotationColumn, List<Integer> entriesToConsider, String splitString, String subSplitString) {
		String [] allAnnots = new String[annotationColumn.getLength()];
		Iterator<String> it = annotationColumn.getMovableObjectIterator();
		int i = 0;
		while(it.hasNext()) {
			String elem = it.next();
			allAnnots[i] = elem;
			i++;
		}
		Iterator<Integer> entryIt = entriesToConsider.iterator();
		Map<String, String> annotToDescrMap = new HashMap<String, String>(); // a description for every annotation entry
		while(entryIt.hasNext()) {
			int index = entryIt.next();
			// all the annotation categories for this feature
			String annotRow = allAnnots[index];
			
			// split all the annotations for this feature
			String [] annotRowSplit = annotRow.trim().split(splitString);
			for(int a = 0; a < annotRowSplit.length; a++) {
				// get the annotation entry to store:
				String annotEntry = annotRowSplit[a].trim();
				// Sub entries without a description part get "---".
				String [] annotEntrySplit = annotEntry.split(subSplitString);
				String subAnnotEntry = annotEntrySplit[0].trim();
				String subAnnotDescr;
				if(annotEntrySplit.length > 1) {
					subAnnotDescr = annotEntrySplit[1].trim();
				} else {
					subAnnotDescr = "---";
				}
				if(!annotToDescrMap.containsKey(subAnnotEntry)) {
					// the first description seen for a category is kept
					annotToDescrMap.put(subAnnotEntry, subAnnotDescr);
				}
			}
		}
		return annotToDescrMap;
	}
	
	/** This function creates a map of index in featurelist to the category in the part of the 
	 * annotation that has the fewest occurrences of all the annotations for that feature.
	 * 
	 * @param annotationColumn
	 * @param splitString
	 * @param splitSubString
	 * @param annotCatToIndexListMap -- annotation category to the feature indices where it occurs
	 * @param entriesToConsider
	 * @return entriesToConsiderToAnnotEntryMap
	 */
	public static Map<Integer, Integer> annotationEntriesGivingLargestMap (Column<String> annotationColumn, String splitString, String splitSubString, Map<String, List<Integer>> annotCatToIndexListMap, List<Integer> entriesToConsider) {
		Map<Integer, Integer> entriesToConsiderToAnnotEntryMap = new HashMap<Integer, Integer>();
		// Copies the column so rows can be read by index.
		String [] allAnnots = new String[annotationColumn.getLength()];
		Iterator<String> it = annotationColumn.getMovableObjectIterator();
		int i = 0;
		while(it.hasNext()) {
			String elem = it.next();
			allAnnots[i] = elem;
			i++;
		}
		Iterator<Integer> entryIt = entriesToConsider.iterator();
		while(entryIt.hasNext()) {
			int consideredEntry = entryIt.next();
			String annotRowEntry = allAnnots[consideredEntry];
			// split drops trailing empty parts, so a row ending in the separator still counts as
			// one sub entry.
			String [] annots = annotRowEntry.trim().split(splitString);
			// A blank row splits into a single empty string and gets no map entry.
			if(annots.length == 1) {
				if(!annots[0].equalsIgnoreCase("")) {
					entriesToConsiderToAnnotEntryMap.put(consideredEntry, 0);
				}
			} else { // more than one subentry
				// A row whose first part is empty gets no entry even when later parts are not
				// empty.
				if(!annots[0].equalsIgnoreCase("")) {
					// Every category here must be a key of annotCatToIndexListMap, built from the
					// same column, separators and rows; otherwise get returns null.
					int minNumberOccur = annotCatToIndexListMap.get(annots[0].split(splitSubString)[0].trim()).size();
					int bestEntrySoFar = 0;
					for(int a = 1; a < annots.length; a++) {
						String annotEntry = annots[a].trim();
						String [] annotEntrySplit = annotEntry.split(splitSubString);
						String annotToGet = annotEntrySplit[0].trim();
						// Strict less-than, so on a tie the earlier sub entry wins.
						if(annotCatToIndexListMap.get(annotToGet).size() < minNumberOccur) {
							minNumberOccur = annotCatToIndexListMap.get(annotToGet).size();
							bestEntrySoFar = a;
						}
					}
					entriesToConsiderToAnnotEntryMap.put(consideredEntry, bestEntrySoFar);
				}
			}
		}
		return entriesToConsiderToAnnotEntryMap;
	}
	
	/** This function finds the indices of rows that have an entry in both annotation columns.
	 * 
	 * @param annotCol1
	 * @param noEntryLabel1
	 * @param annotCol2
	 * @param noEntryLabel2
	 * @return Non-empty indices of universe keys.
	 */
	public static List<Integer> getIndicesWithEntriesInTwoAnnotCols(Column<String> annotCol1, String noEntryLabel1, Column<String> annotCol2, String noEntryLabel2) {
		List<Integer> indicesWithAnnotEntries = new ArrayList<Integer>();
		
		// Rows are paired by position; annotCol2 must have at least as many rows as annotCol1.
		Iterator<String> it2 = annotCol2.getMovableObjectIterator();
		int index = 0;
		for(MovableObjectIterator<String> it = annotCol1.getMovableObjectIterator(); it.hasNext();) {
			String annot1 = (String) it.next();
			String annot2 = (String) it2.next();
			if(annot1.compareTo(noEntryLabel1) != 0 && annot2.compareTo(noEntryLabel2) != 0) {
				indicesWithAnnotEntries.add(index);
			}
			index++;
		}
		return indicesWithAnnotEntries;
	}
	
	/**
	 * This function filters the universe so if you have several features with the same entrez gene ID (e.g. for probe based filters)
	 * you will only get one feature per entrezgene ID, based on the highest IQR or max value of all the subexperiments.
	 * 
	 * @param experiment
	 * @param reducedEntrezGeneCol
	 * @param entriesToConsider
	 * @param splitCatString
	 * @param splitComString
	 * @param critIsIQR
	 * @param val
	 * @return
	 */
	public static List<Integer> reduceFeatureListToOneFeaturePerEntrezGeneCat(Experiment experiment, Column<String> reducedEntrezGeneCol, List<Integer> entriesToConsider, String splitCatString, String splitComString, boolean critIsIQR, SampleColumnEnum<Double> val) {
		// Groups the rows by their reduced gene entry, so each key lists the rows sharing it.
		Map<String, List<Integer>> entrezGeneToFeatureIndicesMap = createAnnotationCategoryToFeatureIndexListMap(reducedEntrezGeneCol, entriesToConsider, splitCatString, splitComString);
		List<Integer> unique = new ArrayList<Integer>();

		Iterator<ExperimentalSample> sampleIt = experiment.getSamples().iterator();
		// One iterator per sample, each moved to the feature row before its value is read.
		List<MovableObjectIterator<Double>> itList = new ArrayList<MovableObjectIterator<Double>>();
		while(sampleIt.hasNext()) {
			MovableObjectIterator<Double> moi = (MovableObjectIterator<Double>) sampleIt.next().getSampleColumn(val).getMovableObjectIterator();
			itList.add(moi);
		}
		double [] data;
		MovableObjectIterator<Double> it = null;
		Set<String> keySet = entrezGeneToFeatureIndicesMap.keySet();
		Iterator<String> keyIt = keySet.iterator();
		while(keyIt.hasNext()) {
			String key = keyIt.next();
			List<Integer> indexList = entrezGeneToFeatureIndicesMap.get(key);
			int indexToGet = 0;
			// A gene with a single row takes that row without reading any values.
			if (indexList.size() > 1) { // more than 1 element
				double [] dataSet;
				if(critIsIQR) {
					dataSet = new double[indexList.size()];
					// data is overwritten in full for each row, so no values carry over between
					// rows.
					data = new double[itList.size()];
					for (int index= 0; index < indexList.size(); index++) {
						for(int sample = 0; sample < itList.size(); sample++) {
							it = itList.get(sample);
							it.moveTo(indexList.get(index));
							data[sample] = ((Double) it.next()).doubleValue();
						}
						// The row whose values spread most across samples, by IQR, is kept.
						dataSet[index] = IQR(data);
					}
					indexToGet = getIndexOfMax(dataSet);
				} else {
					dataSet = new double[indexList.size()];
					data = new double[itList.size()];
					for (int index= 0; index < indexList.size(); index++) {
						for(int sample = 0; sample < itList.size(); sample++) {
							it = itList.get(sample);
							it.moveTo(indexList.get(index));		
							data[sample] = ((Double) it.next()).doubleValue();
						}
						// The row with the highest single sample value is kept. getMax throws if a
						// row has no finite value.
						dataSet[index] = getMax(data);
					}
					indexToGet = getIndexOfMax(dataSet);
				}
			}
			// Output order follows the map's key order, not row order.
			unique.add(indexList.get(indexToGet));
		}
		return unique;		
	}
	
	/** This function removes all entries whose value in the given sample column is NaN or infinite in any sample.
	 * 
	 * @param experiment
	 * @param entriesToConsider
	 * @param col
	 * @return entries that have real values in every sample
	 */	
	public static List<Integer> reduceFeatureListToRealValuedFeaturesOnly(Experiment experiment, List<Integer> entriesToConsider, SampleColumnEnum<Double> col) {
		List<Integer> realValued = new ArrayList<Integer>();

		Iterator<ExperimentalSample> sampleIt = experiment.getSamples().iterator();
		List<MovableObjectIterator<Double>> itList = new ArrayList<MovableObjectIterator<Double>>();
		while(sampleIt.hasNext()) {
			MovableObjectIterator<Double> moi = (MovableObjectIterator<Double>) sampleIt.next().getSampleColumn(col).getMovableObjectIterator();
			
			itList.add(moi);
		}
		
		MovableObjectIterator<Double> it = null;
		Iterator<Integer> iterator = entriesToConsider.iterator();
		while(iterator.hasNext()) {
			Integer index = iterator.next();
			boolean allAreReal = true;
			for(int sample = 0; sample < itList.size(); sample++) {
				it = itList.get(sample);
				it.moveTo(index);
				Double current = (Double) it.next();
				// A single NaN or infinite value in any sample drops the row.
				if (Double.isInfinite(current.doubleValue()) || Double.isNaN(current.doubleValue())) {
					allAreReal = false;
				}
				
			}
			if (allAreReal) {
				realValued.add(index);
			}
		}
		return realValued;
	}

	/** Get the maximum value of an array of values
	 * 
	 * @param values
	 * @return	double
	 * @throws IllegalArgumentException
	 */
	public static double getMax(double[] values) throws IllegalArgumentException {
		List<Double> numericValues = getNumericValues(values);
		// Throws when every value is NaN or infinite, including for an empty array.
		if (numericValues.size() == 0) {
			throw new IllegalArgumentException("data contains no non NaN or +/- Inf values");
		}
		Collections.sort(numericValues);

		return numericValues.get(numericValues.size() - 1);
	}
	
	/**
	 * Returns the index of the largest value in the array, ignoring NaN and infinite values.
	 * @param values
	 * @return
	 * @throws IllegalArgumentException
	 */
	public static int getIndexOfMax(double[] values) throws IllegalArgumentException {
		int indexOfMax = -1;
		// Infinities are skipped, so any finite value beats this starting value.
		double maxSoFar = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < values.length; i++) {
			Double d = values[i];
			if (d.equals(Double.NaN) || Double.isInfinite(values[i])) {
				continue;
			} else if (Double.compare(d, maxSoFar) > 0) {
				indexOfMax = i;
				maxSoFar = d;
			}
		}
		if (indexOfMax == -1) {
			throw new IllegalArgumentException(
			"data contains no non NaN or +/- Inf values");
		} else {
			return indexOfMax;
		}	
	}

	/** Get the IQR value of an array of values
	 * 
	 * @param values
	 * @return double
	 * @throws IllegalArgumentException
	 */
	public static double IQR(double[] values) throws IllegalArgumentException {
		List<Double> numericValues = getNumericValues(values);
        // Returns 0 rather than throwing when no value is finite or the array is empty.
        if (numericValues.size() == 0) { // only NaN's in the data!
            numericValues.add(0.0); 
        }
		Collections.sort(numericValues);

		// Fewer than four values give the full range. Example: [2, 5, 9] gives 7.
		if (numericValues.size() < 4) {
			return (numericValues.get(numericValues.size() - 1) - numericValues.get(0));
		}
		// Example: eight sorted values 1 to 8 give k = 2 and 7 − 3 = 4.
		int k = numericValues.size() / 4;

		return numericValues.get(k * 3) - numericValues.get(k);
	}

	/** Get the numerical values of a array of values. Inf and non-numbers are removed
	 * 
	 * @param values
	 * @return list of numberic values
	 */
	public static List<Double> getNumericValues(double[] values) {
		List<Double> numericvalues = new ArrayList<Double>();
		for (int i = 0; i < values.length; i++) {
			// The remaining values keep their original order.
			if (Double.isNaN(values[i]) || Double.isInfinite(values[i])) {
				continue;
			}
			numericvalues.add(values[i]);
		}
		return numericvalues;
	}

	/**
	 * This function prints a map String -> List of Integer.
	 * 
	 * @param map
	 */
	public static void printStringToListOfIntmap(Map<String, List<Integer>> map) {
		// Debug output to standard output, in the map's own key order.
		System.out.println("map.keySet().size():" + map.keySet().size());
		Iterator<String> it = map.keySet().iterator();
		while(it.hasNext()) {
			String elem = it.next();
			System.out.println("key: " + elem);
			Iterator<Integer> valueit = map.get(elem).iterator();
			System.out.println("values: ");
			while(valueit.hasNext()) {
				System.out.println(valueit.next().intValue());
			}
		}
	}
	
	/**
	 * This function prints a map String -> Int.
	 * 
	 * @param map
	 */
	public static void printStringToIntmap(Map<String, Integer> map) {
		System.out.println("map.keySet().size():" + map.keySet().size());
		Iterator<String> keyIt = map.keySet().iterator();
		while(keyIt.hasNext()) {
			String key = keyIt.next();
			Integer value = map.get(key);
			System.out.println("key: " + key + "   value: " + value.toString());
		}
	}
	
	/**
	 * This function prints a map String -> Double.
	 * 
	 * @param map
	 */
	public static void printStringToDoublemap(Map<String, Double> map) {
		System.out.println("map.keySet().size():" + map.keySet().size());
		Iterator<String> keyIt = map.keySet().iterator();
		while(keyIt.hasNext()) {
			String key = keyIt.next();
			Double value = map.get(key);
			System.out.println("key: " + key + "   value: " + value.toString());
		}
	}
	
	/**
	 * This function prints a map Int -> Int.
	 * 
	 * @param map
	 */
	public static void printIntToIntmap(Map<Integer, Integer> map) {
		System.out.println("map.keySet().size():" + map.keySet().size());
		Iterator<Integer> keyIt = map.keySet().iterator();
		while(keyIt.hasNext()) {
			Integer key = keyIt.next();
			Integer value = map.get(key);
			System.out.println("key: " + key.toString() + "   value: " + value.toString());
		}
	}
	
	/**
	 * This function prints a map Int -> Double.
	 * 
	 * @param map
	 */
	public static void printIntToDoublemap(Map<Integer, Double> map) {
		System.out.println("map.keySet().size():" + map.keySet().size());
		Iterator<Integer> keyIt = map.keySet().iterator();
		while(keyIt.hasNext()) {
			Integer key = keyIt.next();
			Double value = map.get(key);
			System.out.println("key: " + key.toString() + "   value: " + value.toString());
		}
	}
}
