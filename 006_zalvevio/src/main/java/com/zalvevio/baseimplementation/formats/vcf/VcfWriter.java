/*
 * Writes a VCF text stream from variant tracks plus optional fusion, CNV, inversion and long-InDel
 * feature tracks, all checked against one reference symbol track. The main write overload
 * validates its inputs and merges the variant tracks into one, keeping the highest-QUAL
 * duplicates. It then writes the header and builds, for each source, a map from reference
 * chromosome to data lines. For each reference chromosome in genome order, it joins those lines,
 * sorts them by position and writes them. Counts gathered in the per-writer stats object are
 * turned into log entries at the end.
 */
package com.zalvevio.baseimplementation.formats.vcf;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.base.algo.export.vcf.VcfExportAlgoParameters;
import com.zalvevio.api.clc.formats.VariantOverlapGroupedIterator;
import com.zalvevio.api.clc.formats.vcf.VcfLongIndelFeature;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackletGroupIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class VcfWriter
{
	/**
	 * The platform default charset is used both for the data lines and for the header, so the
	 * output bytes depend on the JVM running the export.
	 */
	private static final Charset ENCODING = Charset.defaultCharset();

	private VcfExportAlgoParameters.VcfWriterParameters vcfWriterParameters;
	private Activity activity;
	/**
	 * The caller's list, or a new one if none was given; it is also handed to each VcfGenotype, so
	 * entries from both levels collect in one place.
	 */
	private List<String> logEntries;
	private Set<String> logWarnings;
	/**
	 * Created once per writer and never reset, so a second write call on the same instance adds to
	 * the earlier totals, including the chromosome length used in progress.
	 */
	private VcfWriterStats stats;

	public VcfWriter(VcfExportAlgoParameters.VcfWriterParameters vcfWriterParameters, Activity activity, List<String> logEntries, Set<String> logWarnings)
	{
		this.vcfWriterParameters = vcfWriterParameters;
		this.activity = activity;
		this.logEntries = logEntries;
		this.logWarnings = logWarnings;
		this.stats = new VcfWriterStats();

		// Null log collections are replaced so the later add calls cannot fail; activity gets no
		// such fallback and is used while exporting variants.
		if (logEntries == null)
		{
			this.logEntries = new ArrayList<>();
		}
		if (logWarnings == null)
 		{
			this.logWarnings = new HashSet<>();
		}
	}

	public void write(List<VariantTrack> variantTracks, FeatureTrack fusionTrack, FeatureTrack cnvTrack, FeatureTrack inversionTrack, FeatureTrack longIndelTrack, SymbolTrack referenceTrack, OutputStream outputStream) throws IOException, AlgoException
	{
		// Passes null for both descriptions.
		write(variantTracks, fusionTrack, cnvTrack, inversionTrack, longIndelTrack, referenceTrack, null, null, outputStream);
	}

	public void write(List<VariantTrack> variantTracks, FeatureTrack fusionTrack, FeatureTrack cnvTrack, FeatureTrack inversionTrack, SymbolTrack referenceTrack, String referenceDescription, String variantTrackDescriptions, OutputStream outputStream) throws IOException, AlgoException
	{
		// Passes null for the long-InDel track.
		write(variantTracks, fusionTrack, cnvTrack, inversionTrack, null, referenceTrack, referenceDescription, variantTrackDescriptions, outputStream);
	}

	public void write(List<VariantTrack> variantTracks, FeatureTrack fusionTrack, FeatureTrack cnvTrack, FeatureTrack inversionTrack, FeatureTrack longIndelTrack, SymbolTrack referenceTrack, String referenceDescription, String variantTrackDescriptions, OutputStream outputStream) throws IOException, AlgoException
	{
		// An empty list stands for no empty feature tracks.
		write(variantTracks, fusionTrack, cnvTrack, inversionTrack, longIndelTrack, List.of(), referenceTrack, referenceDescription, variantTrackDescriptions, outputStream);
	}

	/**
	 * variantTracks and emptyFeatureTracks must be non-null, since isEmpty and size are called on
	 * them before any null check; the checks below run before anything is written.
	 */
	public void write(List<VariantTrack> variantTracks, FeatureTrack fusionTrack, FeatureTrack cnvTrack, FeatureTrack inversionTrack, FeatureTrack longIndelTrack, List<FeatureTrack> emptyFeatureTracks, SymbolTrack referenceTrack, String referenceDescription, String variantTrackDescriptions, OutputStream outputStream) throws IOException, AlgoException
	{
		if (referenceTrack == null)
		{
			throw new IllegalArgumentException("Missing reference symbol track.");
		}
		if (variantTracks.isEmpty() && fusionTrack == null && cnvTrack == null && inversionTrack == null && longIndelTrack == null && emptyFeatureTracks.size() == 0)
		{
			throw new IllegalArgumentException("Missing valid input track.");
		}

		for (VariantTrack variantTrack : variantTracks)
		{
			if (!variantTrack.getGenome().isCompatible(referenceTrack.getGenome()))
			{
				throw new IllegalArgumentException("Incompatible genomes for variant track (" + variantTrack.getGenome() + ")" +
						" and reference symbol track (" + referenceTrack.getGenome() + ")");
			}
		}

		if (fusionTrack != null)
		{
			if (!fusionTrack.getGenome().isCompatible(referenceTrack.getGenome()))
			{
				throw new IllegalArgumentException("Incompatible genomes for fusion annotation track (" + fusionTrack.getGenome() + ")" +
						" and reference symbol track (" + referenceTrack.getGenome() + ")");
			}
		}

		if (cnvTrack != null)
		{
			if (!cnvTrack.getGenome().isCompatible(referenceTrack.getGenome()))
			{
				throw new IllegalArgumentException("Incompatible genomes for CNV annotation track (" + cnvTrack.getGenome() + ")" +
						" and reference symbol track (" + referenceTrack.getGenome() + ")");
			}
		}

		if (inversionTrack != null)
		{
			if (!inversionTrack.getGenome().isCompatible(referenceTrack.getGenome()))
			{
				throw new IllegalArgumentException("Incompatible genomes for inversion annotation track (" + inversionTrack.getGenome() + ")" +
					" and reference symbol track (" + referenceTrack.getGenome() + ")");
			}
		}

		if (longIndelTrack != null)
		{
			if (! longIndelTrack.getGenome().isCompatible(referenceTrack.getGenome()))
			{
				throw new IllegalArgumentException("Incompatible genomes for long InDels track (" + longIndelTrack.getGenome() + ")" +
					" and reference symbol track (" + referenceTrack.getGenome() + ")");
			}
		}

		// The caller's stream is wrapped but never closed, only flushed, so the caller still owns
		// it.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, ENCODING));
		TemporaryObjectManager tom = new TemporaryObjectManager();

		VariantTrack variantTrack;
		try
		{
			// Merging runs under NullActivity, so it reports no progress to this writer's
			// activity, and its checked InterruptedException is rethrown unchecked.
			variantTrack = mergeVariantTracksUseHighestQualDuplicates(variantTracks, NullActivity.INSTANCE);
		}
		catch (InterruptedException e)
		{
			throw new IllegalStateException(e);
		}
		tom.registerClcObject(variantTrack);

		// One mapping serves both the header and the data lines, so the INFO keys written in lines
		// match those declared in the header.
		VcfAnnotationsToInfo annotationToInfo = new VcfAnnotationsToInfo(vcfWriterParameters.getExportAnnotations(), variantTrack, inversionTrack, longIndelTrack);
		writeVcfHeader(writer, variantTracks, fusionTrack, cnvTrack, inversionTrack, longIndelTrack, emptyFeatureTracks, referenceTrack, annotationToInfo.asMap(), referenceDescription, variantTrackDescriptions);

		// Each map is keyed by the reference tracklet's chromosome and is empty when its track is
		// null, so the getOrDefault lookups below are simple.
		Map<Chromosome, List<VcfDataLine>> variantsVcfDataLineMap = getVariantsVcfDataLineMap(variantTrack, referenceTrack, annotationToInfo);
		Map<Chromosome, List<VcfDataLine>> fusionsVcfDataLineMap = getFusionsVcfDataLineMap(fusionTrack, referenceTrack);
		Map<Chromosome, List<VcfDataLine>> cnvsVcfDataLineMap = getCnvsVcfDataLineMap(cnvTrack, referenceTrack);
		Map<Chromosome, List<VcfDataLine>> inversionsVcfDataLineMap = getInversionsVcfDataLineMap(inversionTrack, referenceTrack, annotationToInfo);
		Map<Chromosome, List<VcfDataLine>> longIndelsDataLineMap = getLongIndelsVcfDataLineMap(longIndelTrack, referenceTrack, annotationToInfo);

		// Only chromosomes of the reference genome are written, in its order; lines keyed under
		// any other chromosome are dropped.
		for (Chromosome chromosome : referenceTrack.getGenome())
		{
			List<VcfDataLine> dataLines = new ArrayList<>();
			dataLines.addAll(variantsVcfDataLineMap.getOrDefault(chromosome, List.of()));
			dataLines.addAll(fusionsVcfDataLineMap.getOrDefault(chromosome, List.of()));
			dataLines.addAll(cnvsVcfDataLineMap.getOrDefault(chromosome, List.of()));
			dataLines.addAll(inversionsVcfDataLineMap.getOrDefault(chromosome, List.of()));
			dataLines.addAll(longIndelsDataLineMap.getOrDefault(chromosome, List.of()));

			// Collections.sort is stable, so lines at equal positions keep their source order:
			// variants, fusions, CNVs, inversions, then long InDels, with the variant buffer's
			// order kept inside the first group.
			Collections.sort(dataLines, (d1, d2) -> Integer.compare(d1.variantPosition, d2.variantPosition));
			flushDataLines(writer, dataLines);
		}

		// Needed because the BufferedWriter is not closed; without it buffered lines could stay
		// unwritten.
		writer.flush();

		// Each summary line is logged only when its count is positive.
		if (stats.totalNoOfComplexProcessedVariants > 0)
		{
			logEntries.add(
				String.format("Exported %,d complex variants in %,d regions",
				stats.totalNoOfComplexProcessedVariants,
				stats.totalNoOfComplexProcessedRegions)
			);
		}
		if (stats.totalNoOfMinPloidyEnforcedGtAlleles > 0)
		{
			logEntries.add(
				String.format("Minimum ploidy of %,d enforced by adding %,d alleles",
				vcfWriterParameters.getEnforceMinPloidy(),
				stats.totalNoOfMinPloidyEnforcedGtAlleles)
			);
		}
		if (stats.totalNoOfRemovedAllelesBelowFractionThreshold > 0)
		{
			logEntries.add(
				String.format("Removed %,d alleles below fraction threshold %.2f",
				stats.totalNoOfRemovedAllelesBelowFractionThreshold,
				vcfWriterParameters.getAlleleFractionThreshold())
			);
		}
		if (stats.totalNoOfMaxPloidyEnforcedAlleles > 0)
		{
			logEntries.add(
				String.format("Maximum ploidy of %,d enforced by excluding %,d alleles",
				vcfWriterParameters.getEnforceMaxPloidy(),
				stats.totalNoOfMaxPloidyEnforcedAlleles)
			);
		}

		tom.disposeClcObject(variantTrack);
		tom.disposeAll();
	}

	/**
	 * Header content also depends on the complex-representation mode and the maximum InDel length,
	 * which the data-line code uses as well.
	 */
	private void writeVcfHeader(
		BufferedWriter writer,
		List<VariantTrack> variantTracks,
		FeatureTrack fusionTrack,
		FeatureTrack cnvTrack,
		FeatureTrack inversionTrack,
		FeatureTrack longIndelTrack,
		List<FeatureTrack> emptyFeatureTracks,
		SymbolTrack referenceTrack,
		Map<String, VcfInfoMetaInformation> variantAnnotationToInfo,
		String referenceDescription,
		String variantTrackDescription)
	throws IOException
	{
		VcfHeaderBuilder vhb = new VcfHeaderBuilder(
			variantTracks,
			fusionTrack,
			cnvTrack,
			inversionTrack,
			longIndelTrack,
			emptyFeatureTracks,
			referenceTrack,
			variantAnnotationToInfo,
			referenceDescription,
			variantTrackDescription,
			vcfWriterParameters.getComplexRepresent(),
			vcfWriterParameters.getMaxIndelLength()
		);

		vhb.writeVcfHeader(writer, ENCODING);
	}

	/**
	 * Emits one data-line list per chromosome for the merged variant track; a null track, meaning
	 * there were no variant inputs, gives an empty map.
	 */
	private Map<Chromosome, List<VcfDataLine>> getVariantsVcfDataLineMap(VariantTrack variantTrack, SymbolTrack referenceTrack, VcfAnnotationsToInfo annotationToInfo) throws AlgoException
	{
		if (variantTrack == null)
		{
			return new TreeMap<>();
		}

		// The total is only for messages; the per-chromosome counts are unboxed here.
		long totalNumberOfVariants = variantTrack.getGenome().getChromosomes().stream().mapToLong(c -> variantTrack.getTracklet(c).getVariantCount()).sum();
		String total = String.format("%,d", totalNumberOfVariants);


		activity.setCurrentActivity("Exporting " + total + " variants...");
		logEntries.add("Exporting " + total + " variants...");

		// Denominator of the progress fraction below.
		long fullGenomeLength = variantTrack.getGenome().getLength();

		boolean exportAnnotations = vcfWriterParameters.getExportAnnotations();

		Map<Chromosome, List<VcfDataLine>> variantsVcfDataLineMap = new TreeMap<>();

		for (Chromosome chromosome : variantTrack.getGenome())
		{
			int lengthOfChromosome = chromosome.getLength();
			VariantTracklet variantTracklet = variantTrack.getTracklet(chromosome);
			Integer variantCount = variantTracklet.getVariantCount();
			// Without a count, no progress or periodic messages are reported for this chromosome.
			boolean canCalculateProgress = variantCount != null;

			SymbolTracklet symbolTracklet = referenceTrack.getTracklet(chromosome);
			Chromosome referenceChromosome = symbolTracklet.getChromosome();

			List<VcfDataLine> dataLines = new ArrayList<>();
			// Holds the lines for the current highest position until a strictly higher one
			// appears, so lines at one position can be reordered.
			LinkedList<VcfDataLine> bufferedDataLines = new LinkedList<>();

			// Starts below any non-negative position, so the first line always starts a new
			// buffer.
			int bufferVariantPosition = -1;
			long noOfProcessedVariants = 0;

			Iterator<List<Variant>> rangeGroupedIterator = new VariantOverlapGroupedIterator(variantTracklet);

			while (rangeGroupedIterator.hasNext())
			{
				List<Variant> variants = new ArrayList<>();
				Set<Integer> outputAsLongIndelStartPositions = new HashSet<>();
		
				for (Variant variant : rangeGroupedIterator.next())
				{
					// Variants longer than the maximum InDel length skip genotyping and the buffer
					// and are written as their own line; the final sort in write puts them back in
					// position order.
					if (VcfLongIndel.isLongIndel(variant, vcfWriterParameters.getMaxIndelLength()))
					{
						dataLines.add(
							new VcfLongIndel(
								referenceChromosome,
								variant,
								symbolTracklet.asSymbolSource(),
								vcfWriterParameters
							).getVcfDataLines(annotationToInfo)
						);
						// Recorded so reference calls at the same start can be dropped below.
						outputAsLongIndelStartPositions.add(variant.getSequenceAlteration().getStart());
					}
					else
					{
						variants.add(variant);
					}
				}

				// A group is skipped when nothing remains, or when every remaining variant is a
				// reference call at a start already written as a long InDel; for example, a long
				// deletion at 1000 plus a reference call at 1000 yields only the long-InDel line.
				if (variants.isEmpty() || variants.stream().allMatch(v -> v.getSequenceAlteration().getType().isReference() && outputAsLongIndelStartPositions.contains(v.getSequenceAlteration().getStart())))
				{
					continue;
				}

				VcfGenotype currentGenotype = new VcfGenotype(variants, symbolTracklet.asSymbolSource(), referenceChromosome.getName(), vcfWriterParameters, annotationToInfo, logEntries, logWarnings);

				// Worked example: lines at 500, then 500 marked left-shifted, then 501 give buffer
				// [500], then [500 left-shifted, 500]; then those two are written and the buffer
				// becomes [501]. A line below the buffered position also joins the buffer rather
				// than flushing it.
				for (VcfDataLine dataLine : currentGenotype.generateVcfDataLines(exportAnnotations))
				{
					// Lines at the same position are held back; left-shifted ones go in front
					if (dataLine.variantPosition > bufferVariantPosition)
					{
						dataLines.addAll(bufferedDataLines);
						bufferedDataLines.clear();
						bufferedDataLines.add(dataLine);
						bufferVariantPosition = dataLine.variantPosition;
					}
					else if (dataLine.isLeftShifted)
					{
						bufferedDataLines.addFirst(dataLine);
					}
					else
					{
						bufferedDataLines.addLast(dataLine);
					}

					// Counts emitted data lines, not input variants, and these drive the progress
					// below.
					noOfProcessedVariants++;
					stats.totalNoOfProcessedVariants++;

					if (canCalculateProgress)
					{
						// Progress is the finished chromosomes' length plus this chromosome's
						// length scaled by lines done over its count, over the genome length; with
						// chromosomes of 100 and 200 (genome 300) and 50 of 100 done on the
						// second, (100 + 50*200/100)/300 ≈ 0.667.
						activity.setProgress((stats.lengthOfChromosomesProcessed + ((double)noOfProcessedVariants * lengthOfChromosome / variantCount)) / fullGenomeLength);

						// A status message every 100,000 lines across the whole export, only while
						// progress can be computed.
						if (stats.totalNoOfProcessedVariants % 100000L == 0)
						{
							String processed = String.format("%,d", stats.totalNoOfProcessedVariants);

							activity.setCurrentActivity("Exported " + processed + " of " + total + " variants...");
						}
					}
				}

				// Complex counts use the genotype's state before any reduction, so the summary
				// reflects regions as found.
				if (currentGenotype.isComplexGenotypeInitially())
				{
					stats.totalNoOfComplexProcessedVariants += currentGenotype.getGenotypeSize();
					stats.totalNoOfComplexProcessedRegions += 1;
				}

				stats.totalNoOfMaxPloidyEnforcedAlleles += currentGenotype.getMaxPloidyEnforcedGtAlleles();
				stats.totalNoOfMinPloidyEnforcedGtAlleles += currentGenotype.getMinPloidyEnforcedGtAlleles();
				stats.totalNoOfRemovedAllelesBelowFractionThreshold += currentGenotype.getRemovedAllelesBelowFractionThreshold();
			}

			// The last buffered position has no higher line to flush it, so without this it would
			// be lost.
			dataLines.addAll(bufferedDataLines);

			variantsVcfDataLineMap.put(referenceChromosome, dataLines);

			// Added only after the chromosome is done, so the progress formula's base covers
			// finished chromosomes only.
			stats.lengthOfChromosomesProcessed += lengthOfChromosome;
		}

		return variantsVcfDataLineMap;
	}

	/**
	 * Groups fusion mates by their fusion identifier, then builds one record per distinct mate
	 * coordinate, each listing every partner seen with it.
	 */
	private Map<Chromosome, List<VcfDataLine>> getFusionsVcfDataLineMap(FeatureTrack fusionTrack, SymbolTrack referenceTrack) throws AlgoException
	{
		if (fusionTrack == null)
		{
			return new TreeMap<>();
		}

		// Sorted by identifier, so fusions are handled in identifier order and not in track order.
		Map<DoubleInt, List<VcfGeneFusionMate>> matesToFusionsMap = new TreeMap<>();

		for (Chromosome chromosome : fusionTrack.getGenome())
		{
			FeatureTracklet fusionTracklet = fusionTrack.getTracklet(chromosome);

			SymbolTracklet referenceTracklet = referenceTrack.getTracklet(chromosome);
			Chromosome referenceChromosome = referenceTracklet.getChromosome();
			SymbolSource reference = referenceTracklet.asSymbolSource();

			TrackCursor<Feature> cursor = fusionTracklet.getCursor();

			while (cursor.hasNext())
			{
				Feature feature = cursor.next().get();

				VcfGeneFusionMate mate = new VcfGeneFusionMate(referenceChromosome, feature, reference);

				// Mates failing the filter are never grouped, so if one mate of a pair fails and
				// the other passes, the two-mate check below throws.
				if (mate.isPassFilter())
				{
					matesToFusionsMap.computeIfAbsent(mate.getFusionIdentifier(), k -> new ArrayList<>());
					matesToFusionsMap.get(mate.getFusionIdentifier()).add(mate);
				}
			}
		}

		List<VcfGeneFusion> fusions = new ArrayList<>();

		// The AD format matches the header's choice for the same complex-representation mode.
		VcfFormatMetaInformation adFormat = VcfHeaderBuilder.getAdFormat(vcfWriterParameters.getComplexRepresent());

		for (List<VcfGeneFusionMate> mates : matesToFusionsMap.values())
		{
			// Each identifier must have exactly two passing mates; any other count aborts the
			// whole export.
			if (mates.size() != 2)
			{
				throw new AlgoException("Expected two mates per fusion but got " + mates.size());
			}

			VcfGeneFusionMate mateOne = mates.get(0);
			VcfGeneFusionMate mateTwo = mates.get(1);

			boolean isNewMateOne = true;
			boolean isNewMateTwo = true;

			// A mate whose coordinate already has a record gets its partner added there instead of
			// a new record; with fusions A–B then A–C, A's record ends up holding both B and C,
			// while B and C each get their own record.
			for (VcfGeneFusion fusion : fusions)
			{
				if (fusion.isSameCoordinate(mateOne))
				{
					isNewMateOne = false;
					fusion.addMate(mateTwo);
				}
				if (fusion.isSameCoordinate(mateTwo))
				{
					isNewMateTwo = false;
					fusion.addMate(mateOne);
				}
			}

			if (isNewMateOne)
			{
				VcfGeneFusion fusion = new VcfGeneFusion(mateOne, adFormat);
				fusion.addMate(mateTwo);
				fusions.add(fusion);
			}

			if (isNewMateTwo)
			{
				VcfGeneFusion fusion = new VcfGeneFusion(mateTwo, adFormat);
				fusion.addMate(mateOne);
				fusions.add(fusion);
			}
		}

		Map<Chromosome, List<VcfDataLine>> fusionsVcfDataLineMap = new TreeMap<>();

		for (VcfGeneFusion fusion : fusions)
		{
			// Each record's lines go under its base mate's chromosome, so a fusion appears on both
			// mates' chromosomes.
			Chromosome chromosome = fusion.getBaseMateChromosome();
			List<VcfDataLine> dataLines = fusion.getVcfDataLines();

			fusionsVcfDataLineMap.computeIfAbsent(chromosome, k -> new ArrayList<>());
			fusionsVcfDataLineMap.get(chromosome).addAll(dataLines);
		}

		return fusionsVcfDataLineMap;
	}

	/**
	 * Emits one data line per feature on each chromosome, with no type check or filtering.
	 */
	private Map<Chromosome, List<VcfDataLine>> getCnvsVcfDataLineMap(FeatureTrack cnvTrack, SymbolTrack referenceTrack) throws AlgoException
	{
		if (cnvTrack == null)
		{
			return new TreeMap<>();
		}

		Map<Chromosome, List<VcfDataLine>> cnvsVcfDataLineMap = new TreeMap<>();

		for (Chromosome chromosome : cnvTrack.getGenome())
		{
			FeatureTracklet cnvTracklet = cnvTrack.getTracklet(chromosome);

			SymbolTracklet referenceTracklet = referenceTrack.getTracklet(chromosome);

			Chromosome referenceChromosome = referenceTracklet.getChromosome();
			SymbolSource reference = referenceTracklet.asSymbolSource();

			TrackCursor<Feature> cursor = cnvTracklet.getCursor();

			while (cursor.hasNext())
			{
				Feature feature = cursor.next().get();
				VcfCnv cnv = new VcfCnv(referenceChromosome, feature, reference);
				VcfDataLine dataLine = cnv.getVcfDataLine();

				cnvsVcfDataLineMap.computeIfAbsent(referenceChromosome, k -> new ArrayList<>());
				cnvsVcfDataLineMap.get(referenceChromosome).add(dataLine);
			}
		}

		return cnvsVcfDataLineMap;
	}

	/**
	 * Only features of the inversion type are written; any other feature in the track is skipped
	 * silently.
	 */
	private Map<Chromosome, List<VcfDataLine>> getInversionsVcfDataLineMap(FeatureTrack inversionTrack, SymbolTrack referenceTrack, VcfAnnotationsToInfo annotationToInfo) throws AlgoException
	{
		if (inversionTrack == null)
		{
			return new TreeMap<>();
		}

		Map<Chromosome, List<VcfDataLine>> dataLineMap = new TreeMap<>();

		// A running number across all chromosomes, starting at 0 and advanced only for written
		// inversions, handed to each record's line.
		int inversionId = 0;

		for (FeatureTracklet tracklet : inversionTrack.getTracklets())
		{
			Chromosome chromosome = tracklet.getChromosome();
			SymbolTracklet referenceTracklet = referenceTrack.getTracklet(chromosome);
			Chromosome referenceChromosome = referenceTracklet.getChromosome();
			SymbolSource reference = referenceTracklet.asSymbolSource();

			for (Feature inversion : tracklet)
			{
				if (inversion.getType().equals(FeatureTypes.INVERSION))
				{
					// getVcfDataLines returns a single line here, added as one element.
					dataLineMap
						.computeIfAbsent(referenceChromosome, k -> new ArrayList<>())
						.add(
							new VcfInversion(referenceChromosome, inversion, reference, vcfWriterParameters)
								.getVcfDataLines(inversionId, annotationToInfo)
						);

					inversionId++;
				}
			}
		}

		return dataLineMap;
	}

	/**
	 * Writes features that VcfLongIndelFeature accepts as long InDels and counts the rest as
	 * unsupported.
	 */
	private Map<Chromosome, List<VcfDataLine>> getLongIndelsVcfDataLineMap(FeatureTrack longIndelTrack, SymbolTrack referenceTrack, VcfAnnotationsToInfo annotationToInfo) throws AlgoException
	{
		if (longIndelTrack == null)
		{
			return new TreeMap<>();
		}

		Map<Chromosome, List<VcfDataLine>> dataLineMap = new TreeMap<>();

		int exportedLongIndels = 0;
		int ignoredLongIndels = 0;

		for (FeatureTracklet tracklet : longIndelTrack.getTracklets())
		{
			Chromosome chromosome = tracklet.getChromosome();
			SymbolTracklet referenceTracklet = referenceTrack.getTracklet(chromosome);
			Chromosome referenceChromosome = referenceTracklet.getChromosome();
			SymbolSource reference = referenceTracklet.asSymbolSource();

			for (Feature longIndel : tracklet)
			{
				if (VcfLongIndelFeature.isLongIndel(longIndel))
				{
					dataLineMap
						.computeIfAbsent(referenceChromosome, k -> new ArrayList<>())
						.add(
							new VcfLongIndel(referenceChromosome, longIndel, reference, vcfWriterParameters)
								.getVcfDataLines(annotationToInfo)
						);
					
					exportedLongIndels++;
				}
				else
				{
					ignoredLongIndels++;
				}
			}
		}

		// The exported count is logged even when it is zero; the ignored count only when at least
		// one was skipped.
		logEntries.add("Exporting " + exportedLongIndels + " long InDels...");

		if (ignoredLongIndels >= 1)
		{
			logEntries.add("Ignored " + ignoredLongIndels + " unsupported long InDels");
		}

		return dataLineMap;
	}

	/**
	 * Contents are written verbatim, so each line's text must carry its own line terminator.
	 */
	private static void flushDataLines(Writer writer, List<VcfDataLine> dataLines) throws IOException
	{
		for (VcfDataLine dataLine : dataLines)
		{
			writer.write(dataLine.content);
		}
	}

	/**
	 * Merges tracks by choosing, for each group of duplicate items, all variants from the single
	 * track whose best QUAL is highest. An empty list returns null.
	 */
	public static VariantTrack mergeVariantTracksUseHighestQualDuplicates(List<VariantTrack> variantTracks, Activity activity) throws InterruptedException
	{
		if (variantTracks.isEmpty())
		{
			return null;
		}

		TemporaryObjectManager tom = new TemporaryObjectManager();

		try
		{
			VariantTrack firstFilteredTrack = variantTracks.get(0);

			// The output takes the first track's name and genome, and only that genome's
			// chromosomes are merged; every other track must have a tracklet for each of them.
			VariantTrackBuilder trackBuilder = FactoryManager.getInstance().getTrackFactory().createVariantTrackBuilder(firstFilteredTrack.getName(), firstFilteredTrack.getGenome());

			tom.registerCleanupable(trackBuilder);

			for (Chromosome chromosome : firstFilteredTrack.getGenome())
			{
				// Each chromosome gets an equal share of the parent activity, whatever its length.
				Activity chromosomeActivity = activity.getChildActivity((1.0 / firstFilteredTrack.getGenome().size()));

				VariantTrackletBuilder trackletBuilder = FactoryManager.getInstance().getTrackFactory().createVariantTrackletBuilder(chromosome);
				tom.registerCleanupable(trackletBuilder);

				List<VariantTracklet> variantTracklets = new ArrayList<VariantTracklet>();
				for (VariantTrack variantTrack : variantTracks)
				{
					variantTracklets.add(variantTrack.getTracklet(chromosome));
				}

				int activityCounter = 0;

				for (List<TrackItem<Variant>> duplicates : IteratorTools.foreach(TrackletGroupIterator.createVariantTrackletGroupIterator(variantTracklets)))
				{
					// Insertion order keeps tracks in the order the group iterator first returned
					// them, which decides ties below.
					LinkedHashMap<Track<?>, List<Variant>> variantTracksToDuplicates = new LinkedHashMap<>();

					for (TrackItem<Variant> duplicate : duplicates)
					{
						variantTracksToDuplicates.computeIfAbsent(duplicate.getTracklet().getTrack(), k -> new ArrayList<>()).add(duplicate.get());
					}

					double maxQual = Double.NEGATIVE_INFINITY;
					List<Variant> maxQualVariants = null;

					for (Map.Entry<Track<?>, List<Variant>> variantTrackAndDuplicates : variantTracksToDuplicates.entrySet())
					{
						List<Variant> variantTrackDuplicates = variantTrackAndDuplicates.getValue();

						// A track whose duplicates lack a numeric QUAL keeps negative infinity as
						// its best.
						double duplicatesMaxQual = Double.NEGATIVE_INFINITY;
						for (Variant duplicate : variantTrackDuplicates)
						{
							Object qualValue = duplicate.getFirstAnnotation("QUAL");
							if ((qualValue instanceof Number) && (((Number) qualValue).doubleValue() > duplicatesMaxQual))
							{
								duplicatesMaxQual = ((Number) qualValue).doubleValue();
							}
						}

						// The first track is always taken, even at negative infinity; a later
						// track replaces it only with a strictly higher best QUAL. For example,
						// track 1 with QUAL 30 and track 2 with 50 and 20 gives both of track 2's
						// variants.
						if ((maxQualVariants == null) || (duplicatesMaxQual > maxQual))
						{
							maxQual = duplicatesMaxQual;
							maxQualVariants = variantTrackDuplicates;
						}
					}

					for (Variant clone : maxQualVariants)
					{
						// New objects are added to the builder rather than the items read from the
						// input tracklets.
						trackletBuilder.add(clone.createObject());
					}

					// True at counters 0, 256, 512 and so on, so progress and the stop check run
					// once per 256 groups.
					if ((activityCounter++ & 255) == 0)
					{
						chromosomeActivity.setProgress(maxQualVariants.get(0).getSequenceAlteration().getStart(), chromosome.getLength());
						chromosomeActivity.checkStop();
					}
				}

				trackBuilder.add(trackletBuilder.finish());
				// Deregistered once finished so the final disposeAll leaves the built tracklet
				// alone; if an exception comes first, it stays registered and disposeAll cleans it
				// up.
				tom.deregisterCleanupable(trackletBuilder);

				chromosomeActivity.setProgress(1.0);
				chromosomeActivity.checkStop();
			}

			VariantTrack output = trackBuilder.finish();
			tom.deregisterCleanupable(trackBuilder);

			return output;
		}
		finally
		{
			// Runs on every exit, clearing whatever builders are still registered.
			tom.disposeAll();
		}
	}
}
