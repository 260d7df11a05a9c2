/*
 * Reads CAS alignment files and turns each read's mapping outcome into a result object posted on
 * one output channel, for later use by match and read consumers. calculateInner takes a single
 * reads provider and iterates over the CAS file descriptions, reading each one through a
 * MatchCasBuilder. The builder's handler callbacks map single, paired, broken-pair and unmatched
 * reads to SingleMatch, PairedMatch, BrokenPairedMatch and NoMatch. Each result routes its reads
 * in consume: mapped reads go to a MatchConsumer picked by reference number and unmapped ones to a
 * read consumer. A DisposingMatchConsumerIndex makes mapped reads be released through cleanup
 * instead.
 */
package com.zalvevio.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.algorithm.AbstractAlglet;
import com.zalvevio.api.base.algorithm.ActivityProvider;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.InputChannels;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputChannels;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.math.misc.PairTarget;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotationBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.cas.CasTools;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasFileDescription;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult.MatchConsumerIndex;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult.ReadConsumerIndex;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasReaderAlglet;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder.MatchInfo;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasReader;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder.MatchHandler;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder.ReadSource;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder.ReadsProvider;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CasReaderAlgletImpl extends AbstractAlglet implements
		CasReaderAlglet {
	
	/**
	 * Channel keys; the constructor registers channels under these and the getters look them up by
	 * the same keys, so the two must stay in step.
	 */
	private static final String CAS = "cas";
	private static final String READS = "reads";
	private static final String MATCHES = "matches";
	
	/**
	 * Optional per-reference circularity lookup passed to each MatchCasBuilder; it is null when
	 * the no-argument constructor is used.
	 */
	private final Mapper<Integer, Boolean> targetReferenceCircularity;

	CasReaderAlgletImpl(){
		this(null);
	}
	
	CasReaderAlgletImpl(Mapper<Integer, Boolean> targetReferenceCircularity) {
		// Declares two inputs, CAS file descriptions and a reads provider, and one output of
		// CasMatchResult objects.
		super(CreateList.of(
				InputChannels.createDefaultChannel("CAS file",
						"CAS file", CasFileDescription.class,
						CAS), InputChannels.createDefaultChannel("Reads",
						"Provider of reads",
						MatchCasBuilder.ReadsProvider.class, READS)),
				CreateList.of(OutputChannels.<CasMatchResult>createDefaultChannel(
						"Matches", "Matches", CasMatchResult.class, MATCHES)));
		this.targetReferenceCircularity = targetReferenceCircularity;
	}

	/**
	 * The alglet reads no parameters, so it offers no interpreters.
	 */
	public List<AlgoParametersInterpreter> getParameterInterpreters(
			AlgoParameters parameters) {
		return Collections.emptyList();
	}

	@Override
	public InputChannel<CasFileDescription> getCasFilesInputChannel() {
		return getInputChannel(CasFileDescription.class, CAS);
	}

	@Override
	public InputChannel<MatchCasBuilder.ReadsProvider> getReadsProviderInputChannel() {
		return getInputChannel(MatchCasBuilder.ReadsProvider.class, READS);
	}

	@Override
	public OutputChannel<CasMatchResult> getMatchOutputChannel() {
		return getOutputChannel(CasMatchResult.class, MATCHES);
	}

	@Override
	protected void calculateInner(AlgoParameters parameters,
			TemporaryObjectManager tom, final ActivityProvider activityProvider)
			throws AlgoException, InterruptedException {

		final OutputChannel<CasMatchResult> output = getMatchOutputChannel();

		// Each callback wraps its arguments in a result object and posts it at once, in the order
		// the CAS reader reports the reads.
		final MatchHandler handler = new MatchHandler() {

			@Override
			public void single(final ReadSource readSource,
					final MatchInfo matchInfo,
					final BasicSequence annotatedReadClone) {
				output.postOutputObject(new SingleMatch(readSource, matchInfo,
						annotatedReadClone));
			}

			@Override
			public void brokenPair(final ReadSource readSource,
					final MatchInfo matchInfo1,
					final BasicSequence annotatedReadClone1,
					final MatchInfo matchInfo2,
					final BasicSequence annotatedReadClone2) {
				output.postOutputObject(new BrokenPairedMatch(readSource,
						matchInfo1, annotatedReadClone1, matchInfo2,
						annotatedReadClone2));
			}

			@Override
			public void pair(final ReadSource readSource,
					final MatchInfo matchInfo1,
					final BasicSequence annotatedReadClone1,
					final MatchInfo matchInfo2,
					final BasicSequence annotatedReadClone2) {
				output.postOutputObject(new PairedMatch(readSource, matchInfo1,
						annotatedReadClone1, matchInfo2, annotatedReadClone2));
			}

			@Override
			public void noMatch(final ReadSource readSource,
					final BasicSequence readClone) {
				output.postOutputObject(new NoMatch(readSource,
						readClone));
			}
		};

		// A single reads provider is taken and reused for every CAS file below.
		ReadsProvider reads = InputChannels.takeSingleton(getReadsProviderInputChannel());
		InputChannel<CasFileDescription> casInput = getCasFilesInputChannel();

		try {
			// Posting is opened once before all files and closed after the last one, so results
			// from several CAS files form one stream.
			output.startPosting();
			Iterator<CasFileDescription> it = InputChannels.takeIterator(casInput);
			while (it.hasNext()){
				CasFileDescription cfd = it.next();
				// A new builder is made for each file, while the handler, the reads provider and
				// the circularity mapping are shared; the activity comes from the provider for
				// this file description.
				CasReader.readCas(
						MatchCasBuilder.forReadMapping(reads, handler, targetReferenceCircularity),
						cfd.getCasFile(), activityProvider.getActivityFor(cfd));
			}
			output.endPosting();
		} catch (PersistenceException e) {
			throw new AlgoException(e);
		} catch (IOException e) {
			throw new AlgoException(e);
		}

	}

	/**
	 * Null and non-ClcObject arguments are skipped, since instanceof is false for them.
	 */
	private static void cleanup(Object... objects) {
		for (Object object : objects) {
			if (object instanceof ClcObject) {
				// Raise and drop the usage count so an unused object can be released
				ClcObject clcObject = (ClcObject) object;
				clcObject.increaseUsage();
				clcObject.decreaseUsage();
			}
		}
	}

	/**
	 * Result for a read pair whose mates both mapped; child 0 is the first mate and child 1 the
	 * second.
	 */
	public static class PairedMatch implements CasMatchResult {

		final ReadSource readSource;
		final MatchInfo matchInfo1;
		final BasicSequence read1;
		final MatchInfo matchInfo2;
		final BasicSequence read2;

		public PairedMatch(ReadSource readSource, MatchInfo matchInfo1,
				BasicSequence read1, MatchInfo matchInfo2, BasicSequence read2) {
			super();
			this.readSource = readSource;
			this.matchInfo1 = matchInfo1;
			this.read1 = read1;
			this.matchInfo2 = matchInfo2;
			this.read2 = read2;
		}

		@Override
		public int getChildCount() {
			return 2;
		}

		@Override
		public ReadSource getReadSource() {
			return readSource;
		}

		@Override
		public BasicSequence getReadClone(int childIndex) {
			switch (childIndex) {
			case 0:
				return read1;
			case 1:
				return read2;
			default:
				throw new IndexOutOfBoundsException();
			}
		}

		@Override
		public MatchInfo getMatchInfo(int childIndex) {
			switch (childIndex) {
			case 0:
				return matchInfo1;
			case 1:
				return matchInfo2;
			default:
				throw new IndexOutOfBoundsException();
			}
		}

		@Override
		public void consume(MatchConsumerIndex matchConsumerIndex,
				ReadConsumerIndex readConsumerIndex) {
			// With a disposing index nothing is consumed; in either case both reads are passed to
			// cleanup afterwards.
			if (!(matchConsumerIndex instanceof DisposingMatchConsumerIndex)) {
				// The consumer is chosen by the first mate's reference number only, and both reads
				// get the read-group annotation before they are added.
				MatchConsumer consumer = matchConsumerIndex.getMatchConsumer(
						matchInfo1.getReferenceNumber(), readSource);
				consumer.addPairedMatch(annotateReadGroup(readSource, read1),
						matchInfo1, annotateReadGroup(readSource, read2),
						matchInfo2);
			}
			cleanup(read1, read2);
		}

	}

	/**
	 * Result for a pair reported as broken: each mate may be mapped or unmapped on its own, and
	 * consume handles the four combinations.
	 */
	public static final class BrokenPairedMatch extends PairedMatch {
		
		private static final SequenceClusterFactory SEQ_CLUSTER_FACTORY = FactoryManager.getInstance().getSequenceClusterFactory();

		public BrokenPairedMatch(ReadSource readSource, MatchInfo matchInfo1,
				BasicSequence read1, MatchInfo matchInfo2, BasicSequence read2) {
			super(readSource, matchInfo1, read1, matchInfo2, read2);
		}

		@Override
		public void consume(MatchConsumerIndex matchConsumerIndex,
				ReadConsumerIndex readConsumerIndex) {
			// Neither mate mapped: the two reads go together to the paired read consumer and
			// nothing is released.
			if (matchInfo1 == null && matchInfo2 == null) {
				PairTarget<BasicSequence, BasicSequence> target = readConsumerIndex
						.getPairedReadConsumer(readSource);
				target.put(read1, read2);
			} else if (matchInfo1 != null && matchInfo2 != null) {
				if (matchConsumerIndex instanceof DisposingMatchConsumerIndex) {
					cleanup(read1, read2);
				} else {
					int referenceNr1 = matchInfo1.getReferenceNumber();
					int referenceNr2 = matchInfo2.getReferenceNumber();

					PairedEndAnnotationBuilder builder = SEQ_CLUSTER_FACTORY.createPairedEndAnnotationBuilder();
					
					// Read1's annotation describes read2 with isLeft false, and read2's describes
					// read1 with isLeft true. The end is the start plus the main residue count, so
					// a mate at position 100 with 50 main residues gives 100 to 150. The reference
					// number is -1 when both mates share a reference, for example both on 3; with
					// mates on 3 and 5, read1 records 5 and read2 records 3.
					addAnnotation(
							read1,
							"assembly_paired_end_info",
							getBrokenPairAnnotation(
									builder,
									false,
									matchInfo2.isReversed(),
									matchInfo2.getMultiMatchCount(),
									matchInfo2.getReferencePosition(),
									matchInfo2.getReferencePosition()
											+ CasTools
													.getMainResidueCount(matchInfo2
															.getMatchData()),
									referenceNr1 == referenceNr2 ? -1
											: referenceNr2, matchConsumerIndex));
					addAnnotation(
							read2,
							"assembly_paired_end_info",
							getBrokenPairAnnotation(
									builder,
									true,
									matchInfo1.isReversed(),
									matchInfo1.getMultiMatchCount(),
									matchInfo1.getReferencePosition(),
									matchInfo1.getReferencePosition()
											+ CasTools
													.getMainResidueCount(matchInfo1
															.getMatchData()),
									referenceNr1 == referenceNr2 ? -1
											: referenceNr1, matchConsumerIndex));
					
					consumeMatch(matchConsumerIndex, readSource, matchInfo1,
							read1);
					consumeMatch(matchConsumerIndex, readSource, matchInfo2,
							read2);
				}
			} else if (matchInfo1 == null) {
				Target<BasicSequence> target = readConsumerIndex
						.getSingleReadConsumer(readSource);
				target.put(read1);
				if (matchConsumerIndex instanceof DisposingMatchConsumerIndex) {
					cleanup(read2);
				} else {
					addAnnotation(read2, "assembly_paired_end_info", null);
					consumeMatch(matchConsumerIndex, readSource, matchInfo2, read2);
				}
			} else {
				Target<BasicSequence> target = readConsumerIndex
						.getSingleReadConsumer(readSource);
				target.put(read2);
				if (matchConsumerIndex instanceof DisposingMatchConsumerIndex) {
					cleanup(read1);
				} else {
					addAnnotation(read1, "assembly_paired_end_info", null);
					consumeMatch(matchConsumerIndex, readSource, matchInfo1,
							read1);
				}
			}
		}

		/**
		 * When the sequence is a ClcObject the change is made outside undo tracking; other
		 * sequences are annotated directly.
		 */
		private void addAnnotation(BasicSequence bs, String key, Object value) {
			if (bs instanceof ClcObject) {
				((ClcObject) bs).startNoUndoBlock();
			}
			bs.addAnnotation(key, value);
			if (bs instanceof ClcObject) {
				((ClcObject) bs).endNoUndoBlock();
			}
		}

		/**
		 * A referenceNr of -1 means the mate is on the same reference, so no name is looked up and
		 * length 0 is stored; otherwise the name and length come from the match consumer index.
		 */
		private PairedEndAnnotation getBrokenPairAnnotation(
				PairedEndAnnotationBuilder builder, boolean isLeft, boolean reversed,
				int matchCount, int mainStart, int mainEnd,
				int referenceNr,
				MatchConsumerIndex matchConsumerIndex) {
			String referenceName;
			int referenceLength;
			if (referenceNr == -1) {
				referenceName = null;
				referenceLength = 0;
			} else {
				referenceName = matchConsumerIndex.getReferenceName(referenceNr);
				referenceLength = matchConsumerIndex
						.getReferenceLength(referenceNr);
			}
			return builder.createPairedEndAnnotation(mainStart, mainEnd,
					matchCount, isLeft, reversed, referenceNr, referenceName, referenceLength);
		}

	}

	/**
	 * Result for one read mapped on its own; the child index arguments are ignored because there
	 * is only one child.
	 */
	public static class SingleMatch implements CasMatchResult {

		final ReadSource readSource;
		final MatchInfo matchInfo;
		final BasicSequence read;

		public SingleMatch(ReadSource readSource, MatchInfo matchInfo,
				BasicSequence read) {
			super();
			this.readSource = readSource;
			this.matchInfo = matchInfo;
			this.read = read;
		}

		@Override
		public int getChildCount() {
			return 1;
		}

		@Override
		public ReadSource getReadSource() {
			return readSource;
		}

		@Override
		public MatchInfo getMatchInfo(int childIndex) {
			return matchInfo;
		}

		@Override
		public BasicSequence getReadClone(int childIndex) {
			return read;
		}

		@Override
		public void consume(MatchConsumerIndex consumerIndex,
				ReadConsumerIndex readConsumerIndex) {
			if (consumerIndex instanceof DisposingMatchConsumerIndex) {
				cleanup(read);
			} else {
				consumeMatch(consumerIndex, readSource, matchInfo, read);
			}
		}
	}

	/**
	 * Adds the read source's group under the _RGO_ key when there is one, outside undo tracking
	 * for ClcObjects; it returns the same sequence, so the call can be nested inside an add.
	 */
	private static BasicSequence annotateReadGroup(ReadSource readSource,
			BasicSequence seq) {
		if (readSource != null && readSource.group != null) {
			if (seq instanceof ClcObject) {
				((ClcObject) seq).startNoUndoBlock();
			}
			seq.addAnnotation("_RGO_", readSource.group);
			if (seq instanceof ClcObject) {
				((ClcObject) seq).endNoUndoBlock();
			}
		}
		return seq;
	}

	/**
	 * Picks the consumer for the match's reference number and read source, then adds the read with
	 * its group annotation.
	 */
	private final static void consumeMatch(MatchConsumerIndex consumerIndex,
			ReadSource readSource, MatchInfo matchInfo, BasicSequence read) {
		MatchConsumer consumer = consumerIndex.getMatchConsumer(
				matchInfo.getReferenceNumber(), readSource);
		consumer.addMatch(annotateReadGroup(readSource, read), matchInfo);
	}

	/**
	 * Result for an unmapped read; it carries no MatchInfo.
	 */
	public static final class NoMatch extends SingleMatch {

		public NoMatch(ReadSource readSource, BasicSequence read) {
			super(readSource, null, read);
		}

		/**
		 * The read always goes to the single read consumer, even with a disposing index, and the
		 * match consumer index is not used.
		 */
		@Override
		public void consume(MatchConsumerIndex consumerIndex,
				ReadConsumerIndex readConsumerIndex) {
			readConsumerIndex.getSingleReadConsumer(readSource).put(read);
		}

	}

}
