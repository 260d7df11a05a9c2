/*
 * Collects interchromosomal variants and writes them out as a feature track, one pass per
 * chromosome. consume only buffers. finish flushes the buffer, sorts by chromosome and position
 * and hands the list to the report builder. It then walks the list, calling startConsuming and
 * endConsuming for every chromosome index from 0 up to the genome size, whether or not that
 * chromosome has variants. The only concrete subclass forwards these calls to a track consumer,
 * and createConsumer is the only way to build one.
 */
package com.zalvevio.api.base.algo.structuralvariation;

import com.zalvevio.api.base.algo.structuralvariation.algo.StructuralVariantReportBuilder;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

public abstract class InterChromosomalVariantConsumer implements Cleanupable {

	private static final String INTER_STRUCT_TRACK = "Interchromosomal variants"; //NOI18N

	/**
	 * Backing store for the buffer; its content is complete only after buffer.flush in finish.
	 */
	protected final IoList<InterChromosomalVariant> list = new DefaultIoList<InterChromosomalVariant>();
	private final IoListBuffer<InterChromosomalVariant> buffer = new IoListBuffer<InterChromosomalVariant>(list);

	protected final Genome genome;

	/**
	 * Private, so only the nested subclass can extend this class. The genome is taken from the
	 * track itself when the mapping is a MatchTrack; otherwise it is derived from the sequence
	 * mapping.
	 */
	private InterChromosomalVariantConsumer(ReadMappingObject readMapping) {
		if (readMapping instanceof MatchTrack) {
			genome = ((MatchTrack) readMapping).getGenome();
		} else {
			genome = Genome.fromReadMapping(readMapping.asSequenceMapping());
		}
	}

	public void consume(InterChromosomalVariant signatures) {
		buffer.add(signatures);
	}

	@SuppressWarnings("unchecked")
	public ClcObject finish(Activity activity, StructuralVariantReportBuilder reportBuilder, OutputHandler handler, Algo algo) throws InterruptedException {
		try {
			buffer.flush();
			// With no variants, nothing is started or ended and null is returned, so no track is
			// produced.
			if (list.isEmpty()) return null;
		} catch (InterruptedException e1) {
			throw passInterrupt(e1);
		}
		list.sort(InterChromosomalVariant.COMPARATOR, activity);
		reportBuilder.add(list);
		// -1 means no chromosome is open yet, so the first variant does not trigger endConsuming.
		int chr = -1;

		for (InterChromosomalVariant signature: list) {
			if (signature.getChrIndex() != chr) {
				if (chr != -1) {
					try {
						endConsuming();
						handler.postStatus("end consuming", algo);
					} catch (InterruptedException e) {
						throw passInterrupt(e);
					}
				}
				final int newChr = signature.getChrIndex();
				// chromosomes without variants still get an (empty) start/end pass
				try {
					// Example: in a genome of 5 chromosomes with variants on 1 and 3, chromosome 0
					// gets an empty pass here before 1 starts. Chromosome 2 gets one when 3
					// begins, and 4 gets one in the loop after the main loop.
					for (int i = chr + 1; i < newChr; ++i) {
						startConsuming(i);
						handler.postStatus("start consuming skip" + i, algo);
						endConsuming();
						handler.postStatus("end consuming skip", algo);
					}
				} catch (InterruptedException e) {
					throw passInterrupt(e);
				}
				chr = newChr;
				startConsuming(chr);
				handler.postStatus("start consuming" + chr, algo);
			}
			consumeInner(signature);
		}
		endConsuming();
		handler.postStatus("end consuming", algo);
		try {
			// Pads the chromosomes after the last one with variants, so the subclass sees every
			// index below genome.size() exactly once.
			for (int i = chr + 1; i < genome.size(); ++i) {
				startConsuming(i);
				handler.postStatus("start consuming last" + i, algo);
				endConsuming();
				handler.postStatus("end consuming last", algo);
			}
		} catch (InterruptedException e) {
			throw passInterrupt(e);
		}
		return finishInner();
	}

	protected abstract void startConsuming(int index);

	protected abstract void endConsuming();

	protected abstract void consumeInner(InterChromosomalVariant nextSignature);

	protected abstract ClcObject finishInner();

	@Override
	public void cleanup() {
		if (list != null) {
			list.cleanup();
		}
		cleanupInner();
	}

	protected abstract void cleanupInner();

	public static InterChromosomalVariantConsumer createConsumer(ReadMappingObject readMapping) {
		return new InterChromosomalVariantConsumerTrack(readMapping);
	}

	/**
	 * Returns the exception unchanged so it can be used in a throw statement.
	 */
	private static InterruptedException passInterrupt(InterruptedException e) {
		return e;
	}

	private static class InterChromosomalVariantConsumerTrack extends InterChromosomalVariantConsumer {

		final SignatureListConsumerFactory.TrackBasedSingleTrackConsumer consumer;

		InterChromosomalVariantConsumerTrack(ReadMappingObject readMapping) {
			super(readMapping);
			// Strips a trailing "(reads)" in any letter case but not the space before it, so
			// "Sample (reads)" becomes "Sample ".
			final String name = readMapping.getName().replaceAll("(?i)\\(reads\\)$", ""); //NOI18N
			consumer = new SignatureListConsumerFactory.TrackBasedSingleTrackConsumer(genome, name, INTER_STRUCT_TRACK, true);
		}

		protected void endConsuming() {
			consumer.endConsuming();
		}

		protected void startConsuming(int index) {
			consumer.startConsuming(genome.chromosome(index));
		}

		protected ClcObject finishInner() {
			return consumer.finish();
		}

		protected void consumeInner(InterChromosomalVariant nextSignature) {
			consumer.consume(nextSignature.asFeatures());
		}

		@Override
		protected void cleanupInner() {
			consumer.cleanup();
		}

	}

}
