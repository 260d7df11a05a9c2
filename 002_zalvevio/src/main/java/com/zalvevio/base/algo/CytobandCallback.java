/*
 * Collects the cytobands reported by a cytoband parser into per-chromosome lists supplied by the
 * tracks importer. Each chromosome name is looked up in the genome as a human chromosome through
 * ImportTools. Known chromosomes report their length. Unknown ones report null, and their bands
 * are dropped. The cytobands map must already hold a list for every chromosome that can be found,
 * because handleCytoband appends to the existing list and creates none. Skipped lines are logged
 * as warnings through the importer's shared logger, and no reference symbols are supplied.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.bioinformatics.gis.imports.ImportTools;
import com.zalvevio.api.base.bioinformatics.gis.imports.Species;
import com.zalvevio.api.clc.formats.ChromosomeRangeViolationException;
import com.zalvevio.api.clc.formats.CytobandParserCallback;
import com.zalvevio.api.clc.formats.FormatReaderSkippedEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.cytoband.Cytoband;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;

import java.util.List;
import java.util.Map;

class CytobandCallback implements CytobandParserCallback
{
	final Genome genome;
	/**
	 * Keyed by the genome's Chromosome objects, each mapped to a mutable list of Cytoband. The map
	 * is untyped, hence the unchecked cast when a band is appended.
	 */
	final Map cytobands;
	final TracksImporter outer;

	CytobandCallback(final TracksImporter outer, final Genome genome, final Map cytobands)
	{
		this.outer = outer;
		this.genome = genome;
		this.cytobands = cytobands;
	}

	@Override
	public byte[] getReferenceSymbols(final String s, final int start, final int end)
	{
		return null;
	}

	@Override
	public void skippedLine(final FormatReaderSkippedEntry entry)
	{
		TracksImporter.LOG.warn(entry.toString());
	}

	@Override
	public boolean isKnownChromosome(final String chromosome)
	{
		return ImportTools.getChromosome(genome, Species.HUMAN, chromosome) != null;
	}

	@Override
	public Integer getChromosomeLength(final String chromosome)
	{
		final Chromosome t_chromosome = ImportTools.getChromosome(genome, Species.HUMAN, chromosome);

		if (t_chromosome == null)
		{
			return null;
		}
		else
		{
			return t_chromosome.getLength();
		}
	}

	@Override
	public void handleCytoband(final String chromosome, final Cytoband cytoband) throws ChromosomeRangeViolationException
	{
		final Chromosome t_chromosome = ImportTools.getChromosome(genome, Species.HUMAN, chromosome);

		if (t_chromosome != null)
		{
			//noinspection unchecked
			final List<Cytoband> list = (List<Cytoband>) cytobands.get(t_chromosome);
			list.add(cytoband);
		}
	}
}
