/*
 * Imports variant files into one variant track per sample. importSources drives a VariantCallback
 * over each source with a format parser, spending 90% of the progress on parsing. It then
 * assembles each sample's per-chromosome tracklet builders into a track that covers every
 * chromosome of the genome. importFiles wraps this: with a track-to-file map it imports each file
 * on its own so every track can be traced back to its file, otherwise it imports all files in one
 * pass. Afterwards it posts counts of imported variants and skipped lines, and when no track came
 * out it hints at the likely cause.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.VariantParserCallback;
import com.zalvevio.api.clc.gis.imports.ImportTrackParameters;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.baseimplementation.formats.vcf.VcfVariantParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class VariantTrackImporter
{
	/**
	 * A sample with this name gives a track named after the source alone, with no suffix.
	 */
	public static final String EMPTY = "";
	/**
	 * Shared factory, also used by VariantCallback to create tracklet builders.
	 */
	static final TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();

	/**
	 * Imports variants from the specified files using the given file type. Converts to tracks and, if a mapping is
	 * given, records the source file of each track in it
	 */
	public static ImportResult importFiles(Genome genome, Set<Chromosome> ignoredChromosomes,
			ImportTrackParameters.FileImportType forceImportType, List<File> files, Map<Track<?>, File> mapQztTrackToFile, SymbolTrack referenceTrack,
			Activity activity, AlgoMessenger messenger) throws InterruptedException, ChromosomeRangeViolationException, IOException, AlgoException
	{
		ImportResult result = null;
		// Per-file import: the tracks, skip counts and variant totals of each file are merged into
		// one result.
		if( mapQztTrackToFile != null )
		{
			long totalFileSize = 0;
			for( File file : files )
				totalFileSize += file.length();

			List<Track<?>> returnedTracks = new ArrayList<Track<?>>();
			MapOfCounts fileMapOfCounts = MapOfCounts.createEmpty();
			long variantCount = 0;
			for( File file : files )
			{
				// Each file's share of progress is its fraction of the total byte size, e.g. 30 of
				// 120 bytes gives 0.25.
				Activity fileActivity = activity.getChildActivity(file.length() / (double) totalFileSize);

				ImportResult importResult = importSources(genome, ignoredChromosomes, forceImportType, Collections.singletonList(new FileVariantSource(file)),
						referenceTrack, fileActivity, messenger);

				returnedTracks.addAll(importResult.tracks);
				fileMapOfCounts.add(importResult.skippedCounts);
				variantCount += importResult.variantCount;
				for( Track<?> track : importResult.tracks )
					mapQztTrackToFile.put(track, file);
			}
			result= new ImportResult(returnedTracks, fileMapOfCounts, variantCount);
		}
		else
		{
			// Without a map, all files go through one importSources call, so samples with the same
			// name in different files share builders and end up in a single track.
			List<VariantSource> sources = new ArrayList<VariantSource>();

			for( File file : files )
				sources.add(new FileVariantSource(file));

			result = importSources(genome, ignoredChromosomes, forceImportType, sources, referenceTrack, activity, messenger);
		}

		// Feedback
		messenger.postStatus(StringTools.getCountString(result.variantCount, "variant", "%d") + " imported.");
		// Sums the counts over all reasons for the final total line.
		int lineCount = 0;
		for( String reason : result.skippedCounts.asMap().keySet() )
		{
			int count = result.skippedCounts.get(reason);
			messenger.postStatus(StringTools.getCountString(count, "line", "%d") + " skipped with reason: " + reason);
			lineCount += count;
		}
		messenger.postStatus(StringTools.getCountString(lineCount, "line", "%d") + " skipped in total.");

		// If no tracks were returned, explain the likely reason to the user
		if( result.tracks == null || result.tracks.isEmpty() )
		{
			// Each matching reason posts its own message, so both hints can appear.
			Set<String> reasons = result.skippedCounts.asMap().keySet();
			for( String reason : reasons )
			{
				// Reason: No valid variants found in line
				if( reason.equals("No valid variants found in line") )
					messenger.postMessage("No valid variants found in file. Make sure that samples are present in the file and that genotype fields (GT) are not all set to the reference allele (e.g. 0/0).");
				// Reason: Unknown chromosome
				else if( reason.startsWith("Unknown chromosome") )
					messenger.postMessage("No variants found in the input genome. Chromosomes in the input files must be named as the chromosomes in your genome.");
			}
		}
		// Return the tracks
		return result;
	}

	/**
	 * Parses the variants in the specified sources. Converts to tracks.
	 * The returned list will contain one track for each sample in the file(s).
	 */
	public static ImportResult importSources(Genome genome, Set<Chromosome> ignoredChromosomes, ImportTrackParameters.FileImportType forceFormatType,
			List<VariantSource> sources, SymbolTrack referenceTrack, Activity activity, AlgoMessenger messenger)
					throws IOException, InterruptedException, ChromosomeRangeViolationException
	{
		//
		// Setup a callback that will convert parsed variants to trackletbuilders
		//
		@SuppressWarnings("unchecked")
		Map<String, Map<Chromosome, VariantTrackletBuilder>> trackletBuildersPerChromosomePerSample = new HashMap<String, Map<Chromosome, VariantTrackletBuilder>>();
		// These three are shared with the callback, which fills them during parsing.
		MapOfCounts skippedCounts = MapOfCounts.createEmpty();
		AtomicLong variantCount = new AtomicLong();
		VariantParserCallback callback = new VariantCallback(genome, skippedCounts, ignoredChromosomes,
				trackletBuildersPerChromosomePerSample, variantCount, messenger, referenceTrack);
		//
		// Process each source
		//
		String trackName = sources.get(0).getTrackName();
		// Null when any source has an unknown byte count. Example: sources of 100 and 300 bytes
		// get 0.225 and 0.675 of the progress, while two sources with an unknown size get 0.45
		// each.
		Long longlength = totalLength(sources);
		Activity parseActivity;
		for( VariantSource source : sources )
		{
			// Parsing takes 90% of the progress, split by source size when all sizes are known
			if (longlength != null)
				parseActivity = activity.getChildActivity(0.9 * source.getByteCount() / (double)longlength);
			else
				parseActivity = activity.getChildActivity(0.9 / sources.size());

			ImportTrackParameters.FileImportType importType = forceFormatType;

			// Try to parse it
			InputStreamReader reader = new InputStreamReader(source.openStream());
			// Only VCF is parsed; any other type throws IllegalArgumentException.
			switch (importType) {

			case VCF:
				VcfVariantParser.parseVariants(reader, source.getName(), source.getByteCount(), callback, parseActivity);
				break;
			default:
				throw new IllegalArgumentException("Variant parsing not supported for format: " + importType);
			}
		}

		//
		// Convert to tracks
		//
		activity.setCurrentActivity("Creating tracks");
		List<Track<?>> returnedTracks = new ArrayList<Track<?>>();
		// The remaining 10% of progress is split evenly per sample and then per chromosome.
		Activity trackConversionActivity = activity.getChildActivity(1.0 - 0.9);
		int nSamples = trackletBuildersPerChromosomePerSample.keySet().size();
		for( String samplename : trackletBuildersPerChromosomePerSample.keySet() )
		{
			Activity sampleProcessActivity = trackConversionActivity.getChildActivity(1.0 / (double) nSamples);

			Map<Chromosome, VariantTrackletBuilder> trackletBuildersPerChromosome = trackletBuildersPerChromosomePerSample
					.get(samplename);
			
			// skip empty tracks
			if (trackletBuildersPerChromosome.isEmpty())
			{
				messenger.postMessage("Sample " + samplename + " ignored because it contains no variants");
				continue;
			}

			// The track name is the first source's track name plus "_" and the sample name, or
			// just the track name when the sample name is empty.
			VariantTrackBuilder variantTrackBuilder = trackFactory.createVariantTrackBuilder(trackName + (VariantTrackImporter.EMPTY.equalsIgnoreCase( samplename) ? VariantTrackImporter.EMPTY : ("_" + samplename)), genome);
			try
			{
				for( Chromosome chromosome : genome )
				{
					Activity chromosomeActivity = sampleProcessActivity.getChildActivity(1.0 / (double) genome.size());

					// Removing the builder means that only builders never added to the track stay
					// in the map for the finally block, while genome chromosomes without variants
					// get an empty tracklet.
					VariantTrackletBuilder trackletBuilder = trackletBuildersPerChromosome.remove(chromosome);
					if( trackletBuilder != null )
						variantTrackBuilder.add(trackletBuilder.finish());
					else
					{
						trackletBuilder = trackFactory.createVariantTrackletBuilder(chromosome);
						variantTrackBuilder.add(trackletBuilder.finish());
					}
					chromosomeActivity.setProgress(1.0);
				}
				returnedTracks.add(variantTrackBuilder.finish());
				sampleProcessActivity.setProgress(1.0);

			}
			finally
			{
				// Runs even when finishing fails, releasing the track builder and any leftover
				// tracklet builders for this sample.
				variantTrackBuilder.cleanup();
				// Make sure to clean up all remaining trackletBuilders - the ones that were not included is the ones that will not be included in the track
				for( VariantTrackletBuilder builder : trackletBuildersPerChromosome.values() )
				{
					builder.cleanup();
				}
				trackletBuildersPerChromosome.clear();
			}
		}
		trackConversionActivity.setProgress(1.0);
		return new ImportResult(returnedTracks, skippedCounts, variantCount.get());
	}

	/**
	 * Sums the sources' byte counts, returning null as soon as one is unknown; an empty list gives
	 * 0.
	 */
	private static Long totalLength(List<VariantSource> sources) {
		Long totalLength = 0L;
		for( VariantSource source : sources )
		{
			Long lenght = source.getByteCount();

			if (lenght == null)
				return null;
			else
				totalLength += lenght;
		}
		return totalLength;
	}

}
