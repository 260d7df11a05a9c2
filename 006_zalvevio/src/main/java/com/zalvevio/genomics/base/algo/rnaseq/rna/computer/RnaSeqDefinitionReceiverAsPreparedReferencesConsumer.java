/*
 * Adapts the reference-preparation callbacks into gene, spike-in and transcript definitions for a
 * RnaSeqDefinitionReceiver, and supplies the spike-in offset that hit reporting needs. onGenes and
 * onTranscripts file each chromosome's stats under the original-genome collectors or, for
 * chromosomes outside that genome, the spike-in collector. The collectors only store the stats.
 * endPreparedReferences then hands them on as definitions. It must run before getSpikeInOffset,
 * because it fixes the offset as the total gene count, checks that gene indices fall below it and
 * spike-in indices at or above it, and only then sends the spike-ins, whose indices are relative
 * to that offset.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.computer;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.genomics.base.rnaseq.definition.GeneDefinition;
import com.zalvevio.api.genomics.base.rnaseq.definition.GenomesDefinition;
import com.zalvevio.api.genomics.base.rnaseq.definition.RnaSeqDefinitionReceiver;
import com.zalvevio.api.genomics.base.rnaseq.definition.SpikeInDefinition;
import com.zalvevio.api.genomics.base.rnaseq.definition.TranscriptDefinition;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.GeneStat;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.TranscriptStat;
import com.zalvevio.genomics.base.algo.rnaseq.rna.implementor.PreparedReferencesConsumer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

class RnaSeqDefinitionReceiverAsPreparedReferencesConsumer implements PreparedReferencesConsumer,
		SpikeInOffsetProvider {

	private final GenomesDefinition genomesDefinition;
	private final RnaSeqDefinitionReceiver definitionReceiver;
	/**
	 * Keyed by the original genome's chromosomes; it only receives stats from chromosomes inside
	 * that genome.
	 */
	private final GeneDefinitionsCollector geneDefinitionsCollector;
	private final TranscriptDefinitionsCollector transcriptDefinitionsCollector;
	/**
	 * Keyed by the spike-in genome's chromosomes; it receives gene stats from every chromosome
	 * outside the original genome.
	 */
	private final SpikeInDefinitionsCollector spikeInDefinitionsCollector;
	private boolean notifyAboutGenes = false;
	private boolean notifyAboutSpikeIns = false;
	private boolean notifyAboutTranscripts = false;
	/**
	 * Stays null until endPreparedReferences computes it, which lets getSpikeInOffset reject early
	 * calls.
	 */
	private Integer spikeInOffset;

	public RnaSeqDefinitionReceiverAsPreparedReferencesConsumer(GenomesDefinition genomesDefinition, RnaSeqDefinitionReceiver definitionReceiver){
		this.genomesDefinition = genomesDefinition;
		this.definitionReceiver = definitionReceiver;
		Genome originalGenome = genomesDefinition.getOriginalGenome();
		geneDefinitionsCollector = new GeneDefinitionsCollector(originalGenome);
		transcriptDefinitionsCollector = new TranscriptDefinitionsCollector(originalGenome);
		Genome spikeInGenome = genomesDefinition.getSpikeInGenome();
		spikeInDefinitionsCollector = new SpikeInDefinitionsCollector(spikeInGenome);
	}

	@Override
	public void onGenes(Chromosome chr, Iterable<? extends GeneStat> genes) {
		SpikeInOffsetProvider.assertSeparateGeneAndSpikeIns();

		// A chromosome counts as a spike-in whenever the original genome lacks it, so an unknown
		// chromosome also lands here.
		if (!isSpikeIn(chr)){
			geneDefinitionsCollector.setForChromosome(chr, genes);
			notifyAboutGenes = true;
		} else {
			spikeInDefinitionsCollector.setForChromosome(chr, genes);
			notifyAboutSpikeIns = true;
		}
	}

	@Override
	public void onTranscripts(Chromosome chr, Iterable<? extends TranscriptStat> transcripts) {
		// TODO: Do we need to report transcripts of spike-ins?
		if (!isSpikeIn(chr)){
			transcriptDefinitionsCollector.setForChromosome(chr, transcripts);
			notifyAboutTranscripts = true;
		}
	}

	@Override
	public void endPreparedReferences() {
		// Genes are sent before the offset is computed because their definitions do not depend on
		// it.
		if (notifyAboutGenes){
			definitionReceiver.geneDefinitions(geneDefinitionsCollector);
		}

		// The offset is the number of genes over all chromosomes, for example 3 plus 5 genes gives
		// 8, and it is 0 when no genes arrived. It must be set before the two checks, which read
		// it through getSpikeInOffset.
		spikeInOffset = geneDefinitionsCollector.getCount();
		geneDefinitionsCollector.checkGeneIndicesLessThanOffset();
		spikeInDefinitionsCollector.checkGeneIndicesGreaterThanOrEqualToOffset();

		// Spike-ins go out only after the offset exists, since
		// SpikeInDefinitionImpl.getSpikeInIndex subtracts it.
		if (notifyAboutSpikeIns){
			definitionReceiver.spikeInDefinitions(spikeInDefinitionsCollector);
		}

		if (notifyAboutTranscripts){
			definitionReceiver.transcriptDefinitions(transcriptDefinitionsCollector);
		}

		// Called even when nothing was collected, so the receiver always sees the end of the
		// definitions.
		definitionReceiver.endDefinitions();
	}

	@Override
	public int getSpikeInOffset() {
		if (spikeInOffset == null){
			throw new IllegalStateException("Did not expect this to be called so early");
		}
		return spikeInOffset;
	}

	private boolean isSpikeIn(Chromosome chr) {
		Genome originalGenome = genomesDefinition.getOriginalGenome();
		Set<Chromosome> chromosomes = originalGenome.getChromosomes();
		return !chromosomes.contains(chr);
	}

	/**
	 * Holds one stored iterable per chromosome and lets the base class read them chromosome by
	 * chromosome, turning each source stat into a definition through transform.
	 */
	private static abstract class DefinitionsCollector<S, T> extends PerChromosomeIteratorToSingleIterable<S, T> {
		protected final Map<Chromosome, Iterable<? extends S>> chrToValues = new HashMap<>();

		public DefinitionsCollector(Iterable<Chromosome> chromosomeIterable) {
			super(chromosomeIterable);
		}

		/**
		 * A second call for the same chromosome replaces the earlier values.
		 */
		public void setForChromosome(Chromosome chr, Iterable<? extends S> genes) {
			chrToValues.put(chr, genes);
		}

		@Override
		protected Iterator<? extends S> getForChromosome(Chromosome chr) {
			Iterable<? extends S> iterable = chrToValues.get(chr);
			// A chromosome of the genome that never received values fails here as soon as its
			// values are requested, and the message lists the chromosomes that did.
			if (iterable == null){
				throw new IllegalArgumentException("Unexpected chromosome " + chr + ", expected one of " + chrToValues.keySet());
			}
			return iterable.iterator();
		}
	}

	private class GeneDefinitionsCollector extends DefinitionsCollector<GeneStat, GeneDefinition> {

		public GeneDefinitionsCollector(Genome genome) {
			super(genome);
		}

		@Override
		protected GeneDefinition transform(Chromosome chr, GeneStat source) {
			return new GeneDefinitionImpl(chr, source);
		}

		/**
		 * Sums the sizes over all chromosomes. Each iterable is read again later by the checks and
		 * the receiver, so the iterables must yield a fresh iterator on every call.
		 */
		public int getCount() {
			int result = 0;
			for (Iterable<? extends GeneStat> iterable : chrToValues.values()) {
				result += getCount(iterable);
			}
			return result;
		}

		private int getCount(Iterable<?> iterable) {
			// Collections report their size directly. Other iterables are counted by walking them
			// once.
			if (iterable instanceof Collection){
				return ((Collection<?>)iterable).size();
			} else {
				// do this the expensive way
				int result = 0;
				Iterator<?> iterator = iterable.iterator();
				while (iterator.hasNext()){
					result++;
					iterator.next();
				}
				return result;
			}
		}

		/**
		 * Any gene index at or beyond the offset means gene and spike-in indices interleave, which
		 * would make spike-in indices derived by subtraction wrong.
		 */
		public void checkGeneIndicesLessThanOffset() {
			int offset = getSpikeInOffset();
			for (Iterable<? extends GeneStat> iterable : chrToValues.values()) {
				for (GeneStat geneStat : iterable) {
					int geneIndex = geneStat.getGeneIndex();
					if (geneIndex >= offset){
						throw new IllegalStateException("Expected to first get all genes and then spike-ins, got gene index " + geneIndex + " vs supposed offset " + offset);
					}
				}
			}
		}
	}

	/**
	 * Reads every value through to the wrapped stat on each call. The stat itself carries no
	 * chromosome, so this wrapper adds it.
	 */
	private static class GeneDefinitionImpl implements GeneDefinition {
		private final Chromosome chr;
		private final GeneStat source;

		public GeneDefinitionImpl(Chromosome chr, GeneStat source) {
			this.chr = chr;
			this.source = source;
		}

		@Override
		public Chromosome getChromosome() {
			return chr;
		}

		@Override
		public String getId() {
			return source.getId();
		}

		@Override
		public String getName() {
			return source.getName();
		}

		@Override
		public int getGeneIndex() {
			return source.getGeneIndex();
		}
	}

	private static class TranscriptDefinitionsCollector extends DefinitionsCollector<TranscriptStat, TranscriptDefinition> {

		public TranscriptDefinitionsCollector(Genome genome) {
			super(genome);
		}

		@Override
		protected TranscriptDefinition transform(Chromosome chr, TranscriptStat source) {
			return new TranscriptDefinitionImpl(chr, source);
		}

	}

	private static class TranscriptDefinitionImpl implements TranscriptDefinition {

		private final Chromosome chr;
		private final TranscriptStat source;

		public TranscriptDefinitionImpl(Chromosome chr, TranscriptStat source) {
			this.chr = chr;
			this.source = source;
		}

		@Override
		public Chromosome getChromosome() {
			return chr;
		}

		@Override
		public String getId() {
			return source.getId();
		}

		@Override
		public String getName() {
			return source.getName();
		}

		@Override
		public int getTranscriptIndex() {
			return source.getTranscriptIndex();
		}

		@Override
		public int getGeneIndex() {
			return source.getGeneIndex();
		}
	}

	/**
	 * Inner rather than static, because its check and the definitions it creates read the
	 * enclosing offset.
	 */
	private class SpikeInDefinitionsCollector extends DefinitionsCollector<GeneStat, SpikeInDefinition> {

		public SpikeInDefinitionsCollector(Iterable<Chromosome> chromosomeIterable) {
			super(chromosomeIterable);
		}

		@Override
		protected SpikeInDefinition transform(Chromosome chr, GeneStat source) {
			return new SpikeInDefinitionImpl(source);
		}

		public void checkGeneIndicesGreaterThanOrEqualToOffset() {
			int offset = getSpikeInOffset();
			for (Iterable<? extends GeneStat> iterable : chrToValues.values()) {
				for (GeneStat geneStat : iterable) {
					int geneIndex = geneStat.getGeneIndex();
					if (geneIndex < offset){
						throw new IllegalStateException("Expected to first get all genes and then spike-ins, got gene index " + geneIndex + " for spike-in vs supposed offset " + offset);
					}
				}
			}
		}
	}

	/**
	 * Needs the enclosing instance for the offset, so it can only answer getSpikeInIndex after
	 * endPreparedReferences.
	 */
	private class SpikeInDefinitionImpl implements SpikeInDefinition {
		private final GeneStat source;

		public SpikeInDefinitionImpl(GeneStat source) {
			this.source = source;
		}

		@Override
		public String getName() {
			String name = source.getName();
			// Keeps the text before the first " sequence", so "ABC sequence" becomes "ABC". A name
			// without that marker is returned whole.
			String baseName = StringUtils.substringBefore(name, " sequence");
			return baseName;
		}

		@Override
		public int getSpikeInIndex() {
			// With offset 8, a spike-in whose gene index is 9 gets spike-in index 1.
			return source.getGeneIndex() - getSpikeInOffset();
		}
	}

}
