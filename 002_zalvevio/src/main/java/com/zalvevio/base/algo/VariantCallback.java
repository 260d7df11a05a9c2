/*
 * Receives parsed variants from a format parser and files each one into a per-sample,
 * per-chromosome tracklet builder held in a map owned by the caller. Each incoming line first
 * passes isLineAccepted, which counts lines skipped for unknown or ignored chromosomes. All of the
 * line's variants are then range-checked before any is added, so a line is either recorded in full
 * or raises ChromosomeRangeViolationException. Chromosome lookups by name are memoised, and the
 * callback also supplies reference bases and chromosome lengths back to the parser.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.bioinformatics.gis.imports.ImportTools;
import com.zalvevio.api.base.bioinformatics.gis.imports.Species;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.clc.algorithms.AlgoMessenger;
import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.FormatReaderSkippedEntry;
import com.zalvevio.api.clc.formats.VariantParserCallback;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

final class VariantCallback implements VariantParserCallback
{
	final Genome genome;
	/**
	 * Shared with the caller; keys are reason texts, values are how many lines were skipped for
	 * that reason.
	 */
	final MapOfCounts linesSkippedForReason;
	final Set ignoredChromosomes;
	@SuppressWarnings("rawtypes")
	final Map trackletBuildersPerChromosomePerSample;
	/**
	 * Shared counter, incremented once for each variant handed to a builder.
	 */
	final AtomicLong variantCount;
	final AlgoMessenger algoPoster;
	/**
	 * Name-to-chromosome cache that also stores null results, so an unknown name is resolved
	 * through ImportTools only once.
	 */
	Map<String, Chromosome> chromosomeCache;
	final SymbolTrack referenceTrack;

	@SuppressWarnings("rawtypes")
	VariantCallback(Genome genome, MapOfCounts linesSkippedForReason, Set ignoredChromosomes,
			Map trackletBuildersPerChromosomePerSample, AtomicLong variantCount, AlgoMessenger algoPoster, SymbolTrack referenceTrack)
	{
		super();
		this.genome = genome;
		this.linesSkippedForReason = linesSkippedForReason;

		this.ignoredChromosomes = ignoredChromosomes;
		this.trackletBuildersPerChromosomePerSample = trackletBuildersPerChromosomePerSample;
		this.variantCount = variantCount;
		this.algoPoster = algoPoster;
		this.referenceTrack = referenceTrack;
		this.chromosomeCache = new HashMap<String, Chromosome>();
	}

	/**
	 * Looks up a chromosome by name in the genome. The result is cached for
	 * efficiency next time
	 */
	private Chromosome lookupChromosome(String chromosomeName)
	{
		if( !chromosomeCache.containsKey(chromosomeName) )
			chromosomeCache.put(chromosomeName, ImportTools.getChromosome(genome, Species.HUMAN, chromosomeName));

		final Chromosome chr = chromosomeCache.get(chromosomeName);
		return chr;
	}

	@Override
	public void handleLineMultiSampleVariants(final String seqid, final Map<String, List<Variant>> cvList)
			throws ChromosomeRangeViolationException
	{
		// The chromosome lookup below hits the cache entry that this check has just filled.
		if( this.isLineAccepted(seqid) )
		{
			final Chromosome chr = lookupChromosome(seqid);

			// The first pass validates every variant of every sample before the second pass adds
			// anything, so a range violation leaves the builders untouched for this line.
			for( Map.Entry<String, List<Variant>> entrySI : cvList.entrySet() )
			{
				final String id = entrySI.getKey();
				for( Variant v : entrySI.getValue() )
					if( !isWithinRange(chr, id, v) )
						return;
			}

			for( Map.Entry<String, List<Variant>> entrySI : cvList.entrySet() )
			{
				final String id = entrySI.getKey();
				for( Variant v : entrySI.getValue() )
				{
					this.addVariant(chr, id, v);
				}
			}
		}
	}

	@Override
	public void handleLineSingleSampleVariants(final String seqid, final String id, final List<Variant> svList)
			throws ChromosomeRangeViolationException
	{
		if( this.isLineAccepted(seqid) )
		{
			final Chromosome chr = lookupChromosome(seqid);

			for( Variant v : svList )
				if( !isWithinRange(chr, id, v) )
					return;

			for( Variant v : svList )
			{
				this.addVariant(chr, id, v);
			}
		}
	}

	@Override
	public void handleVariant(final String seqid, final String id, final Variant variant)
			throws ChromosomeRangeViolationException
	{
		if( this.isLineAccepted(seqid) )
		{
			final Chromosome chr = lookupChromosome(seqid);
			if( !isWithinRange(chr, id, variant) )
				return;
			this.addVariant(chr, id, variant);
		}
	}

	/**
	 * Returns false and counts one skipped line when the name has no chromosome in the genome or
	 * the chromosome is in the ignored set; the unknown-name reason starts with "Unknown
	 * chromosome", which the importer later matches.
	 */
	private boolean isLineAccepted(final String seqid)
	{
		final Chromosome chr = lookupChromosome(seqid);
		if( !isKnownChromosome(seqid) )
		{
			linesSkippedForReason.add("Unknown chromosome: " + seqid, 1);
			return false;
		}

		if( ignoredChromosomes.contains(chr) )
		{
			linesSkippedForReason.add(
					"Data source refers to a version of chromosome " + seqid + " which is incompatible with the reference track",
					1);
			return false;
		}
		return true;
	}

	/**
	 * Throws if the variant lies outside the chromosome, otherwise returns true.
	 */
	private boolean isWithinRange(final Chromosome chr, final String id, final Variant v)
			throws ChromosomeRangeViolationException
	{
		// Example: on a chromosome of length 1000, an alteration ending at 1000 passes, while one
		// ending at 1001 throws, as does any negative start; the exception carries the end
		// position.
		if( v.getSequenceAlteration().getStart() < 0 || v.getSequenceAlteration().getEnd() > chr.getLength() )
			throw new ChromosomeRangeViolationException(chr, v.getSequenceAlteration().getEnd());
		return true;
	}

	@SuppressWarnings("unchecked")
	private void addVariant(final Chromosome chr, final String id, final Variant v)
			throws ChromosomeRangeViolationException
	{
		// Builders are created on demand: a new sample gets an empty chromosome map, and a new
		// chromosome gets a builder from the importer's shared track factory.
		if( !trackletBuildersPerChromosomePerSample.containsKey(id) )
			trackletBuildersPerChromosomePerSample.put(id, new HashMap<Chromosome, VariantTrackletBuilder>());

		@SuppressWarnings("rawtypes")
		final Map trackletBuildersPerChromosome = (Map) trackletBuildersPerChromosomePerSample.get(id);
		if( !trackletBuildersPerChromosome.containsKey(chr) )
			trackletBuildersPerChromosome.put(chr,
					VariantTrackImporter.trackFactory.createVariantTrackletBuilder(chr));
		((VariantTrackletBuilder) trackletBuildersPerChromosome.get(chr)).add(v);
		variantCount.incrementAndGet();
	}

	@Override
	public void skippedLine(FormatReaderSkippedEntry entry)
	{
		// Only entries with a secondary reason are also posted as status; every entry is counted
		// under its primary reason.
		if( entry.reason2 != null )
		{
			algoPoster.postStatus(entry.toString());
		}
		linesSkippedForReason.add(entry.reason1, 1);
	}

	@Override
	public Integer getChromosomeLength(String chromosome)
	{
		final Chromosome chr = lookupChromosome(chromosome);
		// An unknown name yields null instead of throwing.
		return ((chr == null) ? null : chr.getLength());
	}

	@Override
	public byte[] getReferenceSymbols(String chromosome, int start, int end) throws ChromosomeRangeViolationException
	{
		final Chromosome chr = lookupChromosome(chromosome);
		// Only the end is checked here; the result has end - start bytes, e.g. start 10 and end 15
		// give 5 bytes from the reference track's tracklet.
		if( end > chr.getLength() )
			throw new ChromosomeRangeViolationException(chr, end);

		final BulkByteIterator bit = referenceTrack.getTracklet(chr).asSymbolSource().getSymbolIterator(start, end);
		final byte[] s = new byte[end - start];
		bit.fill(s);

		return s;
	}

	@Override
	public boolean isKnownChromosome(final String seqid)
	{
		Chromosome chr = lookupChromosome(seqid);
		if( chr == null )
			return false;
		else
			return true;
	}

}
