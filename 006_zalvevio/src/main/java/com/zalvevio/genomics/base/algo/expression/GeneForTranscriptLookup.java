/*
 * Finds the gene feature that a transcript belongs to. create walks every chromosome of the gene
 * track's genome, gives each gene a number equal to its position in one flat list, and registers
 * it in an RnaSeqGeneIndexLookup under its chromosome index. getGene maps a transcript's
 * chromosome onto the gene genome and uses the number the lookup returns to fetch the gene from
 * that list. The lookup and the list share these numbers, so they must be filled together.
 */
package com.zalvevio.genomics.base.algo.expression;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.genomics.base.rnaseq.DefaultRnaSeqFeatureIdStrategy;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.RnaSeqGeneIndexLookup;

import java.util.ArrayList;
import java.util.List;

public class GeneForTranscriptLookup
{

	private final RnaSeqGeneIndexLookup geneIndexLookup;
	private final Genome geneGenome;
	private final List < Feature > genes;

	public GeneForTranscriptLookup(
			final RnaSeqGeneIndexLookup geneIndexLookup,
			final Genome geneGenome,
			final List < Feature > genes )
	{
		this.geneIndexLookup = geneIndexLookup;
		this.geneGenome = geneGenome;
		this.genes = genes;
	}

	public com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature getGene(
			final Chromosome transcriptChr,
			final Feature transcript )
	{
		// lookup in index
		final Chromosome geneChr = geneGenome.getCompatibleChromosome( transcriptChr );
		// Chromosome index within the gene genome, the same kind of index used when genes were
		// added in create.
		final int geneChrIndex = geneGenome.indexOf( geneChr );
		final Integer geneIndex = geneIndexLookup.getGeneIndex( geneChrIndex, transcript );
		if ( geneIndex != null )
		{
			// The stored number is the gene's position in the flat list.
			return genes.get( geneIndex );
		}
		// No gene was registered for this transcript.
		return null;
	}

	public static GeneForTranscriptLookup create(
			final FeatureTrack geneTrack,
			final FeatureTrack transcriptTrack )
	{
		// create index over all genes of the gene track
		final RnaSeqGeneIndexLookup geneIndexLookup = new RnaSeqGeneIndexLookup( DefaultRnaSeqFeatureIdStrategy.DEFAULT );
		final Genome geneGenome = geneTrack.getGenome();
		final List < Feature > genes = new ArrayList <>();
		for ( final Chromosome geneChr : geneGenome )
		{
			final int geneChrIndex = geneGenome.indexOf( geneChr );
			final FeatureTracklet geneTracklet = geneTrack.getTracklet( geneChr );
			for ( final Feature gene : geneTracklet )
			{
				// The list size before the add is the next free position. For example, 3 genes on
				// the first chromosome get 0 to 2, and the next chromosome's first gene gets 3.
				final int geneIndex = genes.size();
				geneIndexLookup.addGene( geneChrIndex, gene, geneIndex );
				genes.add( gene );
			}
		}
		return new GeneForTranscriptLookup( geneIndexLookup, geneGenome, genes );
	}

}
