/*
 * Imports FASTA read files as nucleotide sequence lists: one list per file, or one paired list per
 * file pair when paired-end import is selected. calculate wraps the handler for metadata
 * association, validates the files, and dispatches to the single or paired path. Both paths share
 * one HelicosImport parser, name each list, add history, and post it to the handler and to the
 * output channel. The channel is opened before the file loop and closed after it. A file that
 * fails to read or parse is reported and counted as bad, the loop moves on to the next file, and a
 * summary is reported at the end.
 */
package com.zalvevio.genomics.base.algo.ngsimport.fasta;

import com.zalvevio.api.base.algo.importers.ImportersUtils;
import com.zalvevio.api.base.algo.ngsimport.NgsImportAlgo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.algorithm.OutputPostingInfo;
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
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.FastaNgsImportParams;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.FileFilters;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.NgsImportParamsInterpreter;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsGroupNameProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

/**
 * The annotation limits this algorithm to exactly one thread, with minThreads and maxThreads both
 * 1.
 */
@Streaming
@NonExclusive(minThreads=1, maxThreads=1)
public class FastaNgsImportAlgo extends NgsImportAlgo
{
	private static final String ID = "ngs_import_fasta";

	private static final double VERSION = 1.5;

	public static long algoVersionUID = 8680258307139627896L;
	
	/**
	 * This is the only output channel, added in the constructor; both import paths post every
	 * successfully built list to it.
	 */
	public static final ChannelDescription<NucleotideSequenceList> OUTPUT_SEQUENCE_SOURCE_CHANNEL = new ChannelDescription("Imported reads", "Imported Fasta reads", IMPORT_TYPE, "output_sequence_source");
	
	
	/**
	 * One second converted to 1000 milliseconds, as the int that javax.swing.Timer expects;
	 * toIntExact would throw rather than truncate on overflow.
	 */
	private static final int TIMER_DELAY = Math.toIntExact(TimeUnit.SECONDS.toMillis(1));
	
	/**
	 * Replaced at the start of every calculate call, so group names are worked out per run.
	 */
	private NgsGroupNameProvider groupNameProvider;
	
	public FastaNgsImportAlgo(ApplicationContext applicationContext)
	{
		super( applicationContext );
		addOutputChannel(OUTPUT_SEQUENCE_SOURCE_CHANNEL.createDefaultOutputChannel());
	}

	@Override
	public void calculate( OutputHandler handler, CallableExecutor objectModificationExecutor ) throws AlgoException, InterruptedException 
	{
		this.groupNameProvider = new NgsGroupNameProvider();
		FastaNgsImportParams params = new FastaNgsImportParams( super.getParameters() );
		// Reassigning the parameter sends every later status and output posting through the
		// metadata wrapper.
		handler = new NgsImportAlgo.MetadataOutputHandler(handler, params.metadataAssociationRow.get());
		List<File> inputFiles = super.getInputFiles();
		// Passing true runs the content checks too, so the file list is never empty past this
		// point.
		inputFilesPreConditionCheck( inputFiles, params.pairedEndReads.get(), true );
		// One parser instance serves every file in the run.
		HelicosImport importHelicos = new HelicosImport();
		if( params.pairedEndReads.get() )
		{
			importFastaPairedEnd( inputFiles, importHelicos, handler, params );
		}
		else
		{
			importFasta( inputFiles, importHelicos, handler, params );
		}
	}
	
	@Override
	protected NgsImportParamsInterpreter getNgsInterpreter()
	{
		return new FastaNgsImportParams(this.getParameters());
	}
	
	@Override
	protected String getInterpretterClassKey()
	{
		return FastaNgsImportParams.class.getSimpleName();
	}

	@Override
	public String getName()
	{
		return "Fasta High-Throughput Sequencing Import";
	}
	
	@Override
	protected AlgoParametersInterpreter getInterpreter( AlgoParameters parameters )
	{
		return new FastaNgsImportParams(parameters);
	}
	
	
	private void importFasta( List<File> files, HelicosImport importHelicos, OutputHandler handler, FastaNgsImportParams params ) throws AlgoException, InterruptedException
	{
		Activity progressMeasurerSingle = super.getActivity();
		boolean isDiscardNames = params.discardSequenceNames.get();
		// Every file gets an equal share of 90% of the progress bar; with 3 files each child
		// activity gets 0.3.
		double frac = 0.9/files.size();
		
		OutputChannel<NucleotideSequenceList> channel = getOutputChannel( OUTPUT_SEQUENCE_SOURCE_CHANNEL );
		channel.startPosting();
		
		
		int goodFiles = 0;
		int badFiles = 0;
		for( File f1 : files )
		{
			progressMeasurerSingle.setCurrentActivity("Importing and processing sequence data...");
			Activity curProgMe = progressMeasurerSingle.getChildActivity(frac);
			String objectName = NgsImportHelper.getObjectName( f1 );
			SequenceListBuilder seqListBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
			seqListBuilder.setReadGroup( aReadGroup( objectName ) );
			
			
			// The uncompressed size is the denominator the parser uses to turn bytes read into a
			// progress fraction.
			long sizeFile = FileUtil.getUncompressedLength(f1);
			
			SequenceList list;
			try(BufferedReader reader = FileUtil.getBufferedReader( f1, 1024 * 1024 ))
			{
				String fileName = f1.getName();
				// The Swing timer fires every second on the event thread and refreshes the
				// activity text with the file name while parsing runs.
				Timer timer = new Timer(TIMER_DELAY,  event -> setCurrentActivity(fileName));
				try 
				{
                    timer.start(); 
                    importHelicos.getSequences2(reader, seqListBuilder, curProgMe, sizeFile, isDiscardNames );
                }
                finally 
                { 
                	// Stopping in finally keeps the timer from firing on after a parse failure.
                	timer.stop(); 
                }
				// finish runs inside the try, so a non-nucleotide result is raised as a
				// ParseException and lands in the same catch as read errors.
				list = seqListBuilder.finish();
				if (!(list instanceof NucleotideSequenceList))
				{
					throw new ParseException("Only nucleotide sequences can be imported. "+ f1.getName() + " had " + list.getAlphabet(), 0);
				}
			}
			catch(IOException | ParseException e) 
			{
				// The failure is reported, and the channel stays open for the remaining files.
				handleIOAndParseExceptions( e, f1.getName(), handler, curProgMe );
				badFiles++;
				continue;
			}
			
			// The name and history are set inside a no-undo block, so neither becomes an undoable
			// edit.
			list.startNoUndoBlock();
			list.setName( objectName );
			HistoryEntry entry = createHistoryEntry( f1, null );
			list.addHistory( entry );
			list.endNoUndoBlock();
			progressMeasurerSingle.setCurrentActivity("saving sequence list");
			handler.postStatus(f1.getName() + " imported " + list.size() + " sequences." , this);
			OutputInfo outputInfo = new OutputInfo( groupNameProvider.getGroupName(f1, objectName) );
			OutputPostingInfo outputPostingInfo = OutputPostingInfo.begin().outputInfo( outputInfo ).finish();
			handler.postOutputObjects( CreateList.of(list), this, outputPostingInfo );
			
			// The cast holds because non-nucleotide lists were rejected above.
			channel.postOutputObjects( CreateList.of(((NucleotideSequenceList)list)), outputInfo );
			
			// Cancellation is checked only after posting, so lists already posted stay posted if
			// the run is stopped.
			progressMeasurerSingle.checkStop();
			goodFiles++;
		}
		channel.endPosting();
		ImportersUtils.reportSummary( this, handler, goodFiles, badFiles, 0, "file", progressMeasurerSingle );
	}


	private void importFastaPairedEnd( List<File> files, HelicosImport importHelicos, OutputHandler handler, FastaNgsImportParams params ) throws AlgoException, InterruptedException
	{
		PairedSequenceListTools.ReadOrientation readOrientation = params.readOrientation.get();
		int minDistance = params.minDistance.get();
		int maxDistance = params.maxDistance.get();
		boolean isDiscardNames = params.discardSequenceNames.get();
		
		Activity progressMeasurerSingle = getActivity();
		// Progress is split by the number of pairs rather than files; for 4 files forming 2 pairs,
		// each pair gets 0.45.
		List<Pair<File,File>> filelist = NgsImportHelper.getTupleList(files);
		double frac = 0.9/filelist.size();
		
		OutputChannel<NucleotideSequenceList> channel = getOutputChannel( OUTPUT_SEQUENCE_SOURCE_CHANNEL );
		channel.startPosting();
		
		int goodFilePairs = 0;
		int badFiles = 0;
		for( Pair<File,File> pair : filelist )
		{
			progressMeasurerSingle.setCurrentActivity("Importing and processing sequence data...");
			File f1 = pair.left();
			File f2 = pair.right();

			Activity curProgMe = progressMeasurerSingle.getChildActivity(frac);
			
			String objectName = NgsImportHelper.getObjectName( f1 );
			SequenceListBuilder seqListBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
			seqListBuilder.setReadGroup( aReadGroup( objectName, readOrientation, minDistance, maxDistance ) );

			// Both files feed one shared byte counter in the parser, so the denominator is their
			// combined size.
			long sizeFile = FileUtil.getUncompressedLength(f1) + FileUtil.getUncompressedLength(f2);
			
			try (
					BufferedReader reader1 = FileUtil.getBufferedReader( f1, 1024*1024 );
					BufferedReader reader2 = FileUtil.getBufferedReader( f2, 1024*1024 )
				)
			{
				String fileName1 = f1.getName();
				Timer timer = new Timer(TIMER_DELAY,  event -> setCurrentActivity(fileName1));
				try 
				{
                    timer.start(); 
                    // The parser alternates records from the two readers and throws ParseException
                    // if one file runs out before the other.
                    importHelicos.getSequences2( reader1, reader2, seqListBuilder, curProgMe, sizeFile, isDiscardNames);
                }
                finally 
                { 
                	timer.stop(); 
                }
			}
			catch(IOException | ParseException e) 
			{
				handleIOAndParseExceptions(e,f1.getName() + " and " + f2.getName(), handler, curProgMe);
				// A failed pair counts as two bad files, while a success counts as one good pair.
				badFiles += 2;
				continue;
			}
			
			SequenceList list = seqListBuilder.finish();
			list.startNoUndoBlock();
			list.setName( objectName );
			// Marks the list as paired, with the same orientation and distance range given to its
			// read group.
			PairedSequenceListTools.setPairedSequenceList( list, readOrientation, minDistance, maxDistance );
			HistoryEntry entry = createHistoryEntryPaired( Pair.of(f1,null), Pair.of(f2,null) );
			list.addHistory( entry );
			list.endNoUndoBlock();
			progressMeasurerSingle.setCurrentActivity("saving sequence list");
			handler.postStatus(f1.getName() + " and " + f2.getName() + " imported " + list.size() + " sequences." ,this);
			OutputInfo outputInfo = new OutputInfo( groupNameProvider.getGroupName(f1, objectName) );
			OutputPostingInfo outputPostingInfo = OutputPostingInfo.begin().outputInfo( outputInfo ).finish();
			handler.postOutputObjects( CreateList.of(list), this, outputPostingInfo );
			channel.postOutputObjects( CreateList.of(((NucleotideSequenceList)list)), outputInfo );
			goodFilePairs++;
		}
		channel.endPosting();
		ImportersUtils.reportSummary( this, handler, goodFilePairs, badFiles, 0, "file pair", progressMeasurerSingle );
	}

	/**
	 * The checks run in order: empty or null list, the FASTA file filter on each file, then
	 * pairing when paired, then content validity if the files can be read; the first check that
	 * fails throws.
	 */
	public static void inputFilesPreConditionCheck(List<File> files, boolean isPaired, boolean areFilesAccessible) throws AlgoException
	{
		if (files == null || files.isEmpty()) throw new AlgoException("Please select at least one file.");
		FileFilter ff = FileFilters.createFastaFileFilter();
		for (File f : files)
		{
			if ( !ff.accept( f ) ) throw new AlgoException("The import file '" + f.getName() + "' is not accepted. Only '" + ff.getDescription() + "' files are accepted");
		}
		// msg is set just before each check, so the thrown message belongs to the check that
		// failed.
		String msg = null;
		boolean valid;
		if (isPaired)
		{
			msg = "You have to choose at least 2 files (one forward read fasta file and a reverse read fasta file)";
			valid = NgsImportHelper.checkPairing(files);
			if (valid && areFilesAccessible)
			{
				msg = "The selected files are not valid fasta files.";
				valid = NgsImportHelper.checkHelicosAssignments(files);
			}
		}
		else
		{
			if (areFilesAccessible)
			{
				msg = "The selected files are not valid fasta files.";
				valid = NgsImportHelper.checkHelicosAssignments(files);
			}
			else
			{
				// Unpaired files that cannot be opened pass on the file-filter check alone.
				valid = true;
			}
		}
		if ( !valid ) throw new AlgoException(msg);
	}
	
	/**
	 * Delegates with null as the first argument; the sample name is the only value that varies.
	 */
	private ReadGroup aReadGroup( String sample )
	{
		return super.aReadGroup(null, sample);
	}

	/**
	 * Same as above, with the paired orientation and distance range passed through.
	 */
	private ReadGroup aReadGroup( String sample, PairedSequenceListTools.ReadOrientation readOrientation, int minDistance, int maxDistance )
	{
		return super.aReadGroup(null, sample, readOrientation, minDistance, maxDistance);
	}

	@Override
	public String getClassKey()
	{
		return ID;
	}

	@Override
	public double getVersion()
	{
		return VERSION;
	}

}
