/*
 * Imports Illumina FASTQ files according to custom reads options, turning each sample's files into
 * single or paired sequence lists per read group. getSampleToReadsToFiles groups the inputs by
 * sample, lane and read type parsed from the file names. doImport walks each sample's lane maps
 * with an IlluminaFastqSequences, which advances every used read file by one record at a time in
 * lockstep. Each option either passes one read type through or concatenates several. Finished
 * lists get history, object info and a group name before going to the handler and the output
 * channel. One TemporaryObjectManager spans all samples and disposes whatever is left at the end,
 * while the channel is started before and ended after all samples.
 */
package com.zalvevio.api.genomics.base.algo.ngsimport.illumina;

import com.zalvevio.api.base.algo.importers.ImportersUtils;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.SingleLong;
import com.zalvevio.api.base.math.misc.SingleReference;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.IlluminaNgsImportParams;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilderByReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsGroupNameProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.algo.ngsimport.ThreadedLookAheadFileReader;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Holds the algorithm and group-name provider used by doImport; the static helpers need neither
 * and can be called on their own.
 */
public class CustomReadsIlluminaImporter {
	
	/**
	 * Supplies the output channel, activities, list builders, history entries and the shared
	 * IO/parse error handling.
	 */
	private final IlluminaNgsImportAlgo algo;
	/**
	 * Turns the first file of a sample plus the per-list sample name into the output group key.
	 */
	private final NgsGroupNameProvider groupNameProvider;
	
	public CustomReadsIlluminaImporter(IlluminaNgsImportAlgo algo, NgsGroupNameProvider groupNameProvider) {
		this.algo = algo;
		this.groupNameProvider = groupNameProvider;
	}

	
	/**
	 * A whole sample is skipped, and not partly posted, when any lane map lacks a used read type
	 * or a file fails to read or parse. Other samples still proceed, and the method ends by
	 * reporting imported, bad and skipped file counts.
	 */
	public void doImport(List<File> files, OutputHandler handler,
			IlluminaNgsImportParams params) throws AlgoException, InterruptedException {
		String invalidReadsOptionsError = params.getInvalidReadsOptionsError();
		if(invalidReadsOptionsError != null) {
			// The params method returns the reason text, which is appended to form the warning.
			throw new AlgoWarningException("Custom reads options is " + invalidReadsOptionsError);
		}
		
		PairedSequenceListTools.ReadOrientation readOrientation = params.readOrientation.get();
		int minDistance = params.minDistance.get();
		int maxDistance = params.maxDistance.get();
		boolean demultiplexMiSeq = params.miSeqDemultiplexing.get();

		// With demultiplexing the read group may depend on each read's name, which is why mate
		// groups are compared further down.
		IlluminaNgsImportAlgo.IlluminaReadGroupFactory readGroupFactory = demultiplexMiSeq ?
				new IlluminaNgsImportAlgo.DemultiplexReadGroupFactory(algo,readOrientation,minDistance,maxDistance)
				: new IlluminaNgsImportAlgo.ConstantReadGroupFactory(algo,readOrientation,minDistance,maxDistance);
		
		boolean joinLanes = params.joinLanes.get();
		List<List<String>> readsOptions = params.getReadsOptions();
		Set<String> readsOptionsUsed = params.getReadsOptionsUsed();

		// goodFilePairs actually counts imported files, one per used read file, not pairs.
		int goodFilePairs = 0;
		AtomicInteger badFiles = new AtomicInteger(0);
		
		int skippedFiles = 0;
		// Kept as an AtomicInteger because the lambda below increments it, and lambdas can only
		// capture effectively final locals.
		AtomicInteger badFileNames = new AtomicInteger(0);
		Map<String, List<Map<String,File>>> sampleToReadsToFiles = getSampleToReadsToFiles(files, joinLanes, badfile -> {
			badFileNames.incrementAndGet();
			handler.postMessage("Skipped input with invalid file name: " + badfile.getName(), algo);
		});
		// Fires only when inputs were given and none could be parsed; an empty file list runs
		// through and just reports zero counts.
		if(sampleToReadsToFiles.isEmpty() && !files.isEmpty()) {
			throw new AlgoWarningException("Could not determine input type (R1, R2, I1, ...) of any inputs. Custom reads options need this information.");
		}
		// Counts lane maps across all samples. Example: samples A (three joined lanes) and B (one
		// lane) give 4, so each sample's activity below gets 0.8/4 = 0.2, whatever its lane count.
		int fileGroups = sampleToReadsToFiles.values().stream().mapToInt(List::size).sum();
		
		
		OutputChannel<NucleotideSequenceList> channel = algo.getOutputChannel(IlluminaNgsImportAlgo.OUTPUT_CHANNEL);
		TemporaryObjectManager tom = new TemporaryObjectManager();
		// The finally block disposes temporaries and ends posting even when a parse error or
		// interruption escapes the loop.
		try {
			channel.startPosting();
			
			for(Map.Entry<String, List<Map<String, File>>> entry : sampleToReadsToFiles.entrySet()) {
				String sample = entry.getKey();
				List<Map<String, File>> readsToFiles = entry.getValue();

				// init
				MapOfCounts<ReadGroup> filtered = MapOfCounts.createEmpty();
				SequenceListBuilderByReadGroup builder = algo.newSequenceListByReadGroupBuilder();
				// Registered so an unfinished builder is still disposed if the sample fails or an
				// exception escapes.
				tom.registerCleanupable(builder);

				Activity readsToFilesActivity = algo.getActivity().getChildActivity(0.8 / fileGroups);
				readsToFilesActivity.setCurrentActivity("Importing " + sample + "...");
				
				// read fastq files and construct paired reads
				Map<String, File> badReadToFile = null;
				for(Map<String, File> readToFile : readsToFiles) {
					Activity readToFileActivity = readsToFilesActivity.getChildActivity(1d / readsToFiles.size());
					
					// Missing read types are the used options minus the types present. Example:
					// used {R1, R2} with a map holding {R1, I1} leaves {R2}, so the sample is
					// skipped.
					Set<String> missingReadFiles = new HashSet<>();
					missingReadFiles.addAll(readsOptionsUsed);
					missingReadFiles.removeAll(readToFile.keySet());
					if(!missingReadFiles.isEmpty()) {
						handler.postMessage("Skipped incomplete sample '" + sample + "', missing: "
								+missingReadFiles.stream().sorted().collect(Collectors.joining(", ")),
								algo);
						// An empty map adds nothing to badFiles, so all of the sample's files end
						// up counted as skipped.
						badReadToFile = Collections.emptyMap();
						readToFileActivity.setProgress(1.0);
						break;
					}

					try {
						IlluminaFastqSequences illuminaFastqSequences = new IlluminaFastqSequences(readToFile,params,readToFileActivity);
						tom.registerCleanupable(illuminaFastqSequences);
						// Stops as soon as any reader is exhausted; done() then rejects the lane
						// if another reader still has data.
						while(illuminaFastqSequences.hasNext()) {
							illuminaFastqSequences.next();
							List<BasicSequence> readOutputs = new ArrayList<>();
							List<String> readOutputsNames = new ArrayList<>();
							// Each option list yields one output read: a one-element list passes
							// that read type through, and a longer one concatenates its read types
							// in list order.
							for(List<String> readOptions : readsOptions) {
								if(readOptions.size() == 1) {
									readOutputs.add(illuminaFastqSequences.getSequence(readOptions.get( 0 ))); // TODO: will be null if filtering is on
									readOutputsNames.add(illuminaFastqSequences.getSequenceName(readOptions.get( 0 )));
								} else {
									// Concat
									int outputSequenceLength = 0;
									boolean hasFilteredSequence = false;
									for(String readOption : readOptions) {
										if(illuminaFastqSequences.getSequence(readOption) == null) {
											hasFilteredSequence = true;
											break;
										}
										outputSequenceLength += illuminaFastqSequences.getSequence( readOption ).getLength();
									}
									if(hasFilteredSequence) {
										readOutputs.add( null );
										readOutputsNames.add(illuminaFastqSequences.getSequenceName(readOptions.get( 0 )));
									} else {
										String outputName = null;
										// Example: an R1 of 10 bases and an I1 of 8 give an
										// 18-byte array, with R1 at 0–9 and I1 at 10–17; qualities
										// are copied to the same offsets unless they are
										// discarded, in which case the array is null.
										byte[] outputSymbols = new byte[outputSequenceLength];
										byte[] outputQualities = params.discardQualityScores.get() ? null : new byte[outputSequenceLength];
										int outputIndex = 0;
										for(String readOption : readOptions) {
											BasicSequence sequence = illuminaFastqSequences.getSequence(readOption);
											if(outputName == null) {
												outputName = illuminaFastqSequences.getSequenceName( readOption );
											}
											byte[] symbols = sequence.getSymbols();
											System.arraycopy(symbols, 0, outputSymbols, outputIndex, symbols.length);
											if(outputQualities != null) {
												byte[] qualitites = TraceDataTools.getAllQualityScores( sequence );
												System.arraycopy(qualitites,0,outputQualities,outputIndex,qualitites.length);
											}
											outputIndex += symbols.length;
										}
										// The name may be dropped from the sequence, but
										// outputName is still kept in readOutputsNames for read
										// group creation.
										BasicSequence outputSequence = FactoryManager.getInstance().getSequenceFactory().createBasicSequence(
												params.discardSequenceNames.get() ? null : outputName, outputSymbols, AlphabetTools.DNATYPE);
										if(outputQualities != null) {
											TraceDataTools.addQualityScores( outputSequence, outputQualities );
										}
										readOutputs.add( outputSequence );
										readOutputsNames.add( outputName );
									}
								}
							}
							// One option gives single reads and two give pairs; any other count of
							// options is rejected.
							if(readOutputs.size() == 1) {
								ReadGroup readGroup = readGroupFactory.createReadGroup( sample, readOutputsNames.get(0) );
								builder.addSingle( readGroup, readOutputs.get(0) );
							} else if(readOutputs.size() == 2) {
								List<ReadGroup> readGroups = List.of(
										readGroupFactory.createReadGroup( sample, readOutputsNames.get( 0 ) ),
										readGroupFactory.createReadGroup( sample, readOutputsNames.get( 1 ) )
								);
								// Group name might have changed due to demultiplexing
								// If one of them was filtered away, add the sequence as single
								if(readOutputs.get(0) != null && readOutputs.get(1) != null) {
									// Compared by reference, so a pair passes only when the
									// factory returned the same ReadGroup instance for both mate
									// names.
									if(readGroups.get(0) != readGroups.get(1)) {
										throw new ParseException(String.format(
												"MiSeq de-multiplexing: The Index Sequence of the paired reads did not match. Make sure the data is valid multiplexed MiSeq data. The non-matching reads were named '%s' and '%s'.",
												readOutputsNames.get(0),readOutputsNames.get(1)),0);
									}
									builder.addPair( readGroups.get(0), readOutputs.get(0), readOutputs.get(1) );
								} else {
									// With one mate filtered, the other is added as a single read
									// under its own group and the filtered one is counted. With
									// both filtered, both are counted.
									for(int i=0; i<2; i++) {
										if(readOutputs.get(i) != null) {
											builder.addSingle( readGroups.get(i), readOutputs.get(i) );
										} else {
											filtered.add( readGroups.get(i), 1 );
										}
									}
								}
							} else {
								throw new IllegalStateException("Invalid read options");
							}
						}
						// done() throws when the readers hold unequal record counts and closes
						// them either way.
						illuminaFastqSequences.done();
						tom.disposeCleanupable(illuminaFastqSequences);
					} catch(IOException | ParseException e) {
						algo.handleIOAndParseExceptions(
								e, 
								readToFile.values().stream().map(File::getName).collect(Collectors.joining(", ")),
								handler,
								readToFileActivity);
						badReadToFile = readToFile;
						break;
					}
					readToFileActivity.setProgress(1.0);
				}
				// Example: two lane maps of three files each, with the second failing, add 3 to
				// badFiles and 3 to skippedFiles.
				int filesInReadsToFiles = readsToFiles.stream().mapToInt(Map::size).sum();
				if(badReadToFile != null) {
					badFiles.addAndGet( badReadToFile.size() );
					skippedFiles += filesInReadsToFiles - badReadToFile.size();
					handler.postStatus("Skipping " + sample, algo);
				} else {
					// calculate and report files
					List<Pair<File, File>> inputFiles = new ArrayList<>();
					List<File> skippedInputFiles = new ArrayList<>();						
					for(Map<String, File> readToFile : readsToFiles) {
						for(Map.Entry<String, File> e : readToFile.entrySet()) {
							// Files whose read type is absent from the used options were never
							// opened, so they are reported as skipped rather than imported.
							if(readsOptionsUsed.contains( e.getKey() )) {
								inputFiles.add( Pair.of( e.getValue(), null ) );
							} else {
								skippedInputFiles.add( e.getValue() );
							}
						}
					}
					handler.postStatus(
							"Imported " + sample + " from " + StringTools.getCountString(inputFiles.size(), "file") + ": " + 
							inputFiles.stream().map(Pair::left).map(File::getName).sorted().collect(Collectors.joining(", ")),algo);
					if(!skippedInputFiles.isEmpty()) {
						handler.postStatus("Skipped " + StringTools.getCountString(skippedInputFiles.size(), "file") + " not part of custom reads options: " + 
								skippedInputFiles.stream().map(File::getName).sorted().collect(Collectors.joining(", ")), 
								algo);						
					}
					goodFilePairs += inputFiles.size();
					skippedFiles += skippedInputFiles.size();
					
					// Lists are named by their per-list sample, with " (paired)" added for paired
					// lists.
					Function<SequenceList, String> nameFunction = sequenceList -> {
						String listSample = IlluminaImporterCommons.getSample( sample, sequenceList );
						if(PairedSequenceListTools.isPairedSequenceList( sequenceList )) {
							return listSample + " (paired)";
						} else {
							return listSample;
						}
					};
					
					// finish
					List<? extends SequenceList> sequenceLists = IlluminaNgsImportAlgo.finishSequenceLists( builder, tom, nameFunction );				
					
					// add history and object info to sequenceLists
					MapOfLists<String, ClcObject> output = MapOfLists.createEmpty();
					for(SequenceList list : sequenceLists) {
						// Paired settings, history and object info are applied inside one no-undo
						// block.
						list.startNoUndoBlock();
						
						String objectInfo;
						if(PairedSequenceListTools.isPairedSequenceList( list )) {
							// Only paired lists get the orientation and distance range, matching
							// the object info text.
							PairedSequenceListTools.setPairedSequenceList( list, readOrientation, minDistance, maxDistance );
							objectInfo = formatObjectInfo( minDistance, maxDistance );
						} else {
							objectInfo = "Illumina single-read";
						}
						
						HistoryEntry historyEntry = algo.createHistoryPaired( inputFiles, !PairedSequenceListTools.isPairedSequenceList( list ), false );
						ReadGroup readGroup = list.getReadGroup();
						int filteredCount = filtered.get( readGroup );
						IlluminaImporterCommons.addFilteringToHistoryIfAny( historyEntry, filteredCount );
						list.addHistory( historyEntry );
						
						ClcObjectTools.addObjectInfo( objectInfo, list );
						list.endNoUndoBlock();
						
						// group name
						File firstFile = readsToFiles.get( 0 ).get( readsOptions.get( 0 ).get( 0 ) );
						String listSample = IlluminaImporterCommons.getSample( sample, list );
						String groupName = groupNameProvider.getGroupName( firstFile, listSample );						
						output.add( groupName, list );
					}
					
					// save output
					readsToFilesActivity.setCurrentActivity("Saving sequence list...");
					// Each group is reported to the handler and sent to the channel under the same
					// OutputInfo.
					for(Map.Entry<String, List<ClcObject>> group : output) {
						// Report object
						OutputInfo oi = new OutputInfo(group.getKey());
						handler.postOutputObjects(group.getValue(), algo, oi);

						// Transfer to output channel
						List<NucleotideSequenceList> nucleotideSequenceList = new ArrayList<>( group.getValue().size() );
						for(ClcObject clcObject : group.getValue()) {
							nucleotideSequenceList.add( (NucleotideSequenceList) clcObject );
						}
						channel.postOutputObjects( nucleotideSequenceList, oi );
						
						// Posted lists are removed from the manager's tracking before the final
						// disposeAll runs.
						tom.deregisterClcObjects(nucleotideSequenceList);						
					}
				}
				
				// Progress is completed for skipped samples as well, so the overall activity still
				// advances.
				readsToFilesActivity.setProgress(1.0);
			}

		} finally {
			tom.disposeAll();
			channel.endPosting();
		}
		

		// warn if all files have been skipped due to invalid names
		if(goodFilePairs == 0 && badFiles.get() == 0 && badFileNames.get() >= 1) {
			throw new AlgoWarningException("Could not parse any file names. See the log for details.");
		}

		
		ImportersUtils.reportSummary(algo, handler, goodFilePairs, badFiles.get(), skippedFiles, "file", null);
	}

	
	/**
	 * Groups File inputs by using their plain file names as the parsed strings.
	 */
	public static Map<String, List<Map<String,File>>> getSampleToReadsToFiles(List<File> files, boolean joinLanes, Consumer<File> badFile) {
		return getSampleToReadsToThings(files, joinLanes, File::getName, badFile);
	}

	/**
	 * Inputs are sorted by their string, so LinkedHashMap order is lexicographic. Unparsable or
	 * duplicate sample-lane-read names go to badFile. Example: sample A with lanes L1 and L2 gives
	 * A → [L1 map, L2 map] when joining, and otherwise A_L1 → [L1 map] and A_L2 → [L2 map]; a null
	 * lane gives just A.
	 */
	public static <T> Map<String, List<Map<String,T>>> getSampleToReadsToThings(List<T> files, boolean joinLanes, Function<T, String> fileToString, Consumer<T> badFile) {
		/*
		 * 1. parse the names -> sample, lane, read -> map from sample to lane to read to file
		 */
		Map<String, Map<String, Map<String, T>>> sampleToLaneToReadToFile = new LinkedHashMap<>();
		for(T file : IteratorTools.foreach(files.stream().sorted( Comparator.comparing( fileToString ) ).iterator())) {
			String fileString = fileToString.apply( file );
			IlluminaNameDecomposition sampleAndLaneAndRead = IlluminaNameDecomposition.tryGetFromFileName( fileString );
			if(sampleAndLaneAndRead == null) {
				badFile.accept( file );
				continue;
			}
			String sample = sampleAndLaneAndRead.getSample();
			String lane = sampleAndLaneAndRead.getLane();
			String read = sampleAndLaneAndRead.getRead();
			// In sorted order the first input for a sample-lane-read is kept and any later one is
			// rejected.
			if(sampleToLaneToReadToFile.getOrDefault( sample, Collections.emptyMap() ).getOrDefault( lane, Collections.emptyMap() ).containsKey( read )) {
				// duplicate sample-lane-read
				badFile.accept(file);
				continue;
			}
			sampleToLaneToReadToFile.computeIfAbsent( sample, k -> new LinkedHashMap<>()).computeIfAbsent( lane, k -> new LinkedHashMap<>()).put( read, file );
		}
		/*
		 * 2. group to get sample -> list of sample-lane-read to file
		 */
		Map<String, List<Map<String,T>>> sampleToReadsToFiles = new LinkedHashMap<>();
		for(Map.Entry<String, Map<String, Map<String, T>>> entry : sampleToLaneToReadToFile.entrySet()) {
			String sample = entry.getKey();
			Map<String, Map<String, T>> laneToReadToFile = entry.getValue();
			for(Map.Entry<String, Map<String, T>> entry2 : laneToReadToFile.entrySet()) {
				String lane = entry2.getKey();
				Map<String, T> readToFile = entry2.getValue();
				if(joinLanes) {
					sampleToReadsToFiles.computeIfAbsent( sample, k -> new ArrayList<>()).add( readToFile );				
				} else {
					sampleToReadsToFiles.put(sample + (lane != null ? "_" + lane : ""), List.of( readToFile ) );
				}
			}
		}

		return sampleToReadsToFiles;
	}


	public static String formatObjectInfo(int minDistance, int maxDistance) {
		return String.format("Illumina paired-end, Minimum distance %d, Maximum distance %d",minDistance,maxDistance);
	}

	
	/**
	 * Opens one reader per used read type. Callers loop hasNext() then next(), read the current
	 * record per type with getSequence and getSequenceName, and finish with done().
	 */
	private static class IlluminaFastqSequences implements Cleanupable {
		
		private final Map<String,File> readToFile;
		private final Activity activity;
		private final Map<String, ThreadedLookAheadFileReader> readToReader;
		private final Map<String, BasicSequence> readToSequence = new LinkedHashMap<>();
		private final Map<String, String> readToSequenceName = new LinkedHashMap<>();
		private final long totalFileSize;
		
		/**
		 * fileBytesRead sums bytes from all readers for one progress fraction, and sequenceCount
		 * throttles progress updates.
		 */
		private long fileBytesRead = 0;
		private long sequenceCount = 0;
		private FastQImportSettings settings;
		
		public IlluminaFastqSequences(
				Map<String,File> readToFile, 
				IlluminaNgsImportParams params,
				Activity activity) throws IOException {
			this.readToFile = readToFile;
			this.activity = activity;
			readToReader = new LinkedHashMap<>();
			long totalFileSize = 0;
			// Only used read types are opened, and the caller's missing-read check ensures each is
			// in the map. Progress size uses the compressed or uncompressed length, as FileUtil
			// chooses per file.
			for(String read : params.getReadsOptionsUsed()) {
				File file = readToFile.get( read );
				readToReader.put( read, ThreadedLookAheadFileReader.getInstance( file ) );
				totalFileSize += FileUtil.useCompressedFileForProgress( file ) ? file.length() : FileUtil.getUncompressedLength( file );
			}
			this.totalFileSize = totalFileSize;

			// Find out if UMIs should be configured for the import
			boolean addUMIs = FastQImport.firstReadHeaderInAllFilesContainsUMI(readToFile.values());

			// The UMI check above looks at every file in the lane map, including read types that
			// are not opened.
			settings = FastQImportSettings.begin()
					.discardNames(params.discardSequenceNames.get())
					.discardQuals(params.discardQualityScores.get())
					.filter(params.useQSeqFilter.get())
					.qualScoreType(params.qualityScore.get())
					.trim(params.illuminaTrim.get()).addUMIs(addUMIs).finish();

		}
		
		/**
		 * Replaces the previous record in every per-read map. A null sequence is treated by the
		 * caller as filtered away.
		 */
		public void next() throws ParseException, InterruptedException {
			readToSequence.clear();
			readToSequenceName.clear();
			for(Map.Entry<String, ThreadedLookAheadFileReader> entry : readToReader.entrySet()) {
				String read = entry.getKey();
				ThreadedLookAheadFileReader reader = entry.getValue();
				File file = readToFile.get(read);
				SingleReference<String> readName = SingleReference.withNull();
				SingleLong bytesRead = new SingleLong(0);
				BasicSequence sequence = FastQImport.getSingleSequence(reader, file.getName(), bytesRead, readName, settings);
				readToSequence.put(read, sequence);
				readToSequenceName.put(read, readName.r);
				fileBytesRead += bytesRead.n;
			}
			// Progress and stop checks run every 256 records: the mask is zero for counts 0, 256,
			// 512 and so on.
			if((sequenceCount++ & 0xFF) == 0) {
				activity.setProgress(fileBytesRead, totalFileSize);
				activity.checkStop();
			}
		}
		
		/**
		 * Returns false as soon as any reader lacks a lookahead line, so the shortest file ends
		 * the loop.
		 */
		public boolean hasNext() {
			for(ThreadedLookAheadFileReader reader : readToReader.values()) {
				if(reader.getLookAheadLine() == null) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Any remaining lookahead line means the files hold different record counts; the finally
		 * block closes the readers even then.
		 */
		public void done() throws ParseException {
			try {
				for(ThreadedLookAheadFileReader reader : readToReader.values()) {
					if(reader.getLookAheadLine() != null) {
						throw new ParseException("The data seems to be corrupt or originates from different sources since the input files contain different numbers of reads!" + Platform.getLineSeparator() + Platform.getLineSeparator() + "The previous sequences have been properly saved but it is highly likely the import data is incomplete or defect. Please double-check the sources.", 0);  
					}
				}
			} finally {
				cleanup();
			}
		}
		
		public BasicSequence getSequence(String read) {
			return readToSequence.get(read);
		}
		
		public String getSequenceName(String read) {
			return readToSequenceName.get(read);
		}
		
		@Override
		public void cleanup() {
			for(ThreadedLookAheadFileReader reader : readToReader.values()) {
				try {
					reader.close();
				} catch(IOException e) {
				}
			}
			readToReader.clear();
		}
		
	}
	
}
