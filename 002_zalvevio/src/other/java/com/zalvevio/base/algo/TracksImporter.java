/*
 * Turns imported files into tracks by choosing an importer from the file type. A null genome
 * allows only FASTA sequence import. With a genome, the VCF, annotation-style, wiggle, band and
 * FASTA types each go to their own importer. Recoverable format errors are posted to the messenger
 * and return null, while I/O errors become AlgoException. Skipped-record counts from the VCF,
 * annotation-style and wiggle imports are added to one per-instance total. Wiggle data is held as
 * sorted data points per chromosome and expanded to per-base values by InterpolatingIterator. Band
 * data is gathered by CytobandCallback into per-chromosome lists that are seeded beforehand.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.DoubleIterator;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.CytobandParserCallback;
import com.zalvevio.api.clc.gis.imports.ImportTrackParameters.FileImportType;
import com.zalvevio.api.free.datatypes.bioinformatics.cytoband.Cytoband;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.BandTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

public class TracksImporter
{
	/**
	 * Package-visible so that CytobandCallback can log skipped lines through the same logger.
	 */
	final static Logger LOG = ClcLogger.getLogger(ClcLogger.Core, "TracksImporter");

	/**
	 * Fetched once when the class loads and shared by every instance.
	 */
	private static final TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();

	/**
	 * Grows across every import call on this instance and is never reset, so a reused importer
	 * reports the sum over all its imports.
	 */
	private int skippedCount = 0;

	public int getSkippedCount()
	{
		return skippedCount;
	}

	/**
	 * Handles the case with no genome, where only FASTA is supported and all files are combined
	 * into one sequence track. A reader is opened for each file before import starts.
	 * IllegalArgumentException becomes a warning-level AlgoWarningException, and IOException
	 * becomes AlgoException.
	 */
	public List<Track<?>> importSequenceFiles(final Activity activity, final FileImportType fileImportType, final List<File> fileNames, final AlgoMessenger messenger) throws InterruptedException, AlgoException
	{
		switch (fileImportType)
		{
			case FASTA:
			{
				List<Track<?>> results;
				try
				{
					final List<Reader> fastaReaders = new ArrayList<Reader>();
					for (final File fileName : fileNames)
					{
						final Reader reader = FileUtil.getBufferedReader(fileName);
						fastaReaders.add(reader);
					}

					results = CreateList.of(FastaTrackImporter.importTrack(AlphabetTools.getDnaAlphabet(), fastaReaders, activity));
					return results;
				}
				catch (final IllegalArgumentException e)
				{
					throw new AlgoWarningException(e);
				}
				catch (final IOException e)
				{
					throw new AlgoException(e);
				}
			}

			default:
				throw new IllegalArgumentException("Dont know how to handle " + fileImportType + " with no genome");
		}
	}

	/**
	 * When vcfPerSample is set, each file is imported on its own and the non-null results are
	 * concatenated. This happens whatever the file type is. Otherwise all files go through one
	 * importTracks call. Both paths pass an empty chromosome set.
	 */
	public List<Track<?>> importTracksPerFile(final Activity activity, final FileImportType fileImportType, final Genome genome, final List<File> fileNames, final Map<Track<?>, File> TrackWithFileMap, final AlgoMessenger messenger,
			final SymbolTrack symbolTrack, final boolean vcfPerSample) throws InterruptedException, AlgoException
	{
		if ( vcfPerSample )
		{
			List<Track<?>> finalTracks = new ArrayList<Track<?>>();
			for ( File fileName : fileNames )
			{
				List<Track<?>> result = importTracks(activity, fileImportType, genome, CreateList.of(fileName), TrackWithFileMap, messenger, symbolTrack, Collections.<Chromosome>emptySet());
				if ( result != null )
				{
					finalTracks.addAll(result);
				}
			}
			return finalTracks;
		}
		else
		{
			return importTracks(activity, fileImportType, genome, fileNames, TrackWithFileMap, messenger, symbolTrack, Collections.<Chromosome>emptySet());
		}
	}

	/**
	 * A null genome is handed to importSequenceFiles. For the other cases, null means the failure
	 * was posted to the messenger, and I/O problems are thrown as AlgoException.
	 */
	public List<Track<?>> importTracks(final Activity activity, final FileImportType fileImportType, final Genome generalGenome, final List<File> fileNames, final Map<Track<?>, File> TrackWithFileMap, final AlgoMessenger messenger,
			final SymbolTrack symbolTrack, final Set<Chromosome> onlyTheseChromosomes) throws InterruptedException, AlgoException
	{
		final Genome genome = generalGenome;

		if (genome == null)
		{
			// Handle all formats that doesn't use a genome here
			return importSequenceFiles(activity, fileImportType, fileNames, messenger);
		}

		switch (fileImportType)
		{
			case FASTA:
			{
				try
				{
					final List<Reader> fastaReaders = new ArrayList<Reader>();
					for (final File fileName : fileNames)
					{
						final Reader reader = FileUtil.getBufferedReader(fileName);
						fastaReaders.add(reader);
					}

					// With a genome, the genome-aware FASTA overload is used. An
					// IllegalArgumentException is then reported as a message with a null result,
					// not thrown as it is when there is no genome.
					final List<Track<?>> result = CreateList.of(FastaTrackImporter.importTrack(genome, AlphabetTools.getDnaAlphabet(), fastaReaders, activity));
					return result;
				}
				catch (final IllegalArgumentException e)
				{
					messenger.postMessage("Failed to import sequence track: " + e.getMessage());
					return null;
				}
				catch (final IOException e)
				{
					throw new AlgoException(e);
				}
			}

			case VCF:
			{

				try
				{
					final ImportResult importResult = VariantTrackImporter.importFiles(genome, onlyTheseChromosomes, fileImportType, fileNames, TrackWithFileMap, symbolTrack, activity, messenger);

					// Counts for all skip reasons are summed into the instance total. Only the
					// totals are kept, not the per-reason breakdown.
					for (final Object countobj : importResult.skippedCounts.asMap().keySet())
					{
						final String reason = (String) countobj;
						skippedCount += importResult.skippedCounts.get(reason);
					}
					return importResult.tracks;
				}
				catch (final ChromosomeRangeViolationException e)
				{
					messenger.postMessage("Failed to import variant track: " + e.getMessage());
					return null;
				}
				catch (final IOException e)
				{
					throw new AlgoException(e);
				}
			}
			case COMPLETE:
			case BED:
			case UCSC:
			case COSMIC:
			case GFF:
			case GFF3:
			case GVF:
			{
				try
				{
					// A fresh TrackImporter is created per call, so its skippedTotal covers only
					// these files when it is added to the instance count.
					final TrackImporter trackImporter = new TrackImporter();
					final List<Track<?>> result = trackImporter.importTracks(genome, fileNames, TrackWithFileMap, fileImportType, activity, messenger, symbolTrack, onlyTheseChromosomes);
					skippedCount += trackImporter.skippedTotal;
					return result;
				}
				catch (final ChromosomeRangeViolationException e)
				{
					messenger.postMessage("Failed to import variant track: " + e.getMessage());
					return null;
				}
				catch (final IOException e)
				{
					throw new AlgoException(e);
				}
			}
			case WIGGLE:
			{
				try
				{
					// Parsing I/O errors are already turned into AlgoException inside
					// buildWiggleTrack, so only range violations need handling here.
					return buildWiggleTrack(genome, fileNames, activity, messenger);
				}
				catch (final ChromosomeRangeViolationException e)
				{
					messenger.postMessage("Failed to import wiggle track: " + e.getMessage());
					return null;
				}
			}
			case BAND:
			{
				try
				{
					return buildBandTrack(genome, fileNames, activity);
				}
				catch (final RuntimeException e)
				{
					throw e;
				}
				catch (final Exception e)
				{
					messenger.postMessage("Failed to import chromosome bands track: " + e.getMessage());
					return null;
				}
			}
			default:
				throw new IllegalArgumentException("Dont know how to handle " + fileImportType);
		}
	}

	/**
	 * Empties each chromosome's point list but keeps the keys. It runs in the finally block of
	 * buildWiggleTrack so the parsed points are released once the track is built or the import
	 * fails.
	 */
	private void clearValues(final Map<Chromosome, List<DataPoint>> values)
	{
		for (final Chromosome chromosome : values.keySet())
		{
			final List<DataPoint> chromosomeValues = values.get(chromosome);
			chromosomeValues.clear();
		}
	}

	/**
	 * Wraps the points of one chromosome in an interpolating iterator that yields exactly
	 * chromosomeLength values.
	 */
	private DoubleIterator createValueIterator(final List<DataPoint> values, final int chromosomeLength)
	{
		final Iterator<DataPoint> valuesIterator = values.iterator();
		DoubleIterator result = new InterpolatingIterator(this, chromosomeLength, values, valuesIterator);
		return result;
	}
	private List<Track<?>> buildBandTrack(final Genome genome, final List<File> fileNames, final Activity activity) throws InterruptedException, ChromosomeRangeViolationException, IOException
	{
		// Seeded with an empty list for every chromosome in the genome before parsing, because
		// CytobandCallback appends only to lists that already exist.
		final Map cytobands = new HashMap();
		for (final Iterator iterator = genome.iterator(); iterator.hasNext();)
		{
			final Chromosome chromosome = (Chromosome) iterator.next();
			cytobands.put(chromosome, new ArrayList());
		}

		final CytobandParserCallback cytobandCallback = new CytobandCallback(this, genome, cytobands);
		final CytobandFileParser importer = new CytobandFileParser();
		for (final File file : fileNames)
		{
			importer.parse(file, cytobandCallback, "Cytoband", activity);
		}

		String trackName = "Bands";
		// With a single file, its base name is taken twice to strip two extensions, so
		// cytoBand.txt.gz becomes cytoBand. With several files, the track is named Bands.
		if (fileNames.size() == 1)
			trackName = FilenameUtils.getBaseName(FilenameUtils.getBaseName(fileNames.get(0).getName()));
		final BandTrackBuilder bandTrackBuilder = trackFactory.createBandTrackBuilder(trackName, genome);
		try
		{
			// Every chromosome in the genome gets a tracklet, and chromosomes without bands get an
			// empty one.
			for (final Iterator iterator2 = genome.iterator(); iterator2.hasNext();)
			{
				final Chromosome chromosome1 = (Chromosome) iterator2.next();
				final BandTrackletBuilder clcBandTrackletBuilder = trackFactory.createBandTrackletBuilder(chromosome1);
				final List cclcBandTrack = (List) cytobands.get(chromosome1);
				for (final Iterator iterator3 = cclcBandTrack.iterator(); iterator3.hasNext();)
				{
					final Cytoband bandTrack = (Cytoband) iterator3.next();
					clcBandTrackletBuilder.add(bandTrack);
				}

				final Tracklet bandTrack1 = (Tracklet) clcBandTrackletBuilder.finish();
				bandTrackBuilder.add(bandTrack1);
			}

			final List tracks = CreateList.of(bandTrackBuilder.finish());
			return tracks;
		}
		finally
		{
			// Cleanup runs whether finish succeeded or an exception escaped.
			bandTrackBuilder.cleanup();
		}
	}

	/**
	 * Reading takes the first 60 percent of progress, shared by file size over the total
	 * uncompressed length, so a file that is a quarter of the total gets 0.15. Building the
	 * tracklets takes the remaining 40 percent, split evenly across chromosomes. Every chromosome
	 * in the genome gets a tracklet, and chromosomes with no data read as all zeros.
	 */
	private List<Track<?>> buildWiggleTrack(final Genome genome, final List<File> fileNames, final Activity activity, final AlgoMessenger messenger) throws AlgoException, InterruptedException, ChromosomeRangeViolationException
	{
		GraphTrackBuilder graphTrackBuilder = null;
		final Map<Chromosome, List<DataPoint>> values = new HashMap<Chromosome, List<DataPoint>>();

		final MapOfCounts wiggleBlockCounts = MapOfCounts.createEmpty();
		final MapOfCounts skippedLines = MapOfCounts.createEmpty();
		// The callback is handed the values map and both count maps, which are read here only
		// after all files have been parsed.
		final WiggleCallback wihCallback = new WiggleCallback(this, genome, wiggleBlockCounts, values, messenger, skippedLines);

		try
		{
			final double percentage = 0.6; // 0-0.6 for reading here; 0.6-1.0 for writing tracks further below
			final long totalSize = FileUtil.getUncompressedLength(fileNames);
			for (final File fileName : fileNames)
			{
				try
				{
					WigFileParser.parseWigFile(fileName, wihCallback, activity.getChildActivity(percentage * fileName.length() / totalSize));
				}
				catch (final IOException e)
				{
					throw new AlgoException(e);
				}
			}

			activity.setCurrentActivity("Creating track");

			graphTrackBuilder = trackFactory.createGraphTrackBuilder("Wiggle", genome);
			for (final Chromosome chromosome : genome)
			{
				if (values.containsKey(chromosome))
				{
					final List<DataPoint> chromosomeValues = values.get(chromosome);
					// Relies on each list in the map being non-empty and sorted by position. A
					// zero point one base past the last data point stops the value from sloping
					// down to the end sentinel. For example, with a last point at 100 of 8.0 on a
					// 1000-base chromosome, position 550 would otherwise read 4.0. With the zero
					// point added it reads 0. No point is added when the last point is already at
					// length - 1.
					final int position = chromosomeValues.get(chromosomeValues.size() - 1).position;
					if (position + 1 < chromosome.getLength())
						chromosomeValues.add(new DataPoint(position + 1, 0.0));
					graphTrackBuilder.add((Tracklet) trackFactory.createDoubleTracklet(chromosome, createValueIterator(chromosomeValues, chromosome.getLength()),
							activity.getChildActivity(0.4 / genome.size())));
				}
				else
				{
					// An empty list makes the iterator return 0 for every position of this
					// chromosome.
					graphTrackBuilder.add((Tracklet) trackFactory.createDoubleTracklet(chromosome, createValueIterator(new ArrayList<DataPoint>(), chromosome.getLength()),
							activity.getChildActivity(0.4 / genome.size())));
				}
			}

			// Skipped lines are reported per reason and in total, and the total is added to
			// skippedCount. Skipped wiggle blocks below are only reported and are not added.
			int skippedLinesTotal = 0;
			for (final Object objkey : skippedLines.asMap().keySet())
			{
				final String key = (String) objkey;
				final int count = skippedLines.get(key);
				messenger.postStatus(StringTools.getCountString(count, "line", "%d") + " skipped with reason: " + key);
				skippedLinesTotal += count;
			}
			messenger.postStatus(StringTools.getCountString(skippedLinesTotal, "line", "%d") + " skipped in total.");
			skippedCount += skippedLinesTotal;

			int skippedWigBlocksTotal = 0;
			for (final Map.Entry objEntry : wiggleBlockCounts.asMap().entrySet())
			{
				messenger.postStatus(StringTools.getCountString((Integer)objEntry.getValue(), "block", "%d") + " skipped with reason: " + (String)objEntry.getKey());
				skippedWigBlocksTotal += (Integer)objEntry.getValue();
			}
			messenger.postStatus(StringTools.getCountString(skippedWigBlocksTotal, "block", "%d") + " skipped in total.");

			final List<Track<?>> tracks = new ArrayList<Track<?>>();
			tracks.add((Track<?>) graphTrackBuilder.finish());
			final List<Track<?>> arraylist1 = tracks;
			return arraylist1;
		}
		finally
		{
			// Runs on success and on failure alike. The builder is cleaned up only if it was
			// created, since reading can fail before that.
			clearValues(values);
			if (graphTrackBuilder != null)
				graphTrackBuilder.cleanup();
		}
	}
}
