/*
 * Reads a GFF3 text file into parsed features grouped by sequence id, then turns each sequence's
 * features into Feature objects: exons are joined into the region of the parent that lists them,
 * CDS lines sharing a parent become one feature, and lines repeating an id are merged. getFeatures
 * fixes the order: readFile fills the parsed-feature map, joinFeatures empties it into the
 * final-feature map through finishFeature, and moveFeaturesToFinalResult copies the final lists
 * into the Gff3ImportResult. The per-sequence work is done by the inner FeatureDistributor, which
 * sorts features into buckets that joinFeatures then consumes. A ParseException while reading
 * becomes an AlgoWarningException, after both maps are cleaned up.
 */
package com.zalvevio.base.algo.gis.imports.feature.gff3;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.math.misc.CircularRange;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.gff3.Gff3Constants;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Each instance handles one file; the result object is created in the constructor, filled during
 * getFeatures and returned from it.
 */
final class Gff3FeatureExtractor {

	private final File file;
	private final Gff3ImportResult result;
	/**
	 * Gives the chromosome lengths that getRegion uses to tell plain regions from ones that run
	 * past the sequence end.
	 */
	private final SequenceInformation sequenceInfo;
	private final Gff3FeatureLineParser lineParser;

	/**
	 * Parsed features grouped by sequence id; filled by readFile, read by joinFeatures, then
	 * cleaned up before the final move.
	 */
	private final MapOfIoListBuffer<String, Gff3Feature> sequenceIdToFeatures = new MapOfIoListBuffer<>();
	/**
	 * Translated features grouped by sequence id; every path that finishes a feature ends in
	 * finishFeature(String, Feature), which adds here.
	 */
	private final MapOfIoListBuffer<String, Feature> sequenceIdToFinalFeatures = new MapOfIoListBuffer<>();

	public Gff3FeatureExtractor(File file, Filter<String> inputSequenceFilter, SequenceInformation sequenceInfo) {
		this.file = file;
		this.sequenceInfo = sequenceInfo;
		result = new Gff3ImportResult();
		// The parser gets the same result object that getFeatures returns.
		lineParser = new Gff3FeatureLineParser(inputSequenceFilter, sequenceInfo, result);
	}

	public Gff3ImportResult getFeatures(Activity activity)
			throws IOException, InterruptedException, AlgoException {
		// Progress is split 20% for reading and 80% for interpreting.
		Activity readingActivity = activity.getChildActivity(2 / 10.0);
		Activity interpretingActivity = activity.getChildActivity(8 / 10.0);
		activity.setCurrentActivity("Reading");
		readFile(readingActivity);
		activity.setCurrentActivity("Interpreting");
		joinFeatures(interpretingActivity);
		// The parsed features are no longer needed once every sequence has been joined, so they
		// are released before the final move.
		sequenceIdToFeatures.cleanup();
		moveFeaturesToFinalResult();

		interpretingActivity.setProgress(1.0);
		return result;
	}

	private void readFile(Activity activity) throws IOException, InterruptedException, AlgoException {
		// The uncompressed length is the progress denominator; adding one per line stands in for
		// the removed line terminator, so progress is an estimate.
		long fileSize = FileUtil.getUncompressedLength(file);
		try (LineNumberReader fileReader = new LineNumberReader(FileUtil.getBufferedReader(file))) {
			String line;
			long charsReadSoFar = 0L;
			while ((line = fileReader.readLine()) != null) {
				charsReadSoFar += line.length() + 1;
				// Trimming comes first so that leading whitespace cannot hide a '#', '>' or
				// '##FASTA' prefix from the checks below.
				line = line.trim();

				// Stop requests and progress are checked only every 16384 lines, to keep the
				// per-line cost low.
				if (shouldCheckAndUpdateActivity(fileReader.getLineNumber())) {
					activity.checkStop();
					activity.setProgress(charsReadSoFar, fileSize);
				}
				// Everything after the first FASTA marker is sequence data, so no later line is
				// parsed even if it looks like GFF3.
				if (isFastaDirectiveLine(line)) {
					result.skippedFastaSequence();
					// reached the FASTA data part of the file - stop reading.
					// not gff-data.
					break;
				}
				// Blank lines and lines starting with '#' (comments and other directives) are
				// skipped.
				if (!Null.isEmpty(line) && !isCommentLine(line)) {
					Gff3Feature feature = lineParser.getFeatureFromLine(line, fileReader.getLineNumber());
					// A null from the parser means the line gives no feature and is ignored.
					if (Null.notNull(feature)) {
						sequenceIdToFeatures.add(feature.getSequenceId(), feature);
					}
				}
			}
			// The buffer is flushed once after the last line, before joinFeatures reads its keys
			// and lists.
			sequenceIdToFeatures.flush();
		} catch (IOException | InterruptedException | RuntimeException exception) {
			cleanup();
			throw exception;
		} catch (ParseException exception) {
			cleanup();
			throw new AlgoWarningException(exception);
		}
		activity.setProgress(1.0);
	}

	/**
	 * The mask is 16383, so this is true only when the line number is a multiple of 16384 (16384,
	 * 32768, ...).
	 */
	private static boolean shouldCheckAndUpdateActivity(int lineNumber) {
		final int checkInterval = 0x3FFF;
		return (lineNumber & checkInterval) == 0;
	}

	/**
	 * A bare '>' header also counts, so FASTA data without a '##FASTA' directive still ends
	 * reading.
	 */
	private static boolean isFastaDirectiveLine(String line) {
		return line.startsWith("##FASTA") || line.startsWith(">");
	}

	/**
	 * Expects an already trimmed line, as readFile passes.
	 */
	private static boolean isCommentLine(String trimmedLine) {
		return trimmedLine.startsWith("#");
	}

	private void cleanup() {
		sequenceIdToFeatures.cleanup();
		sequenceIdToFinalFeatures.cleanup();
	}

	/**
	 * Each sequence gets an equal share of the progress, e.g. four sequences get 0.25 each. Per
	 * sequence the order is: distribute (which already finishes stand-alone features), join exons
	 * into parents, merge CDSs, then release the buffers.
	 */
	private void joinFeatures(Activity activity) throws AlgoException {
		for (String sequenceId : sequenceIdToFeatures.keySet()) {
			Activity childActivity = activity.getChildActivity(1.0 / sequenceIdToFeatures.numberOfKeys());
			List<Gff3Feature> features = sequenceIdToFeatures.getList(sequenceId);

			// The constructor does all the sorting and already finishes features that need no
			// joining.
			FeatureDistributor featureDistributor = new FeatureDistributor(features);

			childActivity.setProgress(0.5);

			joinExonsToParentsAndTranslate(featureDistributor);

			childActivity.setProgress(0.75);

			mergeCdss(featureDistributor);

			featureDistributor.cleanup();

			childActivity.setProgress(1.0);
		}
		// Flushes the final features before moveFeaturesToFinalResult reads them.
		sequenceIdToFinalFeatures.flush();
	}

	/**
	 * Each parent held back for exon joining is finished once, together with its exons and any
	 * later lines that repeat its id.
	 */
	private void joinExonsToParentsAndTranslate(FeatureDistributor featureDistributor) throws AlgoException {
		MapOfIoListBuffer<String, Gff3Feature> parentToExons = featureDistributor.getParentToExonsToBeAddedToParent();
		Map<String, String> idToName = featureDistributor.getIdToName();
		MapOfIoListBuffer<String, Gff3Feature> idToAllButFirstFeatureWithSameId = featureDistributor
				.getIdToAllButFirstFeatureWithSameId();

		for (Gff3Feature parent : featureDistributor.getFeaturesToHaveExonsAdded()) {
			List<Gff3Feature> exons = parentToExons.getList(parent.getId());
			List<Gff3Feature> featuresToBeMergedWithParent = idToAllButFirstFeatureWithSameId.getList(parent.getId());

			joinExonsToParentAndTranslate(parent, exons, idToName, featuresToBeMergedWithParent);
		}
	}

	/**
	 * The parent is translated first, which also merges same-id lines into it. If exons exist, the
	 * parent's region is replaced by the exons joined in start order, e.g. exons at 100..200 and
	 * 300..400 give a two-part region instead of the parent's own span.
	 */
	private void joinExonsToParentAndTranslate(Gff3Feature parentGff, List<Gff3Feature> exons,
			Map<String, String> idToName, List<Gff3Feature> featuresToBeMergedWithParent) throws AlgoException {
		Feature parent = translateGffFeature(parentGff, idToName, featuresToBeMergedWithParent);

		if (!exons.isEmpty()) {
			List<Feature> sortedExons = translateGffFeatures(exons, idToName);
			Collections.sort(sortedExons, FeatureTools.ASCENDING_REGION_START_COMPARATOR);
			Feature joinedExons = FeatureTools.joinFeatures(sortedExons);
			parent.setRegion(joinedExons.getRegion());
			// Exon annotations other than the per-line and identity keys are added to the parent's
			// own annotations.
			copyAnnotationsToParent(joinedExons, parent);
		}

		finishFeature(parentGff.getSequenceId(), parent);
	}

	/**
	 * Produces one merged CDS feature per parent id; a CDS listing two parents appears under both
	 * keys and so ends up in two merged features.
	 */
	private void mergeCdss(FeatureDistributor featureDistributor) {
		Map<String, String> idToName = featureDistributor.getIdToName();
		MapOfIoListBuffer<String, Gff3Feature> parentToCdss = featureDistributor.getParentToCdss();
		for (String parentToHaveCdssMerged : parentToCdss.keySet()) {
			List<Gff3Feature> cdssToBeMerged = parentToCdss.getList(parentToHaveCdssMerged);
			Feature mergedCdss = mergeCdssIntoOne(cdssToBeMerged, parentToHaveCdssMerged, idToName);

			// The sequence id is taken from the first CDS in the group.
			finishFeature(cdssToBeMerged.get(0).getSequenceId(), mergedCdss);
		}
	}

	/**
	 * Like the general merge, but the result keeps only the group's parent as Parent, and keeps an
	 * ID only when every CDS in the group has the same non-null id.
	 */
	private Feature mergeCdssIntoOne(List<Gff3Feature> featuresToBeMerged, String parentId, Map<String, String> idToName) {
		Feature mergedFeature = mergeFeaturesIntoOne(featuresToBeMerged, idToName);

		// change name
		String nameOfMergedFeature = getNameForMergedCdss(featuresToBeMerged, parentId, idToName);
		mergedFeature.setName(nameOfMergedFeature);

		// the merged feature gets only one connection to the parent.
		mergedFeature.removeAnnotation("Parent");
		addSingleValueAnnotation("Parent", parentId, mergedFeature);

		// remove ids from connected exons (if the features had ids - the merged
		// feature should have one too)
		mergedFeature.removeAnnotation("ID");

		if (isIdSetAndIdentical(featuresToBeMerged)) {
			addSingleValueAnnotation("ID", featuresToBeMerged.get(0).getId(),
					mergedFeature);
		}
		return mergedFeature;
	}

	/**
	 * Lines sharing an id must all have one type; e.g. ID=x on both a gene line and an mRNA line
	 * raises a warning instead of merging.
	 */
	private Feature mergeFeaturesWithSameIdIntoOne(List<Gff3Feature> featuresToBeMerged, Map<String, String> idToName)
			throws AlgoException {
		// all types should be the same
		Set<String> types = getTypes(featuresToBeMerged);
		if (types.size() != 1) {
			throw new AlgoWarningException("There were multiple features with id: " + featuresToBeMerged.get(0).getId()
					+ ", but with different types. The types were: " + types);
		}

		Feature mergedFeature = mergeFeaturesIntoOne(featuresToBeMerged, idToName);

		// change name
		String nameOfMergedFeature = getNameForMergedFeaturesWithSameId(featuresToBeMerged, idToName);
		mergedFeature.setName(nameOfMergedFeature);

		return mergedFeature;
	}

	/**
	 * Sorts the caller's list in place by converted region start before joining, so the order of
	 * the given list changes.
	 */
	private Feature mergeFeaturesIntoOne(List<Gff3Feature> featuresToBeMerged, Map<String, String> idToName) {
		Collections.sort(featuresToBeMerged, new Gff3FeatureAscendingStartComparator());
		Feature mergedFeature = FeatureTools.joinFeatures(translateGffFeatures(featuresToBeMerged, idToName));

		// There is only one frame annotation with the merged feature that includes multiple
		// frame values, so set the frame annotation to something that includes the whole set
		// of frames.
		mergedFeature.removeAnnotation("frame");
		// Each phase is tagged with its own region, since one merged feature cannot hold a phase
		// per part otherwise.
		String frame = getFrameStringForMergedFeature(featuresToBeMerged);
		// frame may be null if the features hasn't got any frame annotations
		if (frame != null) {
			addSingleValueAnnotation("frame", frame, mergedFeature);
		}

		// there is only one score annotation with the merged feature, so
		// it is kept only if all features have the same score.
		mergedFeature.removeAnnotation("score");
		if (isScoreSetAndIdentical(featuresToBeMerged)) {
			addSingleValueAnnotation("score", featuresToBeMerged.get(0).getScore(),
					mergedFeature);
		}

		mergedFeature.removeAnnotation("Is_circular");
		if (isIsCircularSetAndIdentical(featuresToBeMerged)) {
			// as with score
			addSingleValueAnnotation("Is_circular", 
					featuresToBeMerged.get(0).getIsCircular(),
					mergedFeature);
		}
		return mergedFeature;
	}

	/**
	 * Distinct types of the features; size 1 means they all share a type.
	 */
	private static Set<String> getTypes(Collection<Gff3Feature> features) {
		return features.stream().map(f -> f.getType()).collect(Collectors.toSet());
	}

	/**
	 * Name order: the shared name of all CDSs; the parent's recorded name; the first CDS with a
	 * name; the first CDS with an id; finally the parent id itself.
	 */
	private static String getNameForMergedCdss(List<Gff3Feature> mergedFeatures, String parentId, Map<String, String> idToName) {
		if (allFeaturesHaveSameName(mergedFeatures)) {
			return nameOfFirstFeature(mergedFeatures);
		}
		else {
			String parentName = idToName.get(parentId);
			if (parentName != null) {
				return parentName;
			}
			else {
				if (atLeastOneFeatureHasName(mergedFeatures)) {
					return nameOfFirstFeatureWithName(mergedFeatures);
				}
				else if (atLeastOneFeatureHasId(mergedFeatures)) {
					return idOfFirstFeatureWithId(mergedFeatures);
				}
				else {
					return parentId;
				}
			}
		}
	}

	private static String getNameForMergedFeaturesWithSameId(List<Gff3Feature> mergedFeatures,
			Map<String, String> idToName) {
		// Name priority: 
		//     1. if all features have same name return that
		//     2. name of the first common parent where a name is given
		//     3. if at least one feature has a name: name of the first feature with name
		//     4. otherwise the id
		if (allFeaturesHaveSameName(mergedFeatures)) {
			return nameOfFirstFeature(mergedFeatures);
		}
		else {
			// Only parents listed by every merged feature are tried, in the order the first
			// feature lists them.
			Set<String> commonParentIds = getCommonParentIds(mergedFeatures);
			if (atLeastOneFeatureHasName(commonParentIds, idToName)) {
				return nameOfFirstFeatureWithName(commonParentIds, idToName);
			}
			else if (atLeastOneFeatureHasName(mergedFeatures)) {
				return nameOfFirstFeatureWithName(mergedFeatures);
			}
			else {
				// at least one should exist with the same id
				return mergedFeatures.get(0).getId();
			}
		}
	}

	/**
	 * False when the first feature has no name, so names A, A, none give false and so do none,
	 * none.
	 */
	private static boolean allFeaturesHaveSameName(List<Gff3Feature> features) {
		Gff3Feature firstFeature = features.get(0);
		String firstFeatureName = firstFeature.getName();
		boolean allFeaturesHaveSameName = firstFeature.hasName();
		for (Gff3Feature featureToBeMerged : features) {
			allFeaturesHaveSameName &= Null.equals(featureToBeMerged.getName(), firstFeatureName);
		}
		return allFeaturesHaveSameName;
	}

	private static String nameOfFirstFeature(List<Gff3Feature> features) {
		return features.get(0).getName();
	}

	private static boolean atLeastOneFeatureHasName(List<Gff3Feature> features) {
		return features.stream().anyMatch(f -> f.hasName());
	}

	/**
	 * Returns null only when no feature has a name; callers check atLeastOneFeatureHasName first.
	 */
	private static String nameOfFirstFeatureWithName(List<Gff3Feature> features) {
		// better to return null, than fail with exception
		Optional<Gff3Feature> firstFeatureWithName = features.stream().filter(f -> f.hasName()).findFirst();
		return firstFeatureWithName.isPresent() ? firstFeatureWithName.get().getName() : null;
	}

	private static boolean atLeastOneFeatureHasId(List<Gff3Feature> features) {
		return features.stream().anyMatch(f -> f.hasId());
	}

	private static String idOfFirstFeatureWithId(List<Gff3Feature> features) {
		// better to return null, than fail with exception
		Optional<Gff3Feature> firstFeatureWithId = features.stream().filter(f -> f.hasId()).findFirst();
		return firstFeatureWithId.isPresent() ? firstFeatureWithId.get().getId() : null;
	}

	/**
	 * Intersection of the parent id lists, keeping the first feature's order; e.g. [g1, g2] and
	 * [g2, g3] give [g2].
	 */
	private static Set<String> getCommonParentIds(List<Gff3Feature> features) {
		Set<String> parentIds = new LinkedHashSet<>();
		parentIds.addAll(features.get(0).getParentIds());
		features.stream().forEach(f -> parentIds.retainAll(f.getParentIds()));
		return parentIds;
	}

	/**
	 * Here "has a name" means the id has an entry in idToName.
	 */
	private static boolean atLeastOneFeatureHasName(Collection<String> featureIds, Map<String, String> idToName) {
		return featureIds.stream().anyMatch(id -> idToName.containsKey(id));
	}

	private static String nameOfFirstFeatureWithName(Collection<String> featureIds, Map<String, String> idToName) {
		// better to return null, than fail with exception
		Optional<String> firstFeatureWithName = featureIds.stream().filter(id -> idToName.containsKey(id)).findFirst();
		return firstFeatureWithName.isPresent() ? idToName.get(firstFeatureWithName.get()) : null;
	}

	/**
	 * Builds a list text with one "region: phase" entry per feature that has a phase, in list
	 * order; features without a phase add nothing.
	 */
	private String getFrameStringForMergedFeature(List<Gff3Feature> features) {
		List<String> frames = new ArrayList<>();
		for (Gff3Feature feature : features) {
			Integer frame = feature.getPhase();
			if (frame != null) {
				// this frame only belongs to this exon, so add the
				// region it belongs to, to the frame annotation for the
				// merged gene
				frames.add(getRegion(feature).toUserString() + ": " + frame);
			}
		}
		// Null when no feature has a phase, so the caller adds no frame annotation.
		return frames.isEmpty() ? null : frames.toString();
	}

	/**
	 * False when the first id is null; otherwise every id must equal it.
	 */
	private static boolean isIdSetAndIdentical(List<Gff3Feature> features) {
		String idForFirstFeature = features.get(0).getId();
		return idForFirstFeature != null && 
				features.stream().allMatch(f -> idForFirstFeature.equals(f.getId()));
	}

	/**
	 * Same rule as for ids: a null first score means the merged feature keeps no score.
	 */
	private static boolean isScoreSetAndIdentical(List<Gff3Feature> features) {
		Double scoreForFirstFeature = features.get(0).getScore();
		return scoreForFirstFeature != null
				&& features.stream().allMatch(f -> scoreForFirstFeature.equals(f.getScore()));
	}

	/**
	 * Same rule again for the circular flag.
	 */
	private static boolean isIsCircularSetAndIdentical(List<Gff3Feature> features) {
		Boolean isCircularForFirstFeature = features.get(0).getIsCircular();
		return isCircularForFirstFeature != null
				&& features.stream().allMatch(f -> isCircularForFirstFeature.equals(f.getIsCircular()));
	}

	/**
	 * Hands each sequence's finished list to the result and then clears the map.
	 */
	private void moveFeaturesToFinalResult() {
		for (String sequenceId : sequenceIdToFinalFeatures.keySet()) {
			List<Feature> features = sequenceIdToFinalFeatures.getList(sequenceId);
			result.setFeaturesForSequenceId(sequenceId, features);
		}
		sequenceIdToFinalFeatures.clear();
	}
	
	/**
	 * Features without an id get an empty list and are translated unmerged; those with an id are
	 * merged with the later lines that repeat it.
	 */
	private void finishFeatures(Collection<Gff3Feature> features, Map<String, String> idToName,
			MapOfIoListBuffer<String, Gff3Feature> idToAllButFirstFeatureWithSameId) throws AlgoException {
		for (Gff3Feature feature : features) {
			List<Gff3Feature> featuresWithSameId = feature.hasId()
					? idToAllButFirstFeatureWithSameId.getList(feature.getId())
					: Collections.emptyList();
			finishFeature(feature, idToName, featuresWithSameId);
		}
	}

	private void finishFeature(Gff3Feature gffFeature, Map<String, String> idToName,
			List<Gff3Feature> featuresWithSameId) throws AlgoException {
		Feature feature = translateGffFeature(gffFeature, idToName, featuresWithSameId);
		finishFeature(gffFeature.getSequenceId(), feature);
	}

	private void finishFeature(Gff3Feature gffFeature, Map<String, String> idToName) {
		Feature feature = translateGffFeature(gffFeature, idToName);
		finishFeature(gffFeature.getSequenceId(), feature);
	}

	private void finishFeature(String sequenceId, Feature feature) {
		sequenceIdToFinalFeatures.add(sequenceId, feature);
	}
	
	private List<Feature> translateGffFeatures(List<Gff3Feature> gffFeatures, Map<String, String> idToName) {
		return gffFeatures.stream().map(f -> translateGffFeature(f, idToName)).collect(Collectors.toList());
	}

	/**
	 * With duplicates, the original line and its repeats are merged into one feature; the merge
	 * re-sorts them by start, so the first line's position in the list does not decide order.
	 */
	private Feature translateGffFeature(Gff3Feature gffFeature, Map<String, String> idToName,
			List<Gff3Feature> featuresWithSameId) throws AlgoException {
		if (featuresWithSameId.isEmpty()) {
			return translateGffFeature(gffFeature, idToName);
		}
		else {
			List<Gff3Feature> featuresToBeMerged = new ArrayList<>();
			featuresToBeMerged.add(gffFeature);
			featuresToBeMerged.addAll(featuresWithSameId);
			return mergeFeaturesWithSameIdIntoOne(featuresToBeMerged, idToName);
		}
	}

	private Feature translateGffFeature(Gff3Feature gffFeature, Map<String, String> idToName) {
		String featureName = calculateFeatureName(gffFeature, idToName);
		return translateGffFeature(gffFeature, featureName);
	}

	/**
	 * Builds the feature from the GFF3 columns and reserved attributes, then adds every other
	 * attribute as a multi-valued annotation; single values that are null are skipped.
	 */
	private Feature translateGffFeature(Gff3Feature gffFeature, String featureName) {
		Region region = getRegion(gffFeature);
		String type = translateType(gffFeature.getType());
		Feature feature = new Feature(featureName, region, type);
		// The translated type is stored, so a case-corrected type is what appears in the
		// annotation.
		addSingleValueAnnotation("type", type, feature);
		addSingleValueAnnotation("source", gffFeature.getSource(), feature);
		addSingleValueAnnotation("score", gffFeature.getScore(), feature);
		addSingleValueAnnotation("frame", gffFeature.getPhase(), feature);
		addSingleValueAnnotation("ID", gffFeature.getId(), feature);
		addMultiValueAnnotation("Alias", gffFeature.getAliases(), feature);
		addMultiValueAnnotation("Parent", gffFeature.getParentIds(), feature);

		// this is just saved as plain multi-valued annotations for now
		addMultiValueAnnotation("Target", gffFeature.getTargets(), feature);
		addMultiValueAnnotation("Gap", gffFeature.getGaps(), feature);
		addMultiValueAnnotation("Derives_from", gffFeature.getDerivesFroms(), feature);
		addMultiValueAnnotation("Note", gffFeature.getNotes(), feature);
		addMultiValueAnnotation("db_xref", gffFeature.getDbxrefs(), feature);
		addMultiValueAnnotation("Ontology_term", gffFeature.getOntologyTerms(), feature);
		addSingleValueAnnotation("Is_circular", gffFeature.isCircular(), feature);

		for (Gff3Attribute attribute : gffFeature.getAttributes()) {
			addMultiValueAnnotation(attribute.getTag(), attribute.getValues(), feature);
		}
		return feature;
	}

	/**
	 * Name fallback: own Name, the recorded name of the first parent that has one, own ID, the
	 * first parent id, and finally the translated type.
	 */
	private static String calculateFeatureName(Gff3Feature feature, Map<String, String> idToName) {
		if (feature.getName() != null) {
			return feature.getName();
		}

		// try one of the parents names
		for (String parentId : feature.getParentIds()) {
			String parentName = idToName.get(parentId);
			if (parentName != null) {
				return parentName;
			}
		}

		// then try the id
		if (feature.getId() != null) {
			return feature.getId();
		}

		// then try the first parent id
		if (feature.hasParents()) {
			return feature.getParentIds().get(0);
		}

		return translateType(feature.getType());
	}

	/**
	 * GFF3 coordinates are 1-based and inclusive. When the end is past the sequence length, e.g.
	 * 950..1050 on a sequence of length 1000, the zero-based interval 949..1050 is passed to
	 * CircularRange with length 1000 instead of building a plain region.
	 */
	private Region getRegion(Gff3Feature feature) {
		int chromosomeLength = sequenceInfo.getLength(feature.getSequenceId());
		if (feature.getEnd() <= chromosomeLength) {
			return new Region(translateStartFromOneBasedToZeroBased(feature),
					translateEndFromOneBasedInclusiveToZeroBasedNonInclusive(feature), feature.getStrand());
		}
		else {
			return new Region(
					CircularRange.fromInterval(translateStartFromOneBasedToZeroBased(feature),
							translateEndFromOneBasedInclusiveToZeroBasedNonInclusive(feature), chromosomeLength),
					feature.getStrand());
		}
	}

	/**
	 * E.g. a GFF3 start of 1 becomes 0.
	 */
	private static int translateStartFromOneBasedToZeroBased(Gff3Feature feature) {
		return feature.getStart() - 1;
	}

	/**
	 * The inclusive 1-based end equals the exclusive 0-based end, e.g. 1..10 covers 0..10.
	 */
	private static int translateEndFromOneBasedInclusiveToZeroBasedNonInclusive(Gff3Feature feature) {
		return feature.getEnd();
	}

	/**
	 * An exact match is kept as it is; otherwise the first known type equal ignoring case is used,
	 * and an unknown type is returned unchanged.
	 */
	static String translateType(String gffType) {
		if (FeatureTypes.ALL_FEATURE_TYPES.contains(gffType)) {
			return gffType;
		}
		else {
			for (String type : FeatureTypes.ALL_FEATURE_TYPES) {
				if (gffType.equalsIgnoreCase(type)) {
					return type;
				}
			}
			return gffType;
		}
	}

	/**
	 * Null values add nothing, so optional columns that are absent leave no annotation.
	 */
	private static void addSingleValueAnnotation(String tag, Object value, Feature feature) {
		if (Null.notNull(value)) {
			feature.addAnnotation(tag, value);
		}
	}

	/**
	 * Adds one annotation per value; an empty collection adds nothing.
	 */
	private static void addMultiValueAnnotation(String tag, Collection<String> values, Feature feature) {
		for (String value : values) {
			feature.addAnnotation(tag, value);
		}
	}

	/**
	 * Child annotations go in first and the parent's own after; the LinkedHashSet drops exact
	 * repeats of a key-value pair. The union is sorted and replaces all of the parent's
	 * annotations.
	 */
	private static void copyAnnotationsToParent(Feature mergedChildren, Feature parent) {
		Set<ClcKeyValue> allAnnotationsForParent = new LinkedHashSet<>();
		Iterator<ClcKeyValue> annotationIterator = mergedChildren.getAnnotationIterator();
		while (annotationIterator.hasNext()) {
			ClcKeyValue annotation = annotationIterator.next();
			String annotationKey = (String) annotation.getKey();
			if (shouldCopyAnnotationToParent(annotationKey)) {
				allAnnotationsForParent.add(annotation);
			}
		}

		// then keep all of the parent's own annotations
		annotationIterator = parent.getAnnotationIterator();
		while (annotationIterator.hasNext()) {
			ClcKeyValue annotation = annotationIterator.next();
			allAnnotationsForParent.add(annotation);
		}
		
		List<ClcKeyValue> allAnnotationsForParentList = new ArrayList<>(allAnnotationsForParent);
		FeatureTools.sortAnnotations(allAnnotationsForParentList);
		// All old annotations are removed first, because the parent's own ones are already in the
		// list and would otherwise appear twice.
		removeAllAnnotations(parent);
		parent.addAnnotations(allAnnotationsForParentList);
	}

	/**
	 * Per-line columns and identity links belong to each exon, not to the joined parent, so they
	 * are not copied; every other key is.
	 */
	private static boolean shouldCopyAnnotationToParent(String annotationKey) {
		return !"type".equals(annotationKey)
				&& !"source".equals(annotationKey)
				&& !"score".equals(annotationKey)
				&& !"frame".equals(annotationKey)
				&& !"ID".equals(annotationKey)
				&& !"Parent".equals(annotationKey)
				// don't keep alias - it's way too messy to keep them all with 'similar' features joined
				&& !"Alias".equals(annotationKey)
				&& !"Is_circular".equals(annotationKey);
	}

	private static void removeAllAnnotations(Feature feature) {
		for (Object annotationKey : feature.getAnnotationKeys()) {
			feature.removeAnnotation(annotationKey);
		}
	}

	/**
	 * True for anything but exon, CDS and gene-like types; e.g. an mRNA can get exons joined into
	 * it, a gene cannot.
	 */
	private static boolean isTypeThatShouldHaveExonsAdded(String type) {
		return !FeatureTypes.EXON.equalsIgnoreCase(type) && !FeatureTypes.CDS.equalsIgnoreCase(type) 
				&& !isGeneLikeType(type);
	}

	/**
	 * Compared in lower case, so the match ignores case.
	 */
	public static boolean isGeneLikeType(String type) {
		return Gff3Constants.GENE_LIKE_FEATURE_TYPES_LOWERCASE.contains(type.toLowerCase());
	}

	public static boolean isMrnaLikeType(String type) {
		return Gff3Constants.MRNA_LIKE_FEATURE_TYPES_LOWERCASE.contains(type.toLowerCase());
	}
	
	/**
	 * Supplied by the caller; getRegion uses getLength to detect features that run past the
	 * sequence end.
	 */
	public interface SequenceInformation {

		/**
		 * Get the length of the chromosome with the given {@code chromosomeId}.
		 *
		 * @param chromosomeId identifier of the chromosome
		 */
		int getLength(String chromosomeId);

		/**
		 * Return true if the chromosome with the given {@code chromosomeId} is circular.
		 *
		 * @param chromosomeId identifier of the chromosome
		 */
		boolean isCircular(String chromosomeId);
	}

	/**
	 * Sorts one sequence's features into buckets in its constructor. Features needing no joining
	 * are finished right away; parents awaiting exons, exon lists per parent, CDS groups per
	 * parent and repeated-id lists are left for joinFeatures to read through the getters.
	 */
	private final class FeatureDistributor implements Cleanupable {

		private final IoListBuffer<Gff3Feature> featuresToHaveExonsAdded = new IoListBuffer<>(new DefaultIoList(), 100);
		private final MapOfIoListBuffer<String, Gff3Feature> parentToExonsToBeAddedToParent = new MapOfIoListBuffer<>(10);
		private final MapOfIoListBuffer<String, Gff3Feature> parentToCdss = new MapOfIoListBuffer<>(10);

		/**
		 * An id maps to a name only while every line with that id agrees on the name.
		 */
		private final Map<String, String> idToName = new HashMap<>();

		/**
		 * For each id, every line after the first one that used it; the first line is finished and
		 * the rest are merged into it.
		 */
		private final MapOfIoListBuffer<String, Gff3Feature> idToAllButFirstFeatureWithSameId = new MapOfIoListBuffer<>(10);

		public FeatureDistributor(List<Gff3Feature> features) throws AlgoException {
			distributeFeatures(features);
		}

		private void distributeFeatures(List<Gff3Feature> features) throws AlgoException {
			Collection<Gff3Feature> exons = new ArrayList<>();
			Set<String> idForFeaturesToHaveExonsAdded = new HashSet<>();
			IoListBuffer<Gff3Feature> featuresToBeFinalized = new IoListBuffer<>(new DefaultIoList(), 100);
			Set<String> idsForFeaturesToBeMergedById = new TreeSet<>();

			Set<String> idsForCdss = new TreeSet<>();
			boolean multipleCdssWithSameId = false;

			for (Gff3Feature feature : features) {
				// The name is recorded at the first line with an id. A later repeat with a
				// different name removes the entry, e.g. ID=t1 with Name=A then Name=B leaves t1
				// with no name.
				if (feature.hasId() && feature.hasName() && !idsForFeaturesToBeMergedById.contains(feature.getId())) {
					idToName.put(feature.getId(), feature.getName());
				}
				else if (feature.hasId() && idsForFeaturesToBeMergedById.contains(feature.getId())
						&& idToName.containsKey(feature.getId()) 
						&& !Null.equals(feature.getName(), idToName.get(feature.getId()))) {
					// an id cannot map to several names
					// (but if several features with same id and same name - it's OK)
					idToName.remove(feature.getId());
				}

				String type = feature.getType();
				// Notes whether any CDS id occurs twice; this decides below whether CDSs are
				// grouped by parent or merged by id.
				if (FeatureTypes.CDS.equalsIgnoreCase(type) && feature.hasId()) {
					if (idsForCdss.contains(feature.getId())) {
						multipleCdssWithSameId = true;
					}
					else {
						idsForCdss.add(feature.getId());
					}
				}

				// The order of branches matters: exons are set aside first, then CDSs with parents
				// are grouped under every parent, then repeats of an id already seen, and only
				// then first occurrences.
				if (FeatureTypes.EXON.equalsIgnoreCase(type)) {
					exons.add(feature);
				}
				else if (FeatureTypes.CDS.equalsIgnoreCase(type) && feature.hasParents()) {
					for (String parentId : feature.getParentIds()) {
						parentToCdss.add(parentId, feature);
					}
				}
				else if (feature.hasId() && idsForFeaturesToBeMergedById.contains(feature.getId())) {
					idToAllButFirstFeatureWithSameId.add(feature.getId(), feature);
				}
				else {
					// The id is marked as seen so that later lines with it go to the repeat lists.
					if (feature.hasId()) {
						idsForFeaturesToBeMergedById.add(feature.getId());
					}
					// the feature could potentially have feature-children, so postpone just finishing the translation
					// until the exons are joined
					if (isTypeThatShouldHaveExonsAdded(type) && feature.hasId()) {
						featuresToHaveExonsAdded.add(feature);
						idForFeaturesToHaveExonsAdded.add(feature.getId());
					}
					else {
						featuresToBeFinalized.add(feature);
					}
				}
			}
			idsForCdss.clear();

			featuresToHaveExonsAdded.flush();
			parentToCdss.flush();

			// When a CDS id repeats, per-parent CDS merging is dropped: each grouped CDS is
			// handled like any other feature, the first one with an id finished and later ones
			// merged into it by id.
			if (multipleCdssWithSameId) {
				for (String parent : parentToCdss.keySet()) {
					for (Gff3Feature feature : parentToCdss.getList(parent)) {
						if (feature.hasId() && idsForFeaturesToBeMergedById.contains(feature.getId())) {
							// we have already seen a feature with this id - so add it to the feature map
							idToAllButFirstFeatureWithSameId.add(feature.getId(), feature);
						}
						else {
							// it is the first feature with this id, or it has no id at all
							if (feature.hasId()) {
								idsForFeaturesToBeMergedById.add(feature.getId());
							}
							featuresToBeFinalized.add(feature);
						}
					}
				}
				parentToCdss.cleanup(); // they have all been distributed above
			}

			// Repeat lists and finished features are flushed before exons and finalized features
			// are read below.
			idsForFeaturesToBeMergedById.clear();
			idToAllButFirstFeatureWithSameId.flush();
			featuresToBeFinalized.flush();

			// Exons with parents are attached or copied per parent; an exon without parents
			// becomes a stand-alone feature.
			for (Gff3Feature exon : exons) {
				if (!exon.getParentIds().isEmpty()) {
					addExonToEachParentOrAsIndependent(exon, idForFeaturesToHaveExonsAdded);
				}
				else {
					finishFeature(exon, idToName);
				}
			}
			exons.clear();
			idForFeaturesToHaveExonsAdded.clear();

			// Runs after idToName is complete, so names can come from parents that appear later in
			// the file.
			finishFeatures(featuresToBeFinalized.getList(), idToName, idToAllButFirstFeatureWithSameId);

			featuresToBeFinalized.cleanup();
		}

		/**
		 * For each parent id, the exon is queued under it if that parent awaits exons; otherwise a
		 * copy of the exon listing just that parent is finished on its own. E.g. Parent=t1,t2
		 * where only t1 awaits gives one exon joined into t1 and a stand-alone exon with
		 * Parent=t2.
		 */
		private void addExonToEachParentOrAsIndependent(Gff3Feature exon, Set<String> idForFeaturesToHaveExonsAdded) {
			for (String parentId : exon.getParentIds()) {
				if (idForFeaturesToHaveExonsAdded.contains(parentId)) {
					parentToExonsToBeAddedToParent.add(parentId, exon);
				}
				else {
					Gff3FeatureBuilder exonWithOnlySingleParent = Gff3FeatureBuilder.createAsCopy(exon);
					exonWithOnlySingleParent.withParentId(parentId);
					finishFeature(exonWithOnlySingleParent.finish(), idToName);
				}
			}
			parentToExonsToBeAddedToParent.flush();
		}

		public List<Gff3Feature> getFeaturesToHaveExonsAdded() {
			return featuresToHaveExonsAdded.getList();
		}

		public MapOfIoListBuffer<String, Gff3Feature> getParentToExonsToBeAddedToParent() {
			return parentToExonsToBeAddedToParent;
		}

		public MapOfIoListBuffer<String, Gff3Feature> getParentToCdss() {
			return parentToCdss;
		}

		public Map<String, String> getIdToName() {
			return idToName;
		}

		public MapOfIoListBuffer<String, Gff3Feature> getIdToAllButFirstFeatureWithSameId() {
			return idToAllButFirstFeatureWithSameId;
		}

		@Override
		public void cleanup() {
			featuresToHaveExonsAdded.cleanup();
			parentToExonsToBeAddedToParent.cleanup();
			parentToCdss.cleanup();
			idToAllButFirstFeatureWithSameId.cleanup();
		}
	}

	/**
	 * Orders by the converted zero-based region start, so circular regions are compared through
	 * getRegion as well.
	 */
	private class Gff3FeatureAscendingStartComparator implements Comparator<Gff3Feature> {

		@Override
		public int compare(Gff3Feature feature1, Gff3Feature feature2) {
			Region region1 = getRegion(feature1);
			Region region2 = getRegion(feature2);
			return Region.ASCENDING_START_COMPARATOR.compare(region1, region2);
		}
	}
}
