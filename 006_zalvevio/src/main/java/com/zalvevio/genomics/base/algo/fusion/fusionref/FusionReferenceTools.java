package com.zalvevio.genomics.base.algo.fusion.fusionref;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.ByteArrayIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region.Strand;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.genomics.genomics.base.fusion.util.BreakPointPosition;
import com.zalvevio.api.genomics.genomics.base.fusion.util.FusionReferenceTracksBuilder;
import com.zalvevio.api.genomics.genomics.base.fusion.util.FusionTrackHelper;
import com.zalvevio.api.genomics.genomics.base.fusion.util.ReferenceTracks;
import com.zalvevio.api.genomics.genomics.base.fusion.util.Transcript;
import com.zalvevio.api.genomics.genomics.base.fusion.util.TranscriptUtils;
import com.zalvevio.api.genomics.genomics.base.fusion.util.TranscriptUtils.ReferenceType;
import com.zalvevio.genomics.base.algo.fusion.algo.FusionGeneSettings;
import com.zalvevio.genomics.base.algo.fusion.algo.RegionBasedSymbolSource;
import com.zalvevio.genomics.base.algo.fusion.breakpoint.BreakPoint;
import com.zalvevio.genomics.base.algo.fusion.fusion.Fusion;
import com.zalvevio.genomics.base.algo.fusion.fusion.Fusions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Tools for creating reference tracks for fusions. These are created by fetching all transcripts
 * around a given breakpoint, and using them as the basis for creating the tracks of the fusions.
 */

public final class FusionReferenceTools {

	/**
	 * Joins the 5' and 3' parts of combined gene, transcript and CDS names, so names A and B give
	 * "A-B".
	 */
	private static final String NAME_SEPARATOR = "-";
	
	/**
	 * Fetched once when the class is loaded and used for every symbol and feature tracklet built
	 * here.
	 */
	private static final TrackFactory TRACK_FACTORY = FactoryManager.getInstance().getTrackFactory();

	/**
	 * Used to reduce CDS base counts to a frame of 0, 1 or 2 and to test whether both partners
	 * keep the same frame.
	 */
	public static final int BASES_PER_CODON = 3;

	/**
	 * Number of ambiguous DNA symbols placed between the 5' and 3' spans; findOffsetThreePrime
	 * adds the same value, so the sequence layout and every 3' coordinate move together when it
	 * changes.
	 */
	public static final int SPACER_LENGTH = 50;

	private FusionReferenceTools() {
	}

	/**
	 * Processes groups in ascending fusion rank, reporting progress before each group and
	 * honouring a stop request through checkStop, which may throw InterruptedException before
	 * finish is reached. The original tracks are handed to the builder, and the mRNA track only
	 * decides the ReferenceType that picks annotation keys. As a side effect every fusion in
	 * filteredFusions gets its fusion chromosome and fusion-coordinate breakpoint regions set.
	 */
	public static ReferenceTracks outputFusionReferenceTracks(
			ReferenceTracks originalReferences, Fusions filteredFusions,
			Map<String, String> geneIdToName,
			int maxDistanceFromExon, Activity activity)
			throws InterruptedException {

		SymbolTrack originalReference = originalReferences.getReferenceSequence();
		FusionReferenceTracksBuilder builder = new FusionReferenceTracksBuilder(originalReference).setOriginalTracks(originalReferences);
		
		// Shared by every group in this call, so the CDS lookup for a chromosome is built once and
		// reused by later groups on the same chromosome.
		FusionReferenceContext ctx = new FusionReferenceContext();

		FeatureTrack mRNATrack = originalReferences.getMrnaTrack();
		ReferenceType referenceType = ReferenceType.of(mRNATrack);

		Collection<List<Fusion>> fusionsGroupedByGenePair = createGroupedAndSortedFusions(filteredFusions);
		
		Map<String, Chromosome> chrMap = createChromosomeMap(originalReference);
		
		// Progress counts gene-pair groups, not individual fusions.
		int totalFusions = fusionsGroupedByGenePair.size();
		int numberOfFusionsAdded = 0;
		for (List<Fusion> groupedFusions : fusionsGroupedByGenePair) {
			activity.setProgress(numberOfFusionsAdded, totalFusions);
			activity.checkStop();
			activity.setCurrentActivity("Creating fusion references for fusion " + (numberOfFusionsAdded + 1) + " of " + totalFusions);
			addTracksForFusion(builder, groupedFusions, referenceType, originalReferences, chrMap, geneIdToName, maxDistanceFromExon, ctx);
			numberOfFusionsAdded++;
		}
		ReferenceTracks outputReferenceTracks = builder.finish();
		// Progress is set to complete only after finish has returned the new tracks.
		activity.setProgress(1.);
		return outputReferenceTracks;
	}

	/**
	 * Groups by getFusionGenePair and orders the groups by the rank of each group's first fusion;
	 * ranks inside a group are not sorted. Example: groups whose first fusions have ranks 4 and 1
	 * come out with the rank 1 group first. No group is empty, because groupingBy only creates a
	 * list when it adds an element.
	 */
	private static List<List<Fusion>> createGroupedAndSortedFusions(Fusions fusions) {
		List<List<Fusion>> groupedFusions = new ArrayList<>(fusions.stream().
				collect(Collectors.groupingBy(Fusion::getFusionGenePair)).values());
		Collections.sort(groupedFusions, Comparator.comparingInt(fusion -> fusion.get(0).getFusionRank()));
		return groupedFusions;
	}

	/**
	 * Lets breakpoints, which carry only a chromosome name, be resolved to Chromosome objects; a
	 * later chromosome with a duplicate name replaces an earlier one, and an unknown name gives
	 * null.
	 */
	private static Map<String, Chromosome> createChromosomeMap(SymbolTrack originalReference) {
		Map<String, Chromosome> chrMap = new HashMap<>();
		Genome originalGenome = originalReference.getGenome();
		for (Chromosome c : originalGenome) {
			chrMap.put(c.getName(), c);
		}
		return chrMap;
	}

	/**
	 * Builds every tracklet for one gene-pair group. The order matters: both sides' spans must
	 * exist before offsets can be derived, and the fusion chromosome must exist before any feature
	 * tracklet or fusion region can refer to it.
	 */
	private static void addTracksForFusion(FusionReferenceTracksBuilder builder, List<Fusion> groupedFusions, ReferenceType referenceType,
			ReferenceTracks fusionReferences, Map<String, Chromosome> chrMap, Map<String, String> geneIdToName, int maxDistanceFromExon,
			FusionReferenceContext ctx) throws InterruptedException {
		
		BreakPoint fivePrimeBreakPoint = groupedFusions.get(0).getFivePrimeBreakPoint();
		BreakPoint threePrimeBreakPoint = groupedFusions.get(0).getThreePrimeBreakPoint();
		
		// All fusions in the group share the gene pair, so the chromosomes of the first fusion are used for all of them.
		Chromosome chromosomeFivePrime = chrMap.get(fivePrimeBreakPoint.getChromosome());
		Chromosome chromosomeThreePrime = chrMap.get(threePrimeBreakPoint.getChromosome());

		List<TranscriptRegion> transcriptRegionsFivePrime = findRegionsAtBreakpoint(groupedFusions, maxDistanceFromExon, Fusion::getFivePrimeBreakPoint);
		List<TranscriptRegion> transcriptRegionsThreePrime = findRegionsAtBreakpoint(groupedFusions, maxDistanceFromExon, Fusion::getThreePrimeBreakPoint);

		// Each side needs at least one exon run near its breakpoint, since no span, offset or
		// sequence can be built without one; otherwise the whole call fails with the gene ids,
		// chromosomes and positions of the first fusion.
		if (transcriptRegionsThreePrime.isEmpty() || transcriptRegionsFivePrime.isEmpty()) {
			throw new IllegalStateException("Empty region for: "
					+ fivePrimeBreakPoint.getGeneId() + " " + fivePrimeBreakPoint.getChromosome() + " " + fivePrimeBreakPoint.getBreakPoint() + " - "
					+ threePrimeBreakPoint.getGeneId() + " " + threePrimeBreakPoint.getChromosome() + " " + threePrimeBreakPoint.getBreakPoint());
		}

		// Each side becomes one span: the bounding box of all runs plus their shared flanking
		// intron, which is exactly what is copied into the sequence.
		TranscriptsRegion transcriptsRegionFivePrime = getIntersectedRegions(transcriptRegionsFivePrime);
		TranscriptsRegion transcriptsRegionThreePrime = getIntersectedRegions(transcriptRegionsThreePrime);

		SymbolTrack originalReference = fusionReferences.getReferenceSequence();

		Chromosome fusionChromosome = addReferenceTrackForFusionReturnChromosome(builder, groupedFusions.get(0), originalReference, geneIdToName, chromosomeFivePrime, chromosomeThreePrime, transcriptsRegionFivePrime, transcriptsRegionThreePrime);

		FeatureTrack cdsTrack = fusionReferences.getCdsTrack();

		addMrnaAndCdsTrackForFusion(builder, groupedFusions, cdsTrack, fusionChromosome, chromosomeFivePrime, chromosomeThreePrime, transcriptsRegionFivePrime, transcriptsRegionThreePrime, transcriptRegionsFivePrime, transcriptRegionsThreePrime, referenceType, ctx, geneIdToName);

		addGeneTrackForFusion(builder, groupedFusions, fusionChromosome, referenceType, geneIdToName);

		setFusionChromosomeAndRegionOnFusions(groupedFusions, fusionChromosome, transcriptsRegionFivePrime, chromosomeFivePrime, transcriptsRegionThreePrime,
				chromosomeThreePrime);

		// The primer track may be null, in which case findPrimers gives no primers and an empty
		// primer tracklet is still added.
		FeatureTrack primerTrack = fusionReferences.getPrimers();
		addPrimerTrackForFusion(builder, groupedFusions, primerTrack, fusionChromosome, chromosomeFivePrime, chromosomeThreePrime,
				transcriptsRegionFivePrime, transcriptsRegionThreePrime);
	}

	/**
	 * Maps each fusion's own breakpoint region with the group's shared spans, so all fusions land
	 * on the same fusion chromosome; only each breakpoint's strand choice and region differ
	 * between fusions.
	 */
	private static void setFusionChromosomeAndRegionOnFusions(List<Fusion> groupedFusions, Chromosome fusionChromosome, TranscriptsRegion transcriptsRegionFivePrime,
			Chromosome chromosomeFivePrime, TranscriptsRegion transcriptsRegionThreePrime, Chromosome chromosomeThreePrime) {
		for (Fusion fusion : groupedFusions) {
			fusion.setChromosomeFusion(fusionChromosome);
			BreakPoint fivePrimeBreakPoint = fusion.getFivePrimeBreakPoint();
			BreakPoint threePrimeBreakPoint = fusion.getThreePrimeBreakPoint();
			int offsetFivePrime = findOffsetFivePrime(transcriptsRegionFivePrime, chromosomeFivePrime, fivePrimeBreakPoint);
			int offsetThreePrime = findOffsetThreePrime(transcriptsRegionThreePrime, transcriptsRegionFivePrime, chromosomeThreePrime, threePrimeBreakPoint);

			Region breakPointFusionCoordinatesFivePrime = convertToFusionCoordinates(fivePrimeBreakPoint, offsetFivePrime, chromosomeFivePrime);
			Region breakPointFusionCoordinatesThreePrime = convertToFusionCoordinates(threePrimeBreakPoint, offsetThreePrime, chromosomeThreePrime);

			fusion.setFivePrimeFusionRegion(breakPointFusionCoordinatesFivePrime);
			fusion.setThreePrimeFusionRegion(breakPointFusionCoordinatesThreePrime);
		}
	}

	/**
	 * Copies the 5' span, the spacer and the 3' span into one byte array and wraps it as a new
	 * Chromosome whose length is the array length, so spans of 1000 and 800 bases give 1850. The
	 * name is "Fusion ", the given fusion's rank, a colon and the text from getFusionGeneName.
	 */
	private static Chromosome addReferenceTrackForFusionReturnChromosome(FusionReferenceTracksBuilder builder, Fusion fusion, SymbolTrack originalReference, Map<String, String> geneIdToName,
			Chromosome chromosomeFivePrime, Chromosome chromosomeThreePrime, TranscriptsRegion transcriptsRegionFivePrime, TranscriptsRegion transcriptsRegionThreePrime)
					throws InterruptedException {
		Region transcriptsAndIntronFivePrime = transcriptsRegionFivePrime.getTranscriptsAndIntronRegion();
		Region transcriptsAndIntronThreePrime = transcriptsRegionThreePrime.getTranscriptsAndIntronRegion();
		byte[] bytes = createFusionReferenceSequenceBytes(originalReference, chromosomeFivePrime, chromosomeThreePrime, transcriptsAndIntronFivePrime, transcriptsAndIntronThreePrime);
		String chromosomeName = "Fusion " + fusion.getFusionRank() + ": " + getFusionGeneName(fusion, geneIdToName);
		Chromosome fusionChromosome = new Chromosome(chromosomeName, bytes.length);
		// NullActivity is passed, so building the tracklet reports no progress of its own.
		SymbolTracklet tracklet = TRACK_FACTORY.createSymbolTracklet(fusionChromosome, new ByteArrayIterator(bytes), originalReference.getAlphabet(), NullActivity.INSTANCE);
		builder.addSymbolTracklet(fusionChromosome, tracklet);
		return fusionChromosome;
	}

	/**
	 * Strand choice and offsets come from the group's first fusion and are applied to every run on
	 * that side. mRNA and CDS features are gathered in fusion coordinates by fillFusionMrnasAndCds
	 * and written as two separate tracklets on the fusion chromosome.
	 */
	private static void addMrnaAndCdsTrackForFusion(FusionReferenceTracksBuilder builder, List<Fusion> groupedFusions, FeatureTrack cdsTrack,
			Chromosome fusionChromosome, Chromosome chromosomeFivePrime, Chromosome chromosomeThreePrime, TranscriptsRegion transcriptsRegionFivePrime,
			TranscriptsRegion transcriptsRegionThreePrime, List<TranscriptRegion> transcriptRegionsFivePrime, List<TranscriptRegion> transcriptRegionsThreePrime,
			ReferenceType referenceType, FusionReferenceContext ctx, Map<String, String> geneIdToName) {
		BreakPoint fivePrimeBreakPoint = groupedFusions.get(0).getFivePrimeBreakPoint();
		BreakPoint threePrimeBreakPoint = groupedFusions.get(0).getThreePrimeBreakPoint();

		boolean switchStrandFivePrime = shouldSwitchStrand(fivePrimeBreakPoint);
		boolean switchStrandThreePrime = shouldSwitchStrand(threePrimeBreakPoint);
		
		int offsetFivePrime = findOffsetFivePrime(transcriptsRegionFivePrime, chromosomeFivePrime, fivePrimeBreakPoint);
		int offsetThreePrime = findOffsetThreePrime(transcriptsRegionThreePrime, transcriptsRegionFivePrime, chromosomeThreePrime, threePrimeBreakPoint);

		Pair<Collection<Feature>, Collection<Feature>> fusionMrnasAndCds = fillFusionMrnasAndCds(cdsTrack, groupedFusions, chromosomeFivePrime, chromosomeThreePrime,
				transcriptRegionsFivePrime, transcriptRegionsThreePrime, switchStrandFivePrime,
				switchStrandThreePrime, offsetFivePrime, offsetThreePrime, referenceType, ctx, geneIdToName);

		FeatureTracklet fusionMrnaTracklet = createFeatureTrackletFromFeatures(fusionChromosome, fusionMrnasAndCds.left());
		builder.addMrnaTracklet(fusionChromosome, fusionMrnaTracklet);
		FeatureTracklet fusionCdsTracklet = createFeatureTrackletFromFeatures(fusionChromosome, fusionMrnasAndCds.right());
		builder.addCdsTracklet(fusionChromosome, fusionCdsTracklet);
	}

	/**
	 * Adds one gene feature spanning the whole fusion chromosome from 0 to its length, named from
	 * the group's first fusion.
	 */
	private static void addGeneTrackForFusion(FusionReferenceTracksBuilder builder, List<Fusion> groupedFusions, Chromosome fusionChromosome,
			ReferenceType referenceType, Map<String, String> geneIdToName) {
		Fusion fusion = groupedFusions.get(0);
		Region geneRegion = new Region(0, (int) fusionChromosome.getLength());
		String fusionGeneId = getFusionGeneName(fusion, geneIdToName);
		Feature geneFeature = createFeature(fusionGeneId, geneRegion, FeatureTypes.GENE);
		geneFeature.addAnnotation("ID", fusionGeneId);
		// Only REFSEQ is tested here; every other ReferenceType gets both gene_id and gene_name.
		if (referenceType.equals(ReferenceType.REFSEQ)) {
			geneFeature.addAnnotation("gene", fusionGeneId);
		} else {
			geneFeature.addAnnotation("gene_id", fusionGeneId);
			geneFeature.addAnnotation("gene_name", fusionGeneId);
		}
		FeatureTracklet fusionGeneTracklet = createFeatureTrackletFromFeatures(fusionChromosome, Collections.singleton(geneFeature));
		builder.addGeneTracklet(fusionChromosome, fusionGeneTracklet);
	}

	/**
	 * Takes primers from the original primer track on each partner chromosome and keeps those
	 * lying fully inside that side's span. They are moved with the same offset and strand flip as
	 * the other features of that side, so they line up with the copied bases.
	 */
	private static void addPrimerTrackForFusion(FusionReferenceTracksBuilder builder, List<Fusion> groupedFusions, FeatureTrack primerTrack, Chromosome fusionChromosome,
			Chromosome chromosomeFivePrime, Chromosome chromosomeThreePrime, TranscriptsRegion transcriptsRegionFivePrime, TranscriptsRegion transcriptsRegionThreePrime) {
		Fusion fusion = groupedFusions.get(0);
		Collection<Feature> fivePrimePrimers = findPrimers(transcriptsRegionFivePrime, chromosomeFivePrime, primerTrack);
		Collection<Feature> threePrimePrimers = findPrimers(transcriptsRegionThreePrime, chromosomeThreePrime, primerTrack);

		BreakPoint fivePrimeBreakPoint = fusion.getFivePrimeBreakPoint();
		BreakPoint threePrimeBreakPoint = fusion.getThreePrimeBreakPoint();
		
		int offsetFivePrime = findOffsetFivePrime(transcriptsRegionFivePrime, chromosomeFivePrime, fivePrimeBreakPoint);
		int offsetThreePrime = findOffsetThreePrime(transcriptsRegionThreePrime, transcriptsRegionFivePrime, chromosomeThreePrime, threePrimeBreakPoint);

		boolean switchStrandFivePrime = shouldSwitchStrand(fivePrimeBreakPoint);
		Collection<Feature> fivePrimePrimersFusionCoords = convertToFusionCoordinates(fivePrimePrimers, chromosomeFivePrime, offsetFivePrime, switchStrandFivePrime);
		
		boolean switchStrandThreePrime = shouldSwitchStrand(threePrimeBreakPoint);
		Collection<Feature> threePrimePrimersFusionCoords = convertToFusionCoordinates(threePrimePrimers, chromosomeThreePrime, offsetThreePrime, switchStrandThreePrime);
		
		Collection<Feature> primers = new ArrayList<>();
		primers.addAll(fivePrimePrimersFusionCoords);
		primers.addAll(threePrimePrimersFusionCoords);

		FeatureTracklet fusionPrimersTracklet = createFeatureTrackletFromFeatures(fusionChromosome, primers);
		builder.addPrimerTracklet(fusionChromosome, fusionPrimersTracklet);

	}

	/**
	 * The 5' span starts the fusion chromosome, so its offset only moves the span start to
	 * position 0.
	 */
	private static int findOffsetFivePrime(TranscriptsRegion transcriptsRegionFivePrime, Chromosome chromosomeFivePrime, BreakPoint fivePrimeBreakPoint) {
		return findOffset(transcriptsRegionFivePrime, chromosomeFivePrime, fivePrimeBreakPoint);
	}
	
	/**
	 * The 3' span follows the 5' span and the spacer, so its offset adds both lengths. Example: a
	 * plus-strand 3' span starting at 20000 and a 5' span of 1000 bases give -20000 + 1000 + 50 =
	 * -18950, placing 20000 at 1050, the first byte after the spacer.
	 */
	private static int findOffsetThreePrime(TranscriptsRegion transcriptsRegionThreePrime, TranscriptsRegion transcriptsRegionFivePrime, Chromosome chromosomeThreePrime, BreakPoint threePrimeBreakPoint) {
		int offsetThreePrimeByItself = findOffset(transcriptsRegionThreePrime, chromosomeThreePrime, threePrimeBreakPoint);
		Region transcriptsAndIntronFivePrime = transcriptsRegionFivePrime.getTranscriptsAndIntronRegion();
		int offsetThreePrime = offsetThreePrimeByItself + (int) transcriptsAndIntronFivePrime.getSize() + SPACER_LENGTH;
		return offsetThreePrime;
	}
	
	/**
	 * The breakpoint only decides, through the strand of its highest-scoring transcript, whether
	 * the span is flipped before its start is read.
	 */
	private static int findOffset(TranscriptsRegion transcriptsRegion, Chromosome chr, BreakPoint breakPoint) {
		Region transcriptsAndIntron = transcriptsRegion.getTranscriptsAndIntronRegion();
		boolean switchStrand = shouldSwitchStrand(breakPoint);
		int chrLength = (int) chr.getLength();
		return findOffsetDueToTranscriptStartOnChromosome(transcriptsAndIntron, chrLength, switchStrand);
	}
	
	/**
	 * Uses readable names joined by "-" only when a map is given and both gene ids are found in
	 * it. In every other case it falls back to the fusion id, so one missing name drops both
	 * names.
	 */
	private static String getFusionGeneName(Fusion fusion, Map<String, String> geneIdToName) {
		if (geneIdToName != null) {
			String fivePrimeGeneName = geneIdToName.get(fusion.getFivePrimeGeneId());
			String threePrimeGeneName = geneIdToName.get(fusion.getThreePrimeGeneId());
			if (fivePrimeGeneName != null && threePrimeGeneName != null) {
				return fivePrimeGeneName + NAME_SEPARATOR + threePrimeGeneName;
			}
		}
		return fusion.getFusionId();
	}

	/**
	 * A breakpoint whose highest-scoring transcript lies on the minus strand has its regions
	 * flipped by switchStrandIfNecessary before shifting. The bytes themselves are
	 * reverse-complemented separately, from the span's own strand, in
	 * createFusionReferenceBytesForSide.
	 */
	private static boolean shouldSwitchStrand(BreakPoint breakPoint) {
		Transcript anyTranscript = breakPoint.getTranscriptWithHighestScore();
		return anyTranscript.getRegion().getStrand().equals(Strand.MINUS);

	}

	/**
	 * Pairs every 5' run with every 3' run for every fusion in the group, so n 5' runs and m 3'
	 * runs give at most n*m mRNA features; pairs with equal regions share one feature. For each
	 * run pair the CDS parts of both runs are paired too, and frame compatibility is judged from
	 * how many CDS bases each side has before the junction. Returns the mRNA features on the left
	 * and the CDS features on the right.
	 */
	private static Pair<Collection<Feature>, Collection<Feature>> fillFusionMrnasAndCds(FeatureTrack cdsTrack, List<Fusion> fusions, Chromosome chromosomeFivePrime,
			Chromosome chromosomeThreePrime, List<TranscriptRegion> transcriptRegionsFivePrime, List<TranscriptRegion> transcriptRegionsThreePrime,
			boolean switchStrandFivePrime, boolean switchStrandThreePrime, int offsetFivePrime, int offsetThreePrime,
			ReferenceType referenceType, FusionReferenceContext ctx, Map<String, String> geneIdToName) {
		List<FusionMrnaCdsDataContainer> fivePrimeDataContainers = createFusionDataForBreakpointRegions(transcriptRegionsFivePrime, cdsTrack, chromosomeFivePrime, switchStrandFivePrime,
				offsetFivePrime, ctx);
		List<FusionMrnaCdsDataContainer> threePrimeDataContainers = createFusionDataForBreakpointRegions(transcriptRegionsThreePrime, cdsTrack, chromosomeThreePrime,
				switchStrandThreePrime, offsetThreePrime, ctx);

		MrnaFeatureData mRNAs = new MrnaFeatureData();
		CdsFeatureData cdss = new CdsFeatureData();
		for (FusionMrnaCdsDataContainer fivePrimeContainer : fivePrimeDataContainers) {
			for (FusionMrnaCdsDataContainer threePrimeContainer : threePrimeDataContainers) {
				for (Fusion fusion : fusions) {
					if (cdsTrack != null) {
						// with CDS information available, start out recording that no CDS pair aligns
						fusion.recordAligningCds(false);
					}
					BreakPoint fivePrimeBreakPoint = fusion.getFivePrimeBreakPoint();
					BreakPoint threePrimeBreakPoint = fusion.getThreePrimeBreakPoint();

					Region regionFivePrime = fivePrimeContainer.getRegion();
					Region regionThreePrime = threePrimeContainer.getRegion();
					// Equal region pairs reuse one MrnaData, so transcripts with identical runs
					// add their names and ids to a single feature; setGeneId is overwritten by
					// each later fusion.
					MrnaData mRNAData = mRNAs.getDataForRegions(regionFivePrime, regionThreePrime);
					mRNAData.addMrnaNames(fivePrimeContainer.getTranscriptName(), threePrimeContainer.getTranscriptName())
							.addMrnaIds(fivePrimeContainer.transcriptId, threePrimeContainer.transcriptId)
							.addGeneIds(fivePrimeBreakPoint.getGeneId(), threePrimeBreakPoint.getGeneId())
							.setGeneId(getFusionGeneName(fusion, geneIdToName));

					Collection<FusionCdsDataContainer> fivePrimeCdses = fivePrimeContainer.getFusionCdsFeaturesOverlapped();
					Collection<FusionCdsDataContainer> threePrimeCdses = threePrimeContainer.getFusionCdsFeaturesOverlapped();
					for (FusionCdsDataContainer fivePrimeFusionCdsFeature : fivePrimeCdses) {
						for (FusionCdsDataContainer threePrimeFusionCdsFeature : threePrimeCdses) {
							Region cdsRegionFivePrime = fivePrimeFusionCdsFeature.overlappedRegion;
							Region cdsRegionThreePrime = threePrimeFusionCdsFeature.overlappedRegion;

							// The 5' count is the CDS length kept up to the junction, and the 3'
							// count is the CDS length lost before the kept run. Example: 100 kept
							// and 40 lost give (100 - 40) % 3 = 0, so the frames agree. A negative
							// difference can give a negative remainder, such as -59 % 3 = -2, but
							// only zero is tested, so it still means no match.
							int upstreamCdsBaseCountFivePrime = fivePrimeFusionCdsFeature.getUpstreamCdsBaseCountFivePrime();
							int upstreamCdsBaseCountThreePrime = threePrimeFusionCdsFeature.getUpstreamCdsBaseCountThreePrime();
							int mod = (upstreamCdsBaseCountFivePrime - upstreamCdsBaseCountThreePrime) % BASES_PER_CODON;
							boolean aligns = mod == 0;
							fusion.recordAligningCds(aligns);
							// CDS entries are keyed by the 3' frame as well as the regions, so the
							// same region pair seen with different 3' frames gives separate CDS
							// features.
							int threePrimeMod = upstreamCdsBaseCountThreePrime % BASES_PER_CODON;
							CdsData cdsData = cdss.getDataForRegions(cdsRegionFivePrime, cdsRegionThreePrime, threePrimeMod);
							// Base counts and the aligns flag are overwritten by the last pair
							// that reaches this CdsData, while CDS names accumulate; the parent is
							// the MrnaData of the enclosing run pair.
							cdsData.setCdsBaseCounts(upstreamCdsBaseCountFivePrime, upstreamCdsBaseCountThreePrime).addCdsFrameAligns(aligns)
									.addCdsNames(fivePrimeFusionCdsFeature.getCdsName(), threePrimeFusionCdsFeature.getCdsName()).setParent(mRNAData);
						}
					}
				}
			}
		}
		return Pair.of(mRNAs.getFeatures(referenceType), cdss.getFeatures(referenceType));
	}

	/**
	 * Turns each exon run of one side into fusion coordinates and attaches the CDS parts that
	 * overlap it, keeping the order of the given list.
	 */
	private static List<FusionMrnaCdsDataContainer> createFusionDataForBreakpointRegions(List<TranscriptRegion> transcriptRegions, FeatureTrack cdsTrack,
			Chromosome chromosome, boolean switchStrand, int offset, FusionReferenceContext ctx) {
		List<FusionMrnaCdsDataContainer> dataContainers = CreateList.of();
		for (TranscriptRegion transcriptRegion : transcriptRegions) {
			String transcriptId = transcriptRegion.getTranscriptId();
			String transcriptName = transcriptRegion.getTranscriptName();
			
			Region transcriptRegionFusionCoordinates = convertToFusionCoordinates(transcriptRegion.getTranscriptRegion(), offset, (int) chromosome.getLength(), switchStrand);
			Collection<FusionCdsDataContainer> fusionCdsFeaturesOverlapped = createCdsFeaturesOverlapped(cdsTrack, chromosome, transcriptRegionFusionCoordinates, transcriptRegion, offset, switchStrand, ctx);
			FusionMrnaCdsDataContainer result = new FusionMrnaCdsDataContainer(transcriptRegionFusionCoordinates, transcriptId, transcriptName, fusionCdsFeaturesOverlapped);
			dataContainers.add(result);
		}
		return dataContainers;
	}

	/**
	 * Keeps only the CDS features of this transcript that intersect the run, and records for each
	 * the overlapping part and the CDS part before it. A CDS entirely outside the run is dropped.
	 * The containers are filled in place by setRegions.
	 */
	private static Collection<FusionCdsDataContainer> createCdsFeaturesOverlapped(FeatureTrack cdsTrack, Chromosome chromosome, Region transcriptRegionFusionCoordinates,
			TranscriptRegion transcriptRegion, int offset, boolean switchStrand, FusionReferenceContext ctx) {
		Collection<FusionCdsDataContainer> cdsFeatures = findCdsFeatures(transcriptRegion, chromosome, cdsTrack, offset, switchStrand, ctx);
		Collection<FusionCdsDataContainer> cdsFeaturesWithOverlap = new ArrayList<FusionCdsDataContainer>();
		for (FusionCdsDataContainer cdsFeature : cdsFeatures) {
			Region cdsRegionInFusionCoordinates = cdsFeature.getOriginalRegion();
			// Both regions were flipped and shifted the same way, so the intersection is taken
			// within a single coordinate system.
			Region overlappedRegion = cdsRegionInFusionCoordinates.getIntersection(transcriptRegionFusionCoordinates);
			if (overlappedRegion != null) {
				Region precedingRegion = getPrecedingRegion(cdsRegionInFusionCoordinates, overlappedRegion);
				cdsFeature.setRegions(precedingRegion, overlappedRegion);
				cdsFeaturesWithOverlap.add(cdsFeature);
			}
		}
		return cdsFeaturesWithOverlap;
	}

	/**
	 * Builds one span per side: the bounding interval of all runs together with the intersection
	 * of their flanking introns. Runs without an intron do not narrow the intron, because
	 * getIntersection treats null as no limit.
	 */
	private static TranscriptsRegion getIntersectedRegions(List<TranscriptRegion> transcriptRegions) {
		Region intronRegion = null;
		Region allTranscriptsBoundingRegion = null;
		for (TranscriptRegion transcriptRegion : transcriptRegions) {
			intronRegion = getIntersection(intronRegion, transcriptRegion.getFlankingIntronRegion());
			allTranscriptsBoundingRegion = getUnion(allTranscriptsBoundingRegion, transcriptRegion.getTranscriptRegion());
		}
		return new TranscriptsRegion(allTranscriptsBoundingRegion, intronRegion);
	}

	/**
	 * Null on either side means no limit, so the other region is returned as it is; with both
	 * present the result is whatever Region.getIntersection gives.
	 */
	private static Region getIntersection(Region region, Region other) {
		if (region == null) {
			return other;
		}
		if (other == null) {
			return region;
		}
		return region.getIntersection(other);
	}

	/**
	 * Returns one bounding interval covering both regions, with the strand of the first; for
	 * example [100,500] and [450,900] give [100,900]. When the first region already covers the
	 * second it is returned unchanged. A single non-null input is reduced to its bounding
	 * interval, and two nulls give null.
	 */
	private static Region getUnion(Region region, Region other) {
		if (region != null && other != null) {
			int currentMinimum = region.getFirstPos().getMin();
			int currentMaximum = region.getLastPos().getMax();
			int min = Math.min(currentMinimum, other.getFirstPos().getMin());
			int max = Math.max(currentMaximum, other.getLastPos().getMax());
			if (min == currentMinimum && max == currentMaximum) { // nothing to do
				return region;
			}
			return new Region(min, max, region.getStrand());
		}
		if (region == null && other == null) {
			return null;
		}
		if (region == null) {
			return new Region(other.getBoundingInterval());
		}
		// then other == null:
		return new Region(region.getBoundingInterval());
	}

	/**
	 * Puts the converted region on the object returned by feature.createObject rather than calling
	 * setRegion on the input feature.
	 */
	private static Collection<Feature> convertToFusionCoordinates(Collection<Feature> features, Chromosome chromosome, int transcriptOffset, boolean switchStrand) {
		Collection<Feature> featuresInFusionCoordinates = new ArrayList<>();
		for (Feature feature : features) {
			Region region = convertToFusionCoordinates(feature.getRegion(), transcriptOffset, (int) chromosome.getLength(), switchStrand);
			Feature featureFusionCoords = feature.createObject();
			featureFusionCoords.setRegion(region);
			featuresInFusionCoordinates.add(featureFusionCoords);
		}
		return featuresInFusionCoordinates;
	}

	/**
	 * Returns one transcript's CDS features as containers in fusion coordinates; the result is
	 * empty when there is no CDS track or the transcript has no CDS.
	 */
	private static Collection<FusionCdsDataContainer> findCdsFeatures(TranscriptRegion transcriptRegion, Chromosome chromosome, FeatureTrack cdsTrack,
			int transcriptOffset, boolean switchStrand, FusionReferenceContext ctx) {
		Collection<FusionCdsDataContainer> result = new ArrayList<>();
		if (cdsTrack == null) {
			return result;
		}

		String transcriptId = transcriptRegion.getTranscriptId();

		// On the first request for a chromosome, its whole CDS tracklet is scanned once into a map
		// from the id given by TranscriptUtils.getTranscriptChildId to that transcript's CDS
		// features, and stored in ctx; later requests for that chromosome, from any group, reuse
		// the map.
		Map<String, Collection<Feature>> transcriptIdToCds = ctx.getTranscriptIdToCds(chromosome);
		if (transcriptIdToCds == null) {
			transcriptIdToCds = new HashMap<>();
			TrackCursor<Feature> cursor = cdsTrack.getTracklet(chromosome).getCursor();
			while (cursor.hasNext()) {
				Feature cds = cursor.next().get();
				String curTranscriptId = TranscriptUtils.getTranscriptChildId(cds);
				Collection<Feature> soFar = transcriptIdToCds.get(curTranscriptId);
				if (soFar == null) {
					soFar = new ArrayList<>();
					transcriptIdToCds.put(curTranscriptId, soFar);
				}
				soFar.add(cds);
			}
			ctx.putTranscriptIdToCds(chromosome, transcriptIdToCds);
		}

		// A transcript without a CDS entry on this chromosome gives no containers, so its runs
		// carry no CDS features.
		Collection<Feature> cdsFeatures = transcriptIdToCds.get(transcriptId);
		if (cdsFeatures == null) {
			return result;
		}

		for (Feature cdsFeature : cdsFeatures) {
			Region regionInFusionCoordinates = convertToFusionCoordinates(cdsFeature.getRegion(), transcriptOffset, (int) chromosome.getLength(), switchStrand);
			FusionCdsDataContainer region = new FusionCdsDataContainer(regionInFusionCoordinates);
			region.setCdsName(cdsFeature.getName());
			result.add(region);
		}

		return result;
	}

	/**
	 * Scans the whole primer tracklet of the chromosome and keeps primers whose bounding interval
	 * lies within the side's span, in original coordinates. Primers that only partly overlap the
	 * span are dropped, and a missing primer track gives an empty result.
	 */
	private static Collection<Feature> findPrimers(TranscriptsRegion transcriptsRegion, Chromosome chromosome, FeatureTrack primerTrack) {
		Collection<Feature> result =new ArrayList<>();
		if (primerTrack == null) {
			return result;
		}
		Region mRNARegionOriginalCoordinates = transcriptsRegion.getTranscriptsAndIntronRegion();
		Interval mRNAInterval = mRNARegionOriginalCoordinates.getBoundingInterval();
		TrackCursor<Feature> cursor = primerTrack.getTracklet(chromosome).getCursor();
		while (cursor.hasNext()) {
			Feature candidate = cursor.next().get();
			Interval candidateInterval = candidate.getRegion().getBoundingInterval();
			// Containment is tested against the lowest and highest positions of the span's
			// bounding interval.
			if (candidateInterval.isContainedWithin(mRNAInterval.getFirstPos().getMin(), mRNAInterval.getLastPos().getMax())) {
				result.add(candidate);
			}
		}
		return result;
	}

	/**
	 * Adds the features in the collection's iteration order and then finishes the tracklet for the
	 * given chromosome.
	 */
	private static FeatureTracklet createFeatureTrackletFromFeatures(Chromosome fusionChromosome, Collection<Feature> set) {
		FeatureTrackletBuilder trackletBuilder = TRACK_FACTORY.createFeatureTrackletBuilder(fusionChromosome);
		for (Feature feature : set) {
			trackletBuilder.add(feature);
		}
		return trackletBuilder.finish();
	}

	/**
	 * Lays out the fusion sequence as the 5' bytes, then SPACER_LENGTH copies of the DNA
	 * alphabet's most ambiguous symbol index, then the 3' bytes. Example: 1000 and 800 bytes put
	 * the spacer at 1000 to 1049 and the 3' part from 1050, which is the layout
	 * findOffsetThreePrime assumes.
	 */
	private static byte[] createFusionReferenceSequenceBytes(SymbolTrack originalReference, Chromosome chromosomeFivePrime, Chromosome chromosomeThreePrime,
			Region expandedTranscriptRegionFivePrime, Region expandedTranscriptRegionThreePrime) {
		byte[] bytesFivePrime = createFusionReferenceBytesForSide(originalReference, chromosomeFivePrime, expandedTranscriptRegionFivePrime);
		// The spacer symbol is taken from the DNA alphabet, whatever alphabet the reference itself
		// uses.
		byte[] spacer = ArrayTools.createFilled(SPACER_LENGTH, AlphabetTools.getDnaAlphabet().getMostAmbiguousSymbolIndex());
		byte[] bytesThreePrime = createFusionReferenceBytesForSide(originalReference, chromosomeThreePrime, expandedTranscriptRegionThreePrime);
		byte[] bytes = ArrayTools.concatenate(bytesFivePrime, spacer, bytesThreePrime);
		return bytes;
	}

	/**
	 * Reads the span's symbols from the original chromosome in ascending order, then
	 * reverse-complements them in place when the span is on the minus strand, so the bytes read
	 * along the transcript.
	 */
	private static byte[] createFusionReferenceBytesForSide(SymbolTrack originalReference, Chromosome chr, Region expandedTranscriptRegion) {
		SymbolSource symbolSourceFivePrime = originalReference.getTracklet(chr).asSymbolSource();
		RegionBasedSymbolSource regionBasedSymbolSource = new RegionBasedSymbolSource(symbolSourceFivePrime, expandedTranscriptRegion);
		BulkByteIterator byteIterator = regionBasedSymbolSource.getSymbolIterator();
		List<Byte> byteList = byteIteratorToByteList(byteIterator);
		byte[] bytes = byteListToByteArray(byteList);
		if (expandedTranscriptRegion.getStrand() == Strand.MINUS) {
			AlphabetTools.reverseComplement(bytes, originalReference.getAlphabet());
		}
		return bytes;
	}

	/**
	 * Collects the transcripts of this side's breakpoint from every fusion in the group, then
	 * tests each fusion's breakpoint against all of them, so a transcript reported for one fusion
	 * can also give runs for another fusion's breakpoint on the same side.
	 */
	private static List<TranscriptRegion> findRegionsAtBreakpoint(List<Fusion> groupedFusions, int maxDistanceFromExon, Function<Fusion, BreakPoint> breakPointGetter) {
		Set<Transcript> transcripts = CreateSet.of();
		for (Fusion fusion : groupedFusions) {
			transcripts.addAll(breakPointGetter.apply(fusion).getTranscripts());
		}
		Set<TranscriptRegion> transcriptRegions = CreateSet.of();
		for (Fusion fusion : groupedFusions) {
			// The same transcript set is tested again for each fusion, because fusions in a group
			// can have different breakpoint positions.
			transcriptRegions.addAll(findRegions(transcripts, breakPointGetter.apply(fusion), maxDistanceFromExon));
		}
		return new ArrayList<>(transcriptRegions);
	}

	/**
	 * Each transcript may add several runs, or none when no exon boundary is close enough.
	 */
	private static List<TranscriptRegion> findRegions(Collection<Transcript> transcripts, BreakPoint breakPoint, int maxDistanceFromExon) {
		List<TranscriptRegion> transcriptRegions = new ArrayList<>();
		for (Transcript transcript : transcripts) {
			addRegionsFromTranscript(transcript, transcriptRegions, breakPoint, maxDistanceFromExon);
		}
		return transcriptRegions;
	}

	private static void addRegionsFromTranscript(Transcript transcript, List<TranscriptRegion> addTo, BreakPoint breakPoint, int maxDistanceFromExon) {
		// The breakpoint's side decides whether runs end at the breakpoint (5') or start at it
		// (3').
		if (breakPoint.isFivePrime()) {
			addRegionsFromTranscriptFivePrimeBreakPoint(transcript, addTo, breakPoint, maxDistanceFromExon);
		} else {
			addRegionsFromTranscriptThreePrimeBreakPoint(transcript, addTo, breakPoint, maxDistanceFromExon);
		}
	}

	/**
	 * Walks exons in transcription order and, each time the breakpoint lies just after an exon's
	 * 3' end within maxDistanceFromExon, records the exons seen so far as a run, so one transcript
	 * can give several runs. Example on the plus strand with exons [100,200] and [300,400], an END
	 * breakpoint at 203 and a distance of 5: |200 - 203| = 3 and 203 >= 200, so the run [100,200]
	 * is added, with an intron toward 300 when the settings ask for one.
	 */
	private static void addRegionsFromTranscriptFivePrimeBreakPoint(Transcript transcript, List<TranscriptRegion> addTo, BreakPoint breakPoint, int maxDistanceFromExon) {
		String transcriptId = transcript.getTranscriptId();
		String transcriptName = transcript.getTranscriptName();
		Region region = transcript.getRegion();
		Strand strand = region.getStrand();
		Iterator<Interval> intervalIterator = FusionTrackHelper.getStrandAwareIntervalIterator(region);
		List<Interval> transcriptIntervals = new ArrayList<>();
		while (intervalIterator.hasNext()) {
			Interval upstreamExon = intervalIterator.next();
			transcriptIntervals.add(upstreamExon);
			// If the breakpoint is between the current exon and the next one, we create a transcript with all intervals up to and including the current
			if (isCloseToExonBoundary(breakPoint, upstreamExon, strand, maxDistanceFromExon) && breakPointIsDownstreamOfExon(breakPoint, upstreamExon)) {
				// getOrderedRegionWithoutOverlaps normalises the run, because the exons were
				// gathered in transcription order, which is descending on the minus strand.
				Region transcriptRegion = RegionTools.getOrderedRegionWithoutOverlaps(new Region(transcriptIntervals));
				// Then, if theres a next exon we make an intron region - preferably including a region inside the gene.
				Region intronRegion;
				if (intervalIterator.hasNext()) {
					Interval downstreamExon = intervalIterator.next();
					intronRegion = getIntronRegion(downstreamExon, upstreamExon, strand, breakPoint);
				} else {
					intronRegion = null;
				}
				// ... and then we add it..
				TranscriptRegion newTranscriptRegion = new TranscriptRegion(transcriptRegion, intronRegion, transcriptId, transcriptName);
				addTo.add(newTranscriptRegion);
			}
		}
	}

	/**
	 * Walks exons in transcription order until one starts within maxDistanceFromExon of the
	 * breakpoint and lies after it. That exon and all remaining exons become the run, and the
	 * iterator is drained, so each transcript gives at most one run. upstreamExon remembers the
	 * last exon that was not close and gives the intron before the run; a close exon that is not
	 * after the breakpoint is skipped without becoming upstreamExon.
	 */
	private static void addRegionsFromTranscriptThreePrimeBreakPoint(Transcript transcript, List<TranscriptRegion> addTo, BreakPoint breakPoint, int maxDistanceFromExon) {
		String transcriptId = transcript.getTranscriptId();
		String transcriptName = transcript.getTranscriptName();
		Region region = transcript.getRegion();
		Strand strand = region.getStrand();
		Iterator<Interval> intervalIterator = FusionTrackHelper.getStrandAwareIntervalIterator(region);
		List<Interval> transcriptIntervals = new ArrayList<>();
		Interval upstreamExon = null;
		while (intervalIterator.hasNext()) {
			Interval downstreamExon = intervalIterator.next();
			// Closeness alone is not enough, since an exon close to but before the breakpoint also
			// passes isCloseToExonBoundary; breakPointIsUpstreamOfExon rejects it.
			if (isCloseToExonBoundary(breakPoint, downstreamExon, strand, maxDistanceFromExon)) {
				if (!breakPointIsUpstreamOfExon(breakPoint, downstreamExon)) {
					continue;
				}
				// If the breakpoint is between the current exon and the next one, we create a transcript with all intervals from and including the current and onwards
				transcriptIntervals.add(downstreamExon);
				// Draining the iterator here also ends the outer loop once the run has been added.
				while (intervalIterator.hasNext()) {
					Interval nextInterval = intervalIterator.next();
					transcriptIntervals.add(nextInterval);
				}
				Region transcriptRegion = RegionTools.getOrderedRegionWithoutOverlaps(new Region(transcriptIntervals));
				// Then, if theres an upstream exon we make an intron region - preferably including a region inside the gene.
				Region intronRegion;
				if (upstreamExon != null) {
					intronRegion = getIntronRegion(downstreamExon, upstreamExon, strand, breakPoint);
				} else {
					intronRegion = null;
				}

				// ... and then we add it..
				TranscriptRegion newTranscriptRegion = new TranscriptRegion(transcriptRegion, intronRegion, transcriptId, transcriptName);
				addTo.add(newTranscriptRegion);
			} else {
				upstreamExon = downstreamExon;
			}
		}
	}

	/**
	 * Picks the flanking intron from global settings: the whole intron comes first, then the part
	 * between the exon and the breakpoint, and otherwise null, so the span holds exons only.
	 */
	private static Region getIntronRegion(Interval downstreamExon, Interval upstreamExon, Strand strand, BreakPoint breakPoint) {

		if (FusionGeneSettings.includeFlankingIntrons()) {
			// include the whole intron between the upstream and the downstream exon
			return getIntronRegionWhenIncludeFlankingRegions(downstreamExon, upstreamExon, strand);
		} else if (FusionGeneSettings.includeIntronBetweenExonAndBreakPoint()) {
			// include the part of the intron between the breakpoint and the exon
			return getIntronRegionWhenIncludeIntronBetweenExonAndBreakpoint(downstreamExon, upstreamExon, strand, breakPoint);
		}
		// include no flanking region
		return null;
	}

	/**
	 * Includes the flanking intronic regions with regards to gene and exons (not the breakpoint)
	 */
	private static Region getIntronRegionWhenIncludeFlankingRegions(Interval downstreamExon, Interval upstreamExon, Strand strand) {
		// Uses the facing ends of the two exons, the 3' end of the upstream exon and the 5' end of
		// the downstream one, and orders them low to high so the interval is valid on both
		// strands. Example on the minus strand with upstream exon [800,900] and downstream exon
		// [500,600]: the interval runs from 600 to 800.
		boolean strandIsMinus = strand == Strand.MINUS;
		Position startOfDownstreamExon = getFivePrimeEndOfInterval(downstreamExon, strandIsMinus);
		Position endOfUpstreamExon = getThreePrimeEndOfInterval(upstreamExon, strandIsMinus);
		Interval intronInterval;
		if (strandIsMinus) {
			intronInterval = new SimpleInterval(startOfDownstreamExon, endOfUpstreamExon, strand);
		} else {
			intronInterval = new SimpleInterval(endOfUpstreamExon, startOfDownstreamExon, strand);
		}
		Region intronRegion = new Region(intronInterval);
		return intronRegion;
	}

	/**
	 * Includes the part of an intron between the exon and the breakpoint position
	 */
	private static Region getIntronRegionWhenIncludeIntronBetweenExonAndBreakpoint(Interval downstreamExon, Interval upstreamExon, Strand strand,
			BreakPoint breakPoint) {
		// Covers only the intronic stretch between the exon facing the junction and the
		// breakpoint, ordering the four strand and side cases from low to high. Example for END on
		// the plus strand: an upstream exon ending at 1200 and a breakpoint at 1250 give
		// [1200,1250].
		int bpPosition = breakPoint.getBreakPoint();
		BreakPointPosition direction = breakPoint.getBreakPointPosition();
		int from;
		int to;
		if (BreakPointPosition.END == direction && Strand.PLUS == strand) {
			from = upstreamExon.getLastPos().getMax();
			to = bpPosition;
		} else if (BreakPointPosition.END == direction && Strand.MINUS == strand) {
			from = bpPosition;
			to = upstreamExon.getFirstPos().getMin();
		} else if (BreakPointPosition.BEGINNING == direction && Strand.PLUS == strand) {
			// 3' transcript:
			from = bpPosition;
			to = downstreamExon.getFirstPos().getMin();
		} else {
			// We assume BEGINNING == direction && Strand.MINUS == strand, still a 3' transcript
			from = downstreamExon.getLastPos().getMax();
			to = bpPosition;
		}
		// A breakpoint at or inside the exon end gives from >= to, for example 1200 or 1190
		// against an exon ending at 1200, and then no intron is returned.
		if (from < to) {
			Interval intronInterval = new SimpleInterval(from, to, strand);
			return new Region(intronInterval);
		} else {
			return null;
		}
	}

	/**
	 * True when the breakpoint is at or past the exon's 3' end in transcription order: at or above
	 * its highest position on the plus strand, or at or below its lowest position on the minus
	 * strand. Example: for plus-strand exon [1000,1200], 1200 gives true and 1198 gives false.
	 */
	private static boolean breakPointIsDownstreamOfExon(BreakPoint breakPoint, Interval upstreamExon) {
		int position = breakPoint.getBreakPoint();
		if (upstreamExon.getStrand().equals(Region.Strand.MINUS)) {
			int threePrimeEndOfUpstreamExon = upstreamExon.getFirstPos().getMin();
			return position <= threePrimeEndOfUpstreamExon;
		} else {
			int threePrimeEndOfUpstreamExon = upstreamExon.getLastPos().getMax();
			return position >= threePrimeEndOfUpstreamExon;
		}
	}

	/**
	 * The 3' counterpart of breakPointIsDownstreamOfExon: true when the breakpoint is at or before
	 * the exon's 5' end, at or below its lowest position on the plus strand, or at or above its
	 * highest position on the minus strand.
	 */
	private static boolean breakPointIsUpstreamOfExon(BreakPoint breakPoint, Interval downstreamExon) {
		int position = breakPoint.getBreakPoint();
		if (downstreamExon.getStrand().equals(Region.Strand.MINUS)) {
			int threePrimeEndOfUpstreamExon = downstreamExon.getLastPos().getMax();
			return position >= threePrimeEndOfUpstreamExon;
		} else {
			int threePrimeEndOfUpstreamExon = downstreamExon.getFirstPos().getMin();
			return position <= threePrimeEndOfUpstreamExon;
		}
	}

	/**
	 * Measures the distance from the breakpoint to the exon end facing the junction: the lowest
	 * position for a plus-strand BEGINNING or minus-strand END breakpoint, and the highest
	 * position otherwise. Example: plus-strand exon [1000,1200] with an END breakpoint at 1203 and
	 * maxDistance 5 gives 3, which counts as close because the bound is inclusive.
	 */
	private static boolean isCloseToExonBoundary(BreakPoint breakPoint, Interval exon, Strand strand, int maxDistance) {
		int position = breakPoint.getBreakPoint();
		BreakPointPosition bpPosition = breakPoint.getBreakPointPosition();
		int distance;
		if (Region.Strand.PLUS == strand && BreakPointPosition.BEGINNING == bpPosition || Region.Strand.MINUS == strand && BreakPointPosition.END == bpPosition) {
			distance = Math.abs(exon.getFirstPos().getMin() - position);
		} else {
			// The other cases handle a breakpoint in a five prime transcript
			distance = Math.abs(exon.getLastPos().getMax() - position);
		}
		return distance <= maxDistance;
	}

	/**
	 * On the minus strand transcription runs from high to low positions, so the 5' end is the
	 * interval's last position and the 3' end its first.
	 */
	private static Position getFivePrimeEndOfInterval(Interval interval, boolean strandIsMinus) {
		return strandIsMinus ? interval.getLastPos() : interval.getFirstPos();
	}

	private static Position getThreePrimeEndOfInterval(Interval interval, boolean strandIsMinus) {
		return strandIsMinus ? interval.getFirstPos() : interval.getLastPos();
	}

	/**
	 * Maps the breakpoint's own region, using the flip chosen from the breakpoint's
	 * highest-scoring transcript and the given offset.
	 */
	private static Region convertToFusionCoordinates(BreakPoint breakPoint, int offset, Chromosome chr) {
		boolean switchStrand = shouldSwitchStrand(breakPoint);
		Region bpRegion = breakPoint.getRegion();

		int chrLength = (int) chr.getLength();
		return convertToFusionCoordinates(bpRegion, offset, chrLength, switchStrand);
	}

	/**
	 * Flips first and then shifts, so the offset must have been computed from the flipped span, as
	 * findOffsetDueToTranscriptStartOnChromosome does.
	 */
	private static Region convertToFusionCoordinates(Region region, int offset, int originalChromosomeLength, boolean switchStrand) {
		Region regionOnPlusStrand = switchStrandIfNecessary(region, originalChromosomeLength, switchStrand);
		return regionOnPlusStrand.getShifted(offset);
	}

	/**
	 * Example: a plus-strand span starting at 5000 gives -5000, so shifting puts 5000 at position
	 * 0. Only the first interval is read; that is the span's start because getUnion always builds
	 * these spans as single intervals.
	 */
	private static int findOffsetDueToTranscriptStartOnChromosome(Region transcriptRegion, int originalChromosomeLength, boolean switchStrand) {
		Region transcriptRegionOnPlusStrand = switchStrandIfNecessary(transcriptRegion, originalChromosomeLength, switchStrand);
		// this is the offset that we need to add in order to place the transcript region at position 0...
		int offset = -transcriptRegionOnPlusStrand.getIntervalAt(0).getFirstPos().getMin();
		return offset;
	}

	/**
	 * Complements the strand and reverses positions against the original chromosome length, which
	 * moves a minus-strand region into the coordinates of the reverse-complemented sequence; when
	 * switchStrand is false the same object is returned.
	 */
	private static Region switchStrandIfNecessary(Region region, int length, boolean switchStrand) {
		Region transcriptRegionOnPlusStrand;
		if (switchStrand) {
			transcriptRegionOnPlusStrand = region.getComplement().getReverse(length);
		} else {
			transcriptRegionOnPlusStrand = region;
		}
		return transcriptRegionOnPlusStrand;
	}

	private static Feature createFeature(String name, Region region, String type) {
		Feature feature = new Feature(name, region);
		feature.setType(type);
		return feature;
	}

	/**
	 * Returns the parts of region that come before toPrecede starts, reading intervals in
	 * iteration order and stopping at the first one that starts at or after that point; an
	 * interval that straddles the start is clipped to end there. Example: [10,20], [30,40],
	 * [50,60] with a start of 35 give [10,20] and [30,35]. When nothing precedes, the result is
	 * null, which getBaseCountIn counts as 0.
	 */
	private static Region getPrecedingRegion(Region region, Region toPrecede) {
		Interval boundingInterval = toPrecede.getBoundingInterval();
		int startOfBounding = boundingInterval.getFirstPos().getMin();
		List<Interval> intervals = new ArrayList<>();
		for (Interval interval : region) {
			int startOfInterval = interval.getFirstPos().getMin();
			int endOfInterval = interval.getLastPos().getMax();
			if (endOfInterval < startOfBounding) { // if the whole interval is before
				intervals.add(interval);
			} else if (startOfInterval >= startOfBounding) {
				// the interval starts at or after the region to precede
				break;
			} else {
				intervals.add(new SimpleInterval(startOfInterval, startOfBounding));
			}
		}
		if (intervals.size() > 0) {
			return new Region(intervals);
		} else {
			return null;
		}
	}

	/**
	 * Copies every remaining symbol into a boxed list; the list's size later sets the array
	 * length.
	 */
	private static List<Byte> byteIteratorToByteList(BulkByteIterator byteIterator) {
		List<Byte> byteList = new ArrayList<>();
		while (byteIterator.hasNext()) {
			byteList.add(Byte.valueOf(byteIterator.next()));
		}
		return byteList;
	}

	/**
	 * Unboxes in list order, so the array keeps the symbol order of the span.
	 */
	private static byte[] byteListToByteArray(List<Byte> byteList) {
		byte[] bytes = new byte[byteList.size()];
		Iterator<Byte> byteListIterator = byteList.iterator();
		int i = 0;
		while (byteListIterator.hasNext()) {
			bytes[i++] = byteListIterator.next().byteValue();
		}
		return bytes;
	}

	/**
	 * Holds one exon run of one partner in fusion coordinates, with the CDS parts that overlap it;
	 * fillFusionMrnasAndCds pairs these across the two sides and reads transcriptId directly as a
	 * field.
	 */
	private static class FusionMrnaCdsDataContainer {

		private final Region region;

		private final String transcriptId;

		private final String transcriptName;

		private final Collection<FusionCdsDataContainer> fusionCdsFeaturesOverlapped;

		public FusionMrnaCdsDataContainer(Region region, String transcriptId, String transcriptName, Collection<FusionCdsDataContainer> fusionCdsFeaturesOverlapped) {
			this.region = region;
			this.transcriptId = transcriptId;
			this.transcriptName = transcriptName;
			this.fusionCdsFeaturesOverlapped = fusionCdsFeaturesOverlapped;
		}

		public Region getRegion() {
			return region;
		}

		public String getTranscriptName() {
			return transcriptName;
		}

		public Collection<FusionCdsDataContainer> getFusionCdsFeaturesOverlapped() {
			return fusionCdsFeaturesOverlapped;
		}
	}

	/**
	 * Holds one CDS feature of one partner in fusion coordinates. originalRegion is the whole CDS,
	 * and setRegions later adds the part inside the run and the part before it. Both base counts
	 * are read from those parts, so they stay 0 until setRegions runs.
	 */
	private static class FusionCdsDataContainer {
		private final Region originalRegion;
		private Region precedingRegion;
		private Region overlappedRegion;
		private String cdsName;

		public FusionCdsDataContainer(Region originalRegion) {
			this.originalRegion = originalRegion;
		}

		public void setCdsName(String name) {
			this.cdsName = name;
		}

		public Region getOriginalRegion() {
			return originalRegion;
		}

		public void setRegions(Region preceding, Region overlapped) {
			this.overlappedRegion = overlapped;
			this.precedingRegion = preceding;
		}

		public String getCdsName() {
			return cdsName;
		}

		/**
		 * For the 3' partner this counts the CDS bases before the kept run, which never reach the
		 * fusion.
		 */
		public int getUpstreamCdsBaseCountThreePrime() {
			return getBaseCountIn(precedingRegion);
		}

		/**
		 * For the 5' partner this counts the CDS bases inside the kept run, up to the junction.
		 */
		public int getUpstreamCdsBaseCountFivePrime() {
			return getBaseCountIn(overlappedRegion);
		}
		
		private static int getBaseCountIn(Region region) {
			if (region == null) {
				return 0;
			}
			return (int) region.getSize();
		}

		@Override
		public String toString() {
			return overlappedRegion.toString() + " (preceded by " + precedingRegion + ")";
		}

	}

	/**
	 * Collects mRNA data per pair of 5' and 3' run regions and creates an entry on first request,
	 * so equal pairs share one entry and one output feature.
	 */
	private static class MrnaFeatureData {
		private final Map<Pair<Region, Region>, MrnaData> internalMap = new HashMap<>();

		public MrnaData getDataForRegions(Region region1, Region region2) {
			Pair<Region, Region> pair = Pair.of(region1, region2);
			checkIfKeyPresent(pair);
			return internalMap.get(pair);
		}

		private void checkIfKeyPresent(Pair<Region, Region> pair) {
			if (!internalMap.containsKey(pair)) {
				MrnaData value = new MrnaData(pair);
				internalMap.put(pair, value);
			}
		}

		/**
		 * The output order follows HashMap iteration, not the order in which pairs were first
		 * seen.
		 */
		Collection<Feature> getFeatures(ReferenceType referenceType) {
			Collection<Feature> result = new ArrayList<>();
			for (Entry<Pair<Region, Region>, MrnaData> entry : internalMap.entrySet()) {
				result.add(entry.getValue().getFeature(referenceType));
			}
			return result;
		}
	}

	/**
	 * A value key for a pair of 5' and 3' CDS regions. equals and hashCode cover both regions and
	 * allow nulls, so CdsFeatureData can find equal pairs.
	 */
	private static class Regions {
		Region fivePrime;
		Region threePrime;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((fivePrime == null) ? 0 : fivePrime.hashCode());
			result = prime * result + ((threePrime == null) ? 0 : threePrime.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Regions other = (Regions) obj;
			if (fivePrime == null) {
				if (other.fivePrime != null)
					return false;
			} else if (!fivePrime.equals(other.fivePrime))
				return false;
			if (threePrime == null) {
				if (other.threePrime != null)
					return false;
			} else if (!threePrime.equals(other.threePrime))
				return false;
			return true;
		}

		Regions(Region fivePrime, Region threePrime) {
			this.fivePrime = fivePrime;
			this.threePrime = threePrime;
		}

		static Regions of(Region fivePrime, Region threePrime) {
			return new Regions(fivePrime, threePrime);
		}
	}

	/**
	 * Gathers the names and ids of every transcript pair that gives the same region pair. The
	 * LinkedHashSets drop duplicates and keep first-seen order, which getName and getId rely on by
	 * taking the first element of each set.
	 */
	private static class MrnaData {

		final Pair<Region, Region> regions;
		String geneId;

		Collection<String> fivePrimeTranscriptIds = new LinkedHashSet<>();
		Collection<String> threePrimeTranscriptIds = new LinkedHashSet<>();
		Collection<String> fivePrimeTranscriptNames = new LinkedHashSet<>();
		Collection<String> threePrimeTranscriptNames = new LinkedHashSet<>();
		Collection<String> fivePrimeGeneIds = new LinkedHashSet<>();
		Collection<String> threePrimeGeneIds = new LinkedHashSet<>();

		MrnaData(Pair<Region, Region> regions) {
			this.regions = regions;
		}

		MrnaData setGeneId(String geneId) {
			this.geneId = geneId;
			return this;
		}

		MrnaData addMrnaNames(String fivePrimeTranscriptName, String threePrimeTranscriptName) {
			fivePrimeTranscriptNames.add(fivePrimeTranscriptName);
			threePrimeTranscriptNames.add(threePrimeTranscriptName);
			return this;
		}

		MrnaData addMrnaIds(String fivePrimeTranscriptId, String threePrimeTranscriptId) {
			fivePrimeTranscriptIds.add(fivePrimeTranscriptId);
			threePrimeTranscriptIds.add(threePrimeTranscriptId);
			return this;
		}

		MrnaData addGeneIds(String fivePrimeGeneId, String threePrimeGeneId) {
			this.fivePrimeGeneIds.add(fivePrimeGeneId);
			this.threePrimeGeneIds.add(threePrimeGeneId);
			return this;
		}

		/**
		 * Uses only the first 5' and first 3' names, so T1 and T2 give "T1-T2"; at least one pair
		 * must have been added, or next throws NoSuchElementException.
		 */
		private String getName() {
			return fivePrimeTranscriptNames.iterator().next() + NAME_SEPARATOR + threePrimeTranscriptNames.iterator().next();
		}

		private String getId() {
			return fivePrimeTranscriptIds.iterator().next() + NAME_SEPARATOR + threePrimeTranscriptIds.iterator().next();
		}

		/**
		 * The feature spans the union of the two runs in fusion coordinates and lists every
		 * compatible transcript name. The fusion gene name always goes to Parent; REFSEQ adds ID,
		 * and other types add gene_id and transcript_id, with the ids built from the first
		 * transcript ids.
		 */
		public Feature getFeature(ReferenceType referenceType) {
			Feature mRNAFeature = new Feature(getName(), regions.left().getUnion(regions.right()));
			mRNAFeature.setType(FeatureTypes.MRNA);
			for (String name : fivePrimeTranscriptNames) {
				mRNAFeature.addAnnotation("Compatible 5' transcripts", name);
			}
			for (String name : threePrimeTranscriptNames) {
				mRNAFeature.addAnnotation("Compatible 3' transcripts", name);
			}
			mRNAFeature.addAnnotation("Parent", geneId);
			if (referenceType.equals(ReferenceType.REFSEQ)) {
				mRNAFeature.addAnnotation("ID", getId());
			} else {
				mRNAFeature.addAnnotation("gene_id", geneId);
				mRNAFeature.addAnnotation("transcript_id", getId());
			}
			return mRNAFeature;
		}
	}

	/**
	 * Collects CDS data per pair of regions and 3' frame, creating an entry on first request.
	 */
	private static class CdsFeatureData {

		private final Map<Pair<Regions, Integer>, CdsData> internalMap = new HashMap<>();

		public CdsData getDataForRegions(Region fivePrimeRegion, Region threePrimeRegion, int threePrimeMod) {
			Regions regions = Regions.of(fivePrimeRegion, threePrimeRegion);
			Pair<Regions, Integer> key = Pair.of(regions, Integer.valueOf(threePrimeMod));
			CdsData value = internalMap.get(key);
			if (value == null) {
				value = new CdsData(regions);
				internalMap.put(key, value);
			}
			return value;
		}

		Collection<Feature> getFeatures(ReferenceType referenceType) {
			Collection<Feature> result = new ArrayList<>(internalMap.size());

			for (CdsData each : internalMap.values()) {
				result.add(each.getFeature(referenceType));
			}
			return result;
		}
	}

	/**
	 * One fusion CDS: the union of the 5' and 3' CDS parts, plus frame data and the mRNA it
	 * belongs to. The constructor needs a non-null 5' region, which holds because only overlapping
	 * CDS parts reach it. equals and hashCode look only at the two regions, not at frame or names.
	 */
	private static class CdsData {

		public CdsData(Regions regions) {
			Region cdsRegionFivePrime = regions.fivePrime;
			Region cdsRegionThreePrime = regions.threePrime;
			region = cdsRegionFivePrime.getUnion(cdsRegionThreePrime);
			fivePrimeRegion = cdsRegionFivePrime;
			threePrimeRegion = cdsRegionThreePrime;
		}

		public CdsData addCdsNames(String fivePrimeName, String threePrimeName) {
			fivePrimeCdsNames.add(fivePrimeName);
			threePrimeCdsNames.add(threePrimeName);
			return this;
		}

		public CdsData addCdsFrameAligns(boolean aligns) {
			this.aligns = aligns;
			return this;
		}

		public CdsData setCdsBaseCounts(int upstreamCdsBaseCountFivePrime, int upstreamCdsBaseCountThreePrime) {
			this.upstreamCdsBaseCountFivePrime = upstreamCdsBaseCountFivePrime;
			this.upstreamCdsBaseCountThreePrime = upstreamCdsBaseCountThreePrime;
			return this;
		}

		CdsData setParent(MrnaData parent) {
			this.parent = parent;
			return this;
		}

		Region region;

		Region fivePrimeRegion;
		Region threePrimeRegion;
		int upstreamCdsBaseCountFivePrime;
		int upstreamCdsBaseCountThreePrime;
		boolean aligns;
		MrnaData parent;
		Collection<String> fivePrimeCdsNames = new LinkedHashSet<>();
		Collection<String> threePrimeCdsNames = new LinkedHashSet<>();

		/**
		 * Named from the first 5' and first 3' CDS names. REFSEQ links to the parent mRNA through
		 * Parent; ENSEMBL takes gene_id from the parent's name and transcript_id from its id; any
		 * other type gets neither. Each frame is the stored count modulo 3, so a count of 100 is
		 * shown as 1.
		 */
		public Feature getFeature(ReferenceType referenceType) {
			String cdsName = fivePrimeCdsNames.iterator().next() + NAME_SEPARATOR + threePrimeCdsNames.iterator().next();
			Feature cdsFeature = new Feature(cdsName, region, FeatureTypes.CDS);
			if (referenceType.equals(ReferenceType.REFSEQ)) {
				cdsFeature.addAnnotation("Parent", parent.getId());
			}
			if (referenceType.equals(ReferenceType.ENSEMBL)) {
				cdsFeature.addAnnotation("gene_id", parent.getName());
				cdsFeature.addAnnotation("transcript_id", parent.getId());
			}
			cdsFeature.addAnnotation("Frame aligns", aligns ? "Yes" : "No");
			cdsFeature.addAnnotation("Frame at 5' breakpoint", upstreamCdsBaseCountFivePrime % BASES_PER_CODON);
			cdsFeature.addAnnotation("Frame at 3' breakpoint", upstreamCdsBaseCountThreePrime % BASES_PER_CODON);
			return cdsFeature;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((fivePrimeRegion == null) ? 0 : fivePrimeRegion.hashCode());
			result = prime * result + ((threePrimeRegion == null) ? 0 : threePrimeRegion.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CdsData other = (CdsData) obj;
			if (fivePrimeRegion == null) {
				if (other.fivePrimeRegion != null)
					return false;
			} else if (!fivePrimeRegion.equals(other.fivePrimeRegion))
				return false;
			if (threePrimeRegion == null) {
				if (other.threePrimeRegion != null)
					return false;
			} else if (!threePrimeRegion.equals(other.threePrimeRegion))
				return false;
			return true;
		}
	}

	/**
	 * A run of exons of one transcript on one side of the breakpoint, in original coordinates. Its
	 * flanking intron is null when the settings give none or no neighbouring exon exists.
	 */
	private static class TranscriptRegion {

		private final Region transcriptRegion;
		private final Region flankingIntronRegion;
		private final String transcriptId;
		private final String transcriptName;

		TranscriptRegion(Region transcriptRegion, Region flankingIntronRegion, String transcriptId, String transcriptName) {
			this.transcriptRegion = transcriptRegion;
			this.flankingIntronRegion = flankingIntronRegion;
			this.transcriptId = transcriptId;
			this.transcriptName = transcriptName;
		}

		public Region getTranscriptRegion() {
			return transcriptRegion;
		}

		public Region getFlankingIntronRegion() {
			return flankingIntronRegion;
		}

		public String getTranscriptName() {
			return transcriptName;
		}

		public String getTranscriptId() {
			return transcriptId;
		}

		@Override
		public String toString() {
			return transcriptRegion.toString() + " intron: " + (flankingIntronRegion == null ? "null" : flankingIntronRegion.toString()) + " id: " + transcriptId;
		}
	}

	/**
	 * One side's final span: the bounding region of all runs, their shared intron, and the union
	 * of the two. The union is computed once at construction, and both the copied sequence and
	 * every offset are taken from it.
	 */
	private static class TranscriptsRegion {
		private final Region allTranscriptsBoundingRegion;
		private final Region intronRegion;
		private final Region transcriptsAndIntronRegion;

		public TranscriptsRegion(Region allTranscriptsBoundingRegion, Region intronRegion) {
			this.allTranscriptsBoundingRegion = allTranscriptsBoundingRegion;
			this.intronRegion = intronRegion;
			this.transcriptsAndIntronRegion = FusionReferenceTools.getUnion(allTranscriptsBoundingRegion, intronRegion);
		}

		public Region getAllTranscriptsBoundingRegion() {
			return allTranscriptsBoundingRegion;
		}

		public Region getIntronRegion() {
			return intronRegion;
		}

		public Region getTranscriptsAndIntronRegion() {
			return transcriptsAndIntronRegion;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(allTranscriptsBoundingRegion);
			if (intronRegion != null) {
				sb.append(" (intron ").append(intronRegion).append(")");
			}
			return sb.toString();
		}

	}
}
