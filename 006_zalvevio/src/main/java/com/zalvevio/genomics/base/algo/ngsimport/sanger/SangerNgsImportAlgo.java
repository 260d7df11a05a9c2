/*
 * Runs the Sanger import as an algorithm: it validates the selected files, reads them through
 * SangerImport, and posts one DNA sequence list tagged with a capillary read group. calculate
 * reads the parameters and wraps the handler in a MetadataOutputHandler carrying the chosen
 * metadata row. It then takes either the single path, which streams every file into one consumer,
 * or the paired path, which pairs files and feeds each pair into a list builder. Both paths count
 * good and bad inputs, give each input a child progress activity, record parameters and sources in
 * a history entry, and post the list to the handler and the output channel.
 */
package com.zalvevio.genomics.base.algo.ngsimport.sanger;

import com.zalvevio.api.base.algo.importers.ImportersUtils;
import com.zalvevio.api.base.algo.ngsimport.NgsImportAlgo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputChannels;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.FileFilters;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.NgsImportParamsInterpreter;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.SangerNgsImportParams;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;
import com.zalvevio.api.free.datatypes.ClcObjectTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListSequenceConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsGroupNameProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.swing.filechooser.FileFilter;

@Streaming
@NonExclusive( minThreads=1, maxThreads=1 )
public class SangerNgsImportAlgo extends NgsImportAlgo {
	private static final String ID = "ngs_import_sanger";
	private static final double VERSION = 1.5;
	public static long algoVersionUID = 8658021448449853766L;
	public static final String OBJECT_INFO_SINGLE = "Sanger";
	public static final String OBJECT_INFO_PAIRED = "Sanger paired-end";

	/**
	 * Assigned at the start of calculate and read by both import paths to derive the output group
	 * name, so calculate must set it before either path runs.
	 */
	NgsGroupNameProvider groupNameProvider;

	/**
	 * Registered as a default channel in the constructor. Both import paths publish their finished
	 * list here as a NucleotideSequenceList.
	 */
	public static final ChannelDescription<NucleotideSequenceList> OUTPUT_CHANNEL = 
			new ChannelDescription<NucleotideSequenceList>("Imported reads", "Imported Sanger reads", IMPORT_TYPE, "output_sequence_list");

	public SangerNgsImportAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
		addOutputChannel(OUTPUT_CHANNEL.createDefaultOutputChannel());
	}

	@Override
	public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {

		groupNameProvider = new NgsGroupNameProvider();
		
		// Wraps the raw parameters so that typed values such as pairedEndReads and
		// discardQualityScores can be read.
		SangerNgsImportParams params = new SangerNgsImportParams( super.getParameters() );

		// Every later post in this run goes through this wrapper, which carries the metadata row
		// chosen in the parameters.
		handler = new MetadataOutputHandler( handler, (MetadataRowReference) params.metadataAssociationRow.get() );
		
		List<File> files = getInputFiles();
		// Validation runs before any file is opened. A rejected extension or a bad count aborts
		// with an AlgoException, and nothing is imported.
		inputFilesPreConditionCheck(files, params.pairedEndReads.get());
		SangerImport importSanger = new SangerImport();
		
		if(params.pairedEndReads.get()){
			importSangerPairedEnds(files, importSanger, handler, params);
		}
		else{
			importSanger(files, importSanger, handler, params.discardSequenceNames.get(), params.discardQualityScores.get());
		}
	}

	@Override
	protected NgsImportParamsInterpreter getNgsInterpreter() {
		// A new interpreter is built on every call instead of a cached one.
		return new SangerNgsImportParams( getParameters() );
	}


	@Override
	protected String getInterpretterClassKey() {
		return "SangerNgsImportParams";
	}


	@Override
	public String getName() {
		return "Sanger High-Throughput Sequencing Import";
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
		return new SangerNgsImportParams( parameters );
	}


	void importSanger(List<File> files, SangerImport importSanger, OutputHandler handler, boolean isDiscardNames, boolean isDiscardQuals) throws AlgoException, InterruptedException{

		Activity progressMeasurerSingle = getActivity();
		// The first file's object name serves both as the read-group sample and as the stem of the
		// output name, as in "<stem> list".
		String baseName = NgsImportHelper.getObjectName(files.get(0));
		String sample = baseName;
		// All files feed this single consumer, so every read lands in one list under one read
		// group.
		SequenceListSequenceConsumer consumer = FactoryManager.getInstance().getSequenceListFactory().createSequenceConsumer(aReadGroup(sample));
		consumer.setAlphabet( AlphabetTools.getDnaAlphabet() );

		// Each file gets an equal share of progress; with four files, each child activity covers
		// 0.25.
		double frac = 1.0 / files.size();
		int goodFiles = 0, badFiles = 0;

		for (File f1 : files) {
			
			Activity curProgMe = progressMeasurerSingle.getChildActivity( frac );

			curProgMe.setCurrentActivity( "Importing and processing sequence data..." );
			try {
				InputStream stream = FileUtil.getInputStream(f1);
				try {
					curProgMe.setCurrentActivity( "Importing " + f1.getName() );
					// The read name is the file name up to its last dot, so "a.b.ab1" becomes
					// "a.b". The finally block closes the stream whether or not the import throws.
					importSanger.getSequences2(stream, f1, f1.getName().substring(0,f1.getName().lastIndexOf(".")), consumer, isDiscardNames, isDiscardQuals);
				} finally {
					if( stream != null ) stream.close();
				}
				// A file counts as good only once its import and this stop check have both
				// returned. A loader result of null still counts as good even though no read was
				// added.
				curProgMe.checkStop();
				goodFiles++;
			} catch (IOException e) {

				// An IOException from opening, reading or closing a file is reported and counted,
				// and the loop continues with the next file instead of aborting.
				handleIOAndParseExceptions(e, f1.getName(), handler, curProgMe);
				badFiles++;
			}
		}

		SequenceList list = consumer.getSequenceList();
		String objectName = baseName + " list";

		// Renaming, history and object info are grouped in one no-undo block, which the
		// endNoUndoBlock call below closes.
		list.startNoUndoBlock();
		list.setName( objectName );
		HistoryEntry entry = new HistoryEntry( getName(), getApplicationContext());
		entry.addParameterEntry( "Discard sequence names", isDiscardNames ? "Yes" : "No");
		entry.addParameterEntry( "Discard quality scores", isDiscardQuals ? "Yes" : "No");
		// Every selected file is recorded as a source, including files whose import failed.
		for (File f : files) 
			entry.addParameterEntry( "Original resource", getCloudOrLocalPath(f) );
		list.addHistory( entry );
		ClcObjectTools.addObjectInfo( OBJECT_INFO_SINGLE, list);
		list.endNoUndoBlock();

		progressMeasurerSingle.setCurrentActivity( "Saving sequence list");
		// The group name is derived from the first file and the list name. The list goes to the
		// handler first and then to the output channel.
		handler.postOutputObjects( CreateList.of( list ), this, new OutputInfo( groupNameProvider.getGroupName(files.get(0), objectName) ));
		postToChannel(OUTPUT_CHANNEL, (NucleotideSequenceList) list);
		handler.postStatus("Imported " + list.size() + " sequences.",  this);
		// Passes the good and bad file counts, zero as the third count, and "file" as the unit of
		// the summary.
		ImportersUtils.reportSummary(this, handler, goodFiles, badFiles, 0, "file", progressMeasurerSingle);

	}

	void importSangerPairedEnds(List<File> files, SangerImport importSanger, OutputHandler handler, SangerNgsImportParams parms) throws AlgoException, InterruptedException {

		Activity progressMeasurerSingle = getActivity();
	
		// NgsImportHelper groups the files into left/right pairs; the precondition check has
		// already ensured a non-empty, even count.
		List<Pair<File,File>> list = NgsImportHelper.getTupleList(files);

		boolean isDiscardNames = parms.discardSequenceNames.get();
		boolean isDiscardQuals = parms.discardQualityScores.get();
		PairedSequenceListTools.ReadOrientation readOrientation = parms.readOrientation.get();
		int minDistance = parms.minDistance.get();
		int maxDistance = parms.maxDistance.get();

		String baseName = NgsImportHelper.getObjectName(files.get(0));
		SequenceListBuilder seqListBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
		String sample = baseName;
		// The read group carries the orientation and the distance range, and the same values are
		// applied to the finished list further down.
		seqListBuilder.setReadGroup(aReadGroup(sample, readOrientation, minDistance, maxDistance));

		// Progress is split per file, not per pair, so with four files (two pairs) each pair's
		// child activity gets 0.25.
		double frac = 1.0/files.size();
		int goodFilePairs = 0, badFiles = 0;

		for ( Pair<File, File> pair : list ) {

			Activity curProgMe = progressMeasurerSingle.getChildActivity( frac );

			curProgMe.setCurrentActivity( "Importing and processing sequence data..." );
			File f1 = pair.left();
			File f2 = pair.right();
			try {
				InputStream stream2 = null;
				InputStream stream1 = FileUtil.getInputStream(f1);
				stream2 = FileUtil.getInputStream(f2);

				try {
					String name1 = null;
					String name2 = null;
					// When names are discarded, both mates still get a name, the literal "No
					// name", because the builder path always creates named sequences.
					if ( isDiscardNames ) {
						name1 = "No name";
						name2 = "No name";
					} else {
						name1 = f1.getName().substring(0, f1.getName().lastIndexOf("."));
						name2 = f2.getName().substring(0, f2.getName().lastIndexOf("."));
					}
					
					curProgMe.setCurrentActivity( f1.getName() );
					// A stop request is checked before each pair is read, after the streams have
					// been opened.
					curProgMe.checkStop();

					importSanger.getSequences2(stream1, f1, name1, seqListBuilder, stream2, f2, name2, isDiscardQuals);
				} finally {
					// Both streams are closed whether or not the import throws. stream2 is
					// null-checked because it is assigned separately from stream1.
					stream1.close();
					if (stream2 != null) stream2.close();
				}

				goodFilePairs++;
			} catch (IOException e) {

				handleIOAndParseExceptions(e, f1.getName() + " and " + f2.getName(), handler, curProgMe);
				// A failed pair counts both of its files as bad, so goodFilePairs counts pairs
				// while badFiles counts files. For example, one failure among three pairs gives 2
				// and 2.
				badFiles+=2;
			}
		}

		// finish yields the list; the name, pairing, history and object info are applied to it
		// afterwards inside one no-undo block.
		SequenceList seqList = seqListBuilder.finish();
		seqList.startNoUndoBlock();
		String objectName = baseName + " (paired)";
		seqList.setName( objectName );

		// Marks the list as paired with the same orientation and distance range that were given to
		// the read group.
		PairedSequenceListTools.setPairedSequenceList(seqList, readOrientation, minDistance, maxDistance);
		HistoryEntry entry = new HistoryEntry( getName(), getApplicationContext());
		entry.addParameterEntry( "Paired reads");
		entry.addParameterEntry( "Discard sequence names", isDiscardNames ? "Yes" : "No");
		entry.addParameterEntry( "Discard quality scores", isDiscardQuals ? "Yes" : "No");
		// Each pair adds two "Original resource" entries, left then right, so the sources appear
		// in pair order.
		for ( Pair<File,File> pair : list ) {
			entry.addParameterEntry( "Original resource", getCloudOrLocalPath( pair.left() ));
			entry.addParameterEntry( "Original resource", getCloudOrLocalPath( pair.right() ));
		}
		entry.addParameterEntry( "Paired orientation", readOrientation.toString() );
		entry.addParameterEntry( "Minimum distance", "" + minDistance );
		entry.addParameterEntry( "Maximum distance", "" + maxDistance );
		seqList.addHistory( entry );
		ClcObjectTools.addObjectInfo( OBJECT_INFO_PAIRED, seqList);
		seqList.endNoUndoBlock();

		setCurrentActivity( "saving sequence list");
		OutputInfo outputInfo = new OutputInfo( groupNameProvider.getGroupName(files.get(0), objectName) );
		handler.postOutputObjects( CreateList.of( seqList ), this, outputInfo );
		// The channel receives the list with the same OutputInfo that was posted to the handler.
		OutputChannels.postAll(getOutputChannel(OUTPUT_CHANNEL), 
				CreateList.of((NucleotideSequenceList) seqList), outputInfo);
		handler.postStatus("imported " + seqList.size() + " sequences.",  this);
		// The summary counts good pairs and bad files, with "file pair" as the unit.
		ImportersUtils.reportSummary(this, handler, goodFilePairs, badFiles, 0, "file pair", progressMeasurer);
	}


	// Only files accepted by the Sanger file filter are allowed.
	public static void inputFilesPreConditionCheck(List<File> files, boolean isPaired) throws AlgoException{

		// Every file must pass the Sanger filter, and the first rejected file ends the check with
		// a message naming the accepted format.
		FileFilter fileFilter = FileFilters.createSangerFileFilter();

		for (File f : files) {
			if(!(fileFilter.accept(f))){
				throw new AlgoException("Only "+fileFilter.getDescription()+" files are accepted");
			}
		}
		// The count rule depends on the mode: paired import needs an even, non-empty count, while
		// single import needs at least one file.
		if(isPaired){
			checkSangerPairedAssignments(files);
		}
		else{
			checkSangerAssignments(files);
		}

	}

	private static void checkSangerAssignments(List<File> files) throws AlgoException{
		// An empty selection is rejected before any import starts.
		if (files == null || files.size() == 0) {
			throw new AlgoException("Please select at least one file.");
		}
	}

	private static void checkSangerPairedAssignments(List<File> files) throws AlgoException{
		// An empty list or an odd count fails, so three files give 3 % 2 == 1 and are rejected,
		// while four files are accepted and later form two pairs.
		if (files == null || files.size() == 0 || files.size() % 2 == 1) {
			throw new AlgoException("Please select an even number of files.");
		}
	}

	private ReadGroup aReadGroup(String sample){
		// Single reads are tagged with the capillary platform and the sample name only.
		return super.aReadGroup(ReadGroupPlatform.CAPILLARY, sample);
	}

	private ReadGroup aReadGroup(String sample, PairedSequenceListTools.ReadOrientation readOrientation, int minDistance, int maxDistance){
		// Paired reads also carry orientation and the minimum and maximum distance in their read
		// group.
		return super.aReadGroup(ReadGroupPlatform.CAPILLARY, sample, readOrientation, minDistance, maxDistance);	
	}

	@Override
	public String getClassKey() {
		return ID;
	}
	@Override
	public double getVersion() {
		return VERSION;
	}

}
