/*
 * Turns RNA-Seq definitions and expression summaries into gene-level and transcript-level
 * expression tracks. The definition callbacks store the original genome and the gene and
 * transcript definitions keyed by index. The summary callbacks then look up each summary's
 * definition to group its feature by chromosome, so definitions must arrive before summaries. The
 * create methods work only after the matching summaries, building one tracklet per chromosome of a
 * reordered genome that puts circular chromosomes last and skips the chromosomes of any configured
 * spike-in control. Spike-in definitions and summaries are ignored.
 */
package com.zalvevio.api.genomics.base.rnaseq.support;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControl;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqOutputHandler;
import com.zalvevio.api.genomics.base.rnaseq.definition.GeneDefinition;
import com.zalvevio.api.genomics.base.rnaseq.definition.GenomesDefinition;
import com.zalvevio.api.genomics.base.rnaseq.definition.RnaSeqDefinitionReceiver;
import com.zalvevio.api.genomics.base.rnaseq.definition.SpikeInDefinition;
import com.zalvevio.api.genomics.base.rnaseq.definition.TranscriptDefinition;
import com.zalvevio.api.genomics.base.rnaseq.summary.GeneSummary;
import com.zalvevio.api.genomics.base.rnaseq.summary.RnaSeqSummaryReceiver;
import com.zalvevio.api.genomics.base.rnaseq.summary.SpikeInSummary;
import com.zalvevio.api.genomics.base.rnaseq.summary.TranscriptSummary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class ExpressionTracksRnaSeqOutputHandler implements RnaSeqOutputHandler, RnaSeqDefinitionReceiver,
		RnaSeqSummaryReceiver {

	private final MessageHandler messageHandler;
	private final TemporaryObjectManager tom;

	/**
	 * Filled by geneDefinitions and null until then, which geneSummaries treats as an error and
	 * endDefinitions skips.
	 */
	private Map<Integer, GeneDefinition> geneIndexToDefinition;
	/**
	 * Null until geneSummaries succeeds; once set, it blocks a second delivery and enables
	 * createGeneExpressionTrack.
	 */
	private Map<Chromosome, Collection<Feature>> chrToGeneExpressionFeatures;

	private Map<Integer, TranscriptDefinition> transcriptIndexToDefinition;
	/**
	 * Same role as the gene map, for transcript summaries.
	 */
	private Map<Chromosome, Collection<Feature>> chrToTranscriptExpressionFeatures;

	/**
	 * Set by genomesDefinition and read by createExpressionTrack for the chromosome order and the
	 * per-chromosome progress share, so it must be set before any track is created.
	 */
	private Genome originalGenome;

	public ExpressionTracksRnaSeqOutputHandler(MessageHandler messageHandler, TemporaryObjectManager tom) {
		this.messageHandler = messageHandler;
		this.tom = tom;
	}

	/**
	 * Returns the spike-in control for this run, or null when there is none; the chromosomes of
	 * its genome are left out of both tracks.
	 */
	protected abstract SpikeInControl getSpikeInControlIfConfigured();

	@Override
	public void genomesDefinition(GenomesDefinition genomes) {
		originalGenome = genomes.getOriginalGenome();
	}

	@Override
	public void geneDefinitions(Iterable<? extends GeneDefinition> genes) {
		// Builds a local map and assigns it only at the end; a later definition with the same
		// index replaces an earlier one.
		Map<Integer, GeneDefinition> giToDefinition = new HashMap<>();
		for (GeneDefinition gene : genes) {
			giToDefinition.put(gene.getGeneIndex(), gene);
		}
		this.geneIndexToDefinition = giToDefinition;
	}

	@Override
	public void transcriptDefinitions(Iterable<? extends TranscriptDefinition> transcripts) {
		Map<Integer, TranscriptDefinition> tiToDefinition = new HashMap<>();
		for (TranscriptDefinition transcript : transcripts) {
			tiToDefinition.put(transcript.getTranscriptIndex(), transcript);
		}
		this.transcriptIndexToDefinition = tiToDefinition;
	}

	@Override
	public void spikeInDefinitions(Iterable<? extends SpikeInDefinition> spikeIns) {
		// Do nothing
	}

	@Override
	public void endDefinitions() {
		// Each count is posted only for the definitions that were actually delivered.
		if (geneIndexToDefinition != null) {
			messageHandler.postStatus("Received " + geneIndexToDefinition.size() + " genes");
		}
		if (transcriptIndexToDefinition != null) {
			messageHandler.postStatus("Received " + transcriptIndexToDefinition.size() + " transcripts");
		}
	}

	@Override
	public void geneSummaries(Iterable<? extends GeneSummary> genes) {
		if (chrToGeneExpressionFeatures != null) {
			throw new IllegalStateException("Have already gotten gene expression summaries");
		}
		// Summaries reach a chromosome only through their definition, so every summary's gene
		// index must be present among the definitions.
		if (geneIndexToDefinition == null) {
			throw new IllegalStateException("Have not received gene definitions");
		}

		Map<Chromosome, Collection<Feature>> chrToFeatures = new HashMap<>();

		for (GeneSummary gene : genes) {
			int geneIndex = gene.getGeneIndex();
			GeneDefinition definition = geneIndexToDefinition.get(geneIndex);
			Chromosome chr = definition.getChromosome();
			// Creates a chromosome's list the first time that chromosome is seen; for genes A and
			// B on chr1 and C on chr2, the result maps chr1 to [A, B] and chr2 to [C].
			Collection<Feature> features = chrToFeatures.get(chr);
			if (features == null) {
				features = new ArrayList<>();
				chrToFeatures.put(chr, features);
			}
			Feature feature = gene.asFeature();
			features.add(feature);
		}
		// Assigned only after the loop, so if a lookup throws, the field stays null and the
		// summaries can be delivered again.
		this.chrToGeneExpressionFeatures = chrToFeatures;
	}

	@Override
	public void transcriptSummaries(Iterable<? extends TranscriptSummary> transcripts) {
		if (chrToTranscriptExpressionFeatures != null) {
			throw new IllegalStateException("Have already gotten transcript expression summaries");
		}
		Map<Chromosome, Collection<Feature>> chrToFeatures = new HashMap<>();

		for (TranscriptSummary transcript : transcripts) {
			int geneIndex = transcript.getTranscriptIndex();
			// Same grouping as for genes, keyed by the chromosome of the transcript definition
			// that has the summary's index.
			TranscriptDefinition definition = transcriptIndexToDefinition.get(geneIndex);
			Chromosome chr = definition.getChromosome();
			Collection<Feature> features = chrToFeatures.get(chr);
			if (features == null) {
				features = new ArrayList<>();
				chrToFeatures.put(chr, features);
			}
			Feature feature = transcript.asFeature();
			features.add(feature);

		}
		this.chrToTranscriptExpressionFeatures = chrToFeatures;
	}

	@Override
	public void spikeInSummaries(Iterable<? extends SpikeInSummary> spikeIns) {
		// do nothing
	}

	/**
	 * Throws unless gene summaries were received; callers can check hasGeneExpression first.
	 */
	public ExpressionTrack createGeneExpressionTrack(Activity activity) throws InterruptedException {
		if (chrToGeneExpressionFeatures == null) {
			throw new IllegalStateException("Have not gotten gene expression summaries");
		}
		// Create gene level expression track
		return createExpressionTrack(activity, ExpressionView.View.GENE_LEVEL, chrToGeneExpressionFeatures);
	}

	public boolean hasGeneExpression() {
		return this.chrToGeneExpressionFeatures != null;
	}

	public ExpressionTrack createTranscriptExpressionTrack(Activity activity) throws InterruptedException {
		if (chrToTranscriptExpressionFeatures == null) {
			throw new IllegalStateException("Have not gotten transcript expression summaries");
		}
		// Create transcript level expression track
		return createExpressionTrack(activity, ExpressionView.View.TRANCRIPT_LEVEL, chrToTranscriptExpressionFeatures);
	}

	private ExpressionTrack createExpressionTrack(Activity activity, ExpressionView.View view,
			Map<Chromosome, Collection<Feature>> chrToFeatures) throws InterruptedException {
		// circular chromosomes are placed after the other chromosomes
		Genome newGenome = getReorderedGenome(this.originalGenome);

		// Empty when no spike-in control is configured, in which case no chromosome is skipped.
		Set<Chromosome> spikeInChromosomes = getSpikeInChromosomes();

		TrackFactory trackFactory = FactoryManager.getInstance().getTrackFactory();
		ExpressionTrackBuilder trackBuilder = trackFactory.createExpressionTrackBuilder(view.getName(), newGenome, view);
		// Registered before the loop and disposed only after finish returns, so if tracklet
		// creation throws or is interrupted, the builder stays registered with the temporary
		// object manager.
		tom.registerCleanupable(trackBuilder); // failsafe

		for (Chromosome chr : newGenome) {
			// Do not add spike-ins to the expression track.
			if (spikeInChromosomes.contains(chr)) {
				continue;
			}
			// Each chromosome gets a child activity weighted 1 / size of the original genome, for
			// example 0.25 with four chromosomes.
			Activity chrActivity = activity.getChildActivity(1d / originalGenome.size());

			// this way we create empty ones for chromosomes with no features
			Collection<Feature> features = chrToFeatures.getOrDefault(chr, Collections.emptySet());

			ExpressionTracklet expressionTracklet = trackFactory.createExpressionTracklet(chr, features.iterator(),
					features.size(), chrActivity);
			trackBuilder.add(expressionTracklet);

		}

		ExpressionTrack expressionTrack = trackBuilder.finish();
		tom.disposeCleanupable(trackBuilder);
		return expressionTrack;
	}

	private Set<Chromosome> getSpikeInChromosomes() {
		SpikeInControl spikeInControl = getSpikeInControlIfConfigured();
		if (spikeInControl != null) {
			return spikeInControl.getGenome().getChromosomes();
		}
		return Collections.emptySet();
	}

	/**
	 * Two passes over a LinkedHashSet keep the input order within each group: for chromosomes A,
	 * B, C where only B is circular, the result is A, C, B. The genome name is kept, and the input
	 * genome is not modified here.
	 */
	private Genome getReorderedGenome(Genome genome) {
		Set<Chromosome> chromosomes = new LinkedHashSet<>();
		for (Chromosome chr : genome) {
			if (!chr.isCircular()) {
				chromosomes.add(chr);
			}
		}
		for (Chromosome chr : genome) {
			if (chr.isCircular()) {
				chromosomes.add(chr);
			}
		}

		return new Genome(genome.getName(), chromosomes);
	}

}
