/*
 * Turns a list of read set descriptions into read-mapper command lines, plus a provider that
 * replays the same reads. calculateInner wraps each description, sorts the wrappers and merges
 * equal neighbours. It then writes one trimmed FASTA dump for every merged set that lacks one, and
 * packs consecutive sets sharing executable and options into calls whose read totals stay under
 * READ_COUNT_LIMIT. The calls go out on one channel and a single ReadsProvider on the other. The
 * provider hands out the merged sets' reads in the same sorted order, one set per request, so
 * requests must follow that order.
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
import com.zalvevio.api.base.math.misc.SingleLong;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.io.parser.FastaWriter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TrimTools;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadGrouperAlglet;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadMapperCall;
import com.zalvevio.api.genomics.base.algo.assembly.cell.ReadSetDescription;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasMetaDataBuilder.FileInfo;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder.ReadDescriptor;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder.ReadsProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Implementation of {@link ReadGrouperAlglet}
 */
class ReadGrouperAlgletImpl extends AbstractAlglet implements ReadGrouperAlglet {

	/* Maximum number of reads that can be mapped with a single mapper call
	 */
	private static final long READ_COUNT_LIMIT = (1L << 31) - 1;

	/**
	 * The constructor and the getters must use the same key for each channel, so these constants
	 * are shared by both.
	 */
	private static final String READ_SETS = "read sets";
	private static final String CALLS = "calls";
	private static final String READS_PROVIDER = "reads provider";

	ReadGrouperAlgletImpl() {
		super(CreateList.of(InputChannels.createDefaultChannel("Reads", "Read set descriptions",
				ReadSetDescription.class, READ_SETS)),
				CreateList.of(OutputChannels.createDefaultChannel("Read mapper calls", "Read mapper calls",
						ReadMapperCall.class, CALLS), OutputChannels.createDefaultChannel("Reads provider",
						"Reads provider", ReadsProvider.class, READS_PROVIDER)));
	}

	public List<AlgoParametersInterpreter> getParameterInterpreters(AlgoParameters parameters) {
		return Collections.emptyList();
	}

	public InputChannel<ReadSetDescription> getReadsInputChannel() {
		return getInputChannel(ReadSetDescription.class, READ_SETS);
	}

	public OutputChannel<ReadMapperCall> getReadMapperCallsOutputChannel() {
		return getOutputChannel(ReadMapperCall.class, CALLS);
	}

	public OutputChannel<ReadsProvider> getReadsProviderOutputChannel() {
		return getOutputChannel(ReadsProvider.class, READS_PROVIDER);
	}

	@Override
	protected void calculateInner(AlgoParameters parameters, TemporaryObjectManager tom,
			ActivityProvider activityProvider) throws AlgoException, InterruptedException {
		// All descriptions are taken at once, because sorting and joining need the whole list
		// before any call can be posted.
		List<ReadSetDescription> rsds = InputChannels.takeList(getReadsInputChannel());
		OutputChannel<ReadMapperCall> callsOutput = getReadMapperCallsOutputChannel();
		OutputChannel<ReadsProvider> iteratorOutput = getReadsProviderOutputChannel();
		try {

			// The dumps must exist before grouping, because grouping checks each dump's file
			// length to drop empty ones. The dump step also replaces a set's read count with the
			// number of reads actually written.
			List<JoinedReadSetDescription> joinedRsds = joinEquivalentReadSets(rsds);
			for (JoinedReadSetDescription joinedRsd : joinedRsds) {
				joinedRsd.createFastaDumpIfNull(activityProvider);
			}
			List<GroupedReadMapperCall> calls = groupReadSetsByCommandLine(joinedRsds);
			OutputChannels.postAll(callsOutput, calls);
			// The provider is built over the joined list in its sorted order, the same order
			// groupReadSetsByCommandLine walked.
			OutputChannels.postSingleton(iteratorOutput, createReadIterator(joinedRsds));
		} catch (IOException e) {
			// IO failures while writing dumps are rethrown wrapped in AlgoException.
			throw new AlgoException(e);
		}
	}

	/* Sorts the read set descriptions and joins equivalent neighbours
	 * as long as the joined read count stays below READ_COUNT_LIMIT
	 */
	private static final List<JoinedReadSetDescription> joinEquivalentReadSets(List<ReadSetDescription> rsds) {
		// Each description first becomes its own one-member join, so the sort and equality below
		// act on the wrapper's key: executable, options, data options and fasta dump.
		List<JoinedReadSetDescription> singletons = new ArrayList<JoinedReadSetDescription>();
		for (ReadSetDescription rsd : rsds) {
			singletons.add(new JoinedReadSetDescription(rsd));
		}
		// Sorting puts equal keys next to each other, so a single pass that compares only with the
		// current join is enough to merge them.
		Collections.sort(singletons);
		List<JoinedReadSetDescription> result = new ArrayList<JoinedReadSetDescription>();
		JoinedReadSetDescription currentJoin = null;
		for (JoinedReadSetDescription singleton : singletons) {
			// A singleton joins the current group only if the keys match and the sum stays
			// strictly below 2^31 - 1. For example, a group at 2,000,000,000 reads plus a
			// singleton of 200,000,000 gives 2,200,000,000, so the singleton starts a new group.
			// On the first pass currentJoin is null and equals returns false, so the first
			// singleton always starts a group.
			if (singleton.equals(currentJoin) && singleton.getReadCount() + currentJoin.getReadCount() < READ_COUNT_LIMIT) {
				currentJoin.add(singleton);
			} else {
				result.add(singleton);
				// Merged singletons are not put into result; they live on as children of
				// currentJoin.
				currentJoin = singleton;
			}

		}

		return result;
	}

	// Two static classes:
	// JoinedReadSetDescription groups equivalent rsds
	// - and the rsds may or may not have fasta-dump
	// GroupedReadMapperCall groups the calls
	private static final class JoinedReadSetDescription implements ReadSetDescription, Comparable<JoinedReadSetDescription> {
		/**
		 * Exactly one of children and rsdWithFastaDump is non-null. A description that already has
		 * a dump is used as is; otherwise descriptions are collected here to be dumped together.
		 */
		private final List<ReadSetDescription> children;
		private final ReadSetDescription rsdWithFastaDump;
		private final File executable;
		private final String options;
		private final String dataOptions;

		/**
		 * fastaDump is filled by createFastaDumpIfNull. readCount starts as the wrapped count,
		 * grows with add, and after dumping becomes the number of reads written.
		 */
		private FileUtil.TemporaryFileManager fastaDump;
		private long readCount;

		JoinedReadSetDescription(ReadSetDescription rsd) {
			executable = rsd.getExecutable();
			options = rsd.getOptions();
			dataOptions = rsd.getDataOptions();
			readCount = rsd.getReadCount();
			if (rsd.getFastaDump() == null) { // does not have fasta dump
				children = CreateList.of(rsd);
				rsdWithFastaDump = null;
			} else {
				children = null;
				rsdWithFastaDump = rsd;
			}
		}

		@Override
		public File getExecutable() {
			return executable;
		}

		@Override
		public String getOptions() {
			return options;
		}

		@Override
		public String getDataOptions() {
			return dataOptions;
		}

		@Override
		public long getReadCount() {
			return readCount;
		}

		/**
		 * Does nothing for a set that already has a dump, or on a second call.
		 */
		void createFastaDumpIfNull(ActivityProvider activityProvider) throws IOException, InterruptedException {
			if (getFastaDump() != null) {
				return;
			}
			SingleLong dumpedCount = new SingleLong(0);
			fastaDump = dumpFasta(children, dumpedCount, activityProvider);
			// Completely trimmed reads are not written, so the count can drop. For example, 1,000
			// reads of which 12 trim to nothing give readCount 988.
			readCount = dumpedCount.n;
		}

		@Override
		public Iterator<ReadDescriptor> iterator() {
			if (rsdWithFastaDump != null) {
				return rsdWithFastaDump.iterator();
			} else { // do iterator across all children
				// Without a dump of its own, the set yields each child's reads in the order the
				// children were added, one child after another.
				return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(children.iterator(), new Mapper<ReadSetDescription, Iterator<ReadDescriptor>>() {
					@Override
					public Iterator<ReadDescriptor> getMappingOf(ReadSetDescription rsd) {
						return rsd.iterator();
					}
				}));
			}
		}

		/**
		 * Only valid on joins built from a description without a dump, since children is null
		 * otherwise.
		 */
		void add(ReadSetDescription rsd) {
			children.add(rsd);
			readCount += rsd.getReadCount();
		}

		@Override
		public void cleanup() {

			// A join built from a dumped description leaves cleanup to that description; otherwise
			// the dump written here is removed, and each child is cleaned as well.
			if (rsdWithFastaDump != null) {
				rsdWithFastaDump.cleanup();
			} else {
				if (fastaDump != null) {
					fastaDump.cleanup();
				}
				for (ReadSetDescription rds : children) {
					rds.cleanup();
				}
			}

		}

		@Override
		public File getFastaDump() {
			if (rsdWithFastaDump != null) {
				return rsdWithFastaDump.getFastaDump();
			} else {
				return fastaDump == null ? null : fastaDump.file;
			}
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (!(obj instanceof JoinedReadSetDescription)) {
				return false;
			} else {
				JoinedReadSetDescription other = (JoinedReadSetDescription) obj;
				// Two joins match only when both lack a dump or both name equal dump files, so
				// dumped and undumped sets are never merged.
				return executable.equals(other.executable) && options.equals(other.options) && dataOptions.equals(other.dataOptions) && Null.equals(getFastaDump(), other.getFastaDump());
			}
		}

		@Override
		public int hashCode() {
			int result = 19;
			result = 31 * result + executable.hashCode();
			result = 31 * result + options.hashCode();
			result = 31 * result + dataOptions.hashCode();
			// Only the presence of a dump enters the hash, not which file. This stays consistent
			// with equals, because equal objects agree on that presence.
			result = 31 * result + (getFastaDump() == null ? 0 : 1);
			return result;
		}

		@Override
		public int compareTo(JoinedReadSetDescription other) {
			// Ordering uses the same fields as equals, with the dump compared last, so equal
			// objects end up adjacent after sorting.
			int c = executable.compareTo(other.executable);
			if (c != 0) {
				return c;
			}
			c = options.compareTo(other.options);
			if (c != 0) {
				return c;
			}
			c = dataOptions.compareTo(other.dataOptions);
			if (c != 0) {
				return c;
			}
			return Null.compare(getFastaDump(), other.getFastaDump());
		}

		@Override
		public String toString() {
			return "JoinedReadSetDescription[" + executable.getAbsolutePath() + ", " + options + ", " + dataOptions + ", "
					+ readCount + ", " + children + "]";
		}
	}

	private static class GroupedReadMapperCall implements ReadMapperCall {
		// Call descriptions with equivalent executables and options
		// - and with a number of reads within READ_COUNT_LIMIT
		private final List<ReadSetDescription> rsds = new ArrayList<ReadSetDescription>();
		/**
		 * Sum of getReadCount over rsds, kept so grouping can check the limit without rescanning
		 * the list.
		 */
		private long readCount;

		/**
		 * A call always starts with one set, so rsds.get(0) in getCommand always has an element.
		 */
		protected GroupedReadMapperCall(ReadSetDescription rsd) {
			add(rsd);
		}

		public void add(ReadSetDescription rsd) {
			rsds.add(rsd);
			readCount += rsd.getReadCount();
		}

		@Override
		public String[] getCommand(File referenceFasta, File casFile) {
			// The command is built in this order: the first set's executable and options, then
			// "-d" and the reference, then each set's data options followed by its dump, then "-o"
			// and the cas file. For example, options "-a  -b" with two sets give [exe, -a, -b, -d,
			// ref, data1..., dump1, data2..., dump2, -o, cas]. Grouping only puts sets with the
			// same executable and options together, so using the first set's values is enough.
			List<String> cmd = new ArrayList<String>();
			ReadSetDescription first = rsds.get(0);
			cmd.add(first.getExecutable().getAbsolutePath());
			// StringTokenizer splits on whitespace and skips runs of it, so repeated spaces
			// produce no empty arguments.
			StringTokenizer st = new StringTokenizer(first.getOptions());
			while (st.hasMoreTokens()) {
				cmd.add(st.nextToken()); /* NOTE: The current handling of command line option
				 * values forbids usage of option arguments
				 * containing spaces and/or TAB-characters.
				 */
			}
			cmd.add("-d");
			cmd.add(FileUtil.getShortPathName(referenceFasta.getAbsolutePath()));
			for (ReadSetDescription rsd : rsds) {
				st = new StringTokenizer(rsd.getDataOptions());
				while (st.hasMoreTokens()) {
					cmd.add(st.nextToken());
				}
				// Each set's dump must exist by now.
				cmd.add(FileUtil.getShortPathName(rsd.getFastaDump().getAbsolutePath()));
			}
			cmd.add("-o");
			cmd.add(FileUtil.getShortPathName(casFile.getAbsolutePath()));
			return cmd.toArray(new String[0]);
		}

		@Override
		public void cleanup() {
			// For joined sets this also removes the dump they wrote.
			for (ReadSetDescription rsd : rsds) {
				rsd.cleanup();
			}
		}

		public long getReadCount() {
			return readCount;
		}

		@Override
		public String toString() {
			return "RunDescription[" + readCount + ", " + rsds + "]";
		}
	}

	private static FileUtil.TemporaryFileManager dumpFasta(List<ReadSetDescription> rsds,
			final SingleLong dumpCount,
			final ActivityProvider activityProvider) throws IOException, InterruptedException {
		// The temporary file is returned, and the caller takes over its cleanup.
		final FileUtil.TemporaryFileManager fastaDump = new FileUtil.TemporaryFileManager("clc", ".fasta");
		final OutputStream outputStream = new FileOutputStream(fastaDump.file);
		for (ReadSetDescription rsd : rsds) {
			Activity activity = activityProvider.getActivityFor(rsd);
			long readCount = rsd.getReadCount();
			long done = 0;
			for (final Iterator<ReadDescriptor> it = rsd.iterator(); it.hasNext(); ) {
				BasicSequence bs = it.next().read;
				SymbolSource trimmed;
				// Untrimmed reads are written whole. Trimmed ones are cut to their good region,
				// and asTrimmed returns null when nothing is left.
				if (TrimTools.isTrimmed(bs)) {
					trimmed = asTrimmed(bs);
				} else {
					trimmed = bs;
				}
				if (trimmed != null) {
					FastaWriter.writeFasta(trimmed, outputStream, FastaWriter.HeaderType.ANONYMOUS, false);
					// dumpCount counts only reads actually written and reaches the caller through
					// the shared SingleLong.
					++ dumpCount.n;
				}// else the read is trimmed away completely and skipped
				++ done;
				// Progress is reported and a stop is checked whenever the low ten bits of done are
				// zero, that is at 1024, 2048, 3072 reads and so on.
				if ((done & 0x3ff) == 0) {
					activity.setProgress((double)done / readCount);
					activity.checkStop();
				}
			}
		}
		outputStream.close();
		return fastaDump;
	}

	private static SymbolSource asTrimmed(BasicSequence bs) {
		Region r = TrimTools.getGoodRegion(bs);
		// The good region is clamped to 0 and the sequence length. For example, a 100-long read
		// with region min -3 and max 120 gives start 0 and end 100; a region whose end is at or
		// before its start counts as empty.
		int start = Math.max(0, r.getFirstPos().getMin());
		int end = Math.min(bs.getLength(), r.getLastPos().getMax());			
		if (end <= start) {
			return null;
		} else {
			return SequenceTools.getSubSequence(bs, start, end);
		}
	}

	/**
	 * The provider keeps state: each getIteratorFor call takes the next set by fileIndex and
	 * ignores fileInfo. Calls must therefore come in list order, and a call past the list's end
	 * fails in get.
	 */
	private ReadsProvider createReadIterator(final List<? extends ReadSetDescription> rsds) {
		return new ReadsProvider() {
			int fileIndex = 0;
			ReadSetDescription rsd;

			@Override
			public Iterator<ReadDescriptor> getIteratorFor(FileInfo fileInfo) throws IOException, PersistenceException {
				rsd = rsds.get(fileIndex++);
				final Iterator<ReadDescriptor> it = IteratorTools.getFilteredIterator(rsd.iterator(),
						new Filter<ReadDescriptor>() {
							@Override
							public boolean doesInclude(ReadDescriptor rd) {
								BasicSequence object = rd.read;
								// Reads completely trimmed away are dropped here, as dumpFasta
								// also leaves out reads whose trimmed region is empty.
								if (TrimTools.isCompletelyTrimmedAway(object)) {
									// Raise and lower the usage count of the skipped ClcObject
									if (object instanceof ClcObject) {
										((ClcObject) object).increaseUsage();
										((ClcObject) object).decreaseUsage();
									}
									return false;
								} else {
									return true;
								}
							}

						});
				return it;
			}
		};
	}

	/**
	 * Groups consecutive sets sharing executable and options. Because the input is sorted by
	 * executable and then options, such sets are adjacent, and only the read limit splits them.
	 * Sets whose dump file has zero length get no call.
	 */
	private static List<GroupedReadMapperCall> groupReadSetsByCommandLine(List<? extends ReadSetDescription> rsds) {
		List<GroupedReadMapperCall> result = new ArrayList<GroupedReadMapperCall>();
		File currentExec = null;
		String currentOptions = null;
		GroupedReadMapperCall currentGroup = null;
		for (ReadSetDescription rsd : rsds) {
			if(rsd.getFastaDump().length() == 0){ // don't make calls for empty fasta
				continue;
			}
			// For the first kept set currentExec is null and File.equals(null) is false, so
			// currentGroup is never dereferenced while null.
			if (rsd.getExecutable().equals(currentExec) && rsd.getOptions().equals(currentOptions)
					&& currentGroup.getReadCount() + rsd.getReadCount() < READ_COUNT_LIMIT) {
				currentGroup.add(rsd);
			} else {
				currentExec = rsd.getExecutable();
				currentOptions = rsd.getOptions();
				currentGroup = new GroupedReadMapperCall(rsd);
				result.add(currentGroup);
			}
		}
		return result;
	}

}
