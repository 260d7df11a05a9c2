/*
 * Builds a BLAST database from the input sequences and places it in the folder named by the
 * location parameter. calculate collects the relevant input objects into a DeepObjectList and
 * writes their non-empty sequences to a temporary FASTA file. It runs MakeBlastDb into a randomly
 * named work folder inside the destination, then moves every produced file into the destination
 * itself. Input iterators are fetched again for each pass because each pass consumes one. A
 * missing or unwritable folder is posted as a message and ends the run without an exception.
 */
package com.zalvevio.plugins.blast.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.blast.BlastFactory;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.clcurl.ClcFileUrl;
import com.zalvevio.api.clc.algorithms.DeepObjectList;
import com.zalvevio.api.clc.datatypes.bioinformatics.blastdb.BlastDb;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.plugins.blast.Btools;
import com.zalvevio.plugins.blast.makeblastdb.MakeBlastDb;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Random;

import org.slf4j.Logger;

@NonExclusive(minThreads = 1, maxThreads = 1)
public final class MakeBlastDbAlgo extends Algo
{
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "MakeBlastDbAlgo");

	private final static String ID = "blast_make_db";

	private static final double VERSION = 1.0;
	public static long algoVersionUID = 0;

	public MakeBlastDbAlgo(ApplicationContext applicationContext)
	{
		super(applicationContext);
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters)
	{
		return new MakeBlastDbParameters(parameters);
	}


	@Override
	public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException
	{
		getActivity().setProgress(Double.NaN);
		KnownEndIterator<? extends ClcObject> inputObjectsIterator = getInputObjectsIterator();
		DeepObjectList dol = new DeepObjectList(true);
		
		while (inputObjectsIterator.hasNext()) 
		{
			ClcObject input = inputObjectsIterator.next();
			dol.addObject(Btools.getRelevantObject(input));
		}
		// The location's resource is used directly as a file system path.
		ClcFileUrl location = getParams().getLocation();
		File finalDestDir = new File(location.getResource());
		
		if (!finalDestDir.exists())
		{
			handler.postMessage("Error: Location "+finalDestDir.getAbsolutePath()+" does not exist.", this);
			return;
		}
		Random rand = new Random();
		// The work folder gets a random numeric suffix below 314123313; canWrite below is also
		// false when mkdir did not create it, so both cases end with the same message.
		File tmpDir = new File(finalDestDir,"mkblasttmp"+rand.nextInt(314123313));
		tmpDir.mkdir();
		if (!tmpDir.canWrite())
		{
			handler.postMessage("Error: Cannot write output to "+tmpDir.getAbsolutePath(), this);
			return;
		}
		File tempDir = null;
		try 
		{
			String cntMsg = "Counting Input Sequences";
			handler.postStatus(cntMsg, this);
			getActivity().setCurrentActivity(cntMsg);
			KnownEndIterator<? extends ClcObject> kei = getInputObjectsIterator();
			// A full pass over a fresh iterator, only to count sequences for the status messages.
			int seqcnt = Btools.countObjects(kei);
			
			String validateMsg = "Validating "+seqcnt+" Sequences"; 
			handler.postStatus(validateMsg, this);
			getActivity().setCurrentActivity(validateMsg);
			kei = getInputObjectsIterator();
			// The FASTA file goes to a separate temp folder that is removed in finally; the
			// database itself is built in tmpDir.
			tempDir = FileUtil.getTempDir(null, "makeblastdb");
			
			File exportToFasta = FileUtil.getTempFile(tempDir, "tmp", ".faa");
			
			handler.postStatus("Exporting " + seqcnt + " sequences to fasta", this);
			// The wrapper drops zero-length sequences before export.
			Btools.exportDatabaseSequencesToFasta(new BasicSequenceIteratorWrapper(Btools.getBasicSequenceIterator(dol)), exportToFasta, getActivity());
			handler.postStatus("Succesfully exported to fasta. Now creating database.", this);
			getActivity().setCurrentActivity("Creating database");
			
			// Protein or nucleotide is decided from the first input object alone, read from yet
			// another fresh iterator.
			boolean isProtein = SequenceTools.isProtein(getInputObjectsIterator().next());
			
			String desc = getParams().getDescription();
			if(StringTools.isEmptyOrNull(desc))
				desc = "Created "+(new Date()).toString();
			
			BlastDb blastDb = MakeBlastDb.makeBlastDb(getApplicationContext(), exportToFasta, tmpDir, isProtein, getDbName(), desc, true);
			blastDb.increaseUsage();
			blastDb.decreaseUsage();
			
			
			// Each built file is moved by rename into the destination, leaving tmpDir to be
			// removed.
			for (File f : tmpDir.listFiles()) 
				f.renameTo(new File(finalDestDir+File.separator+f.getName()));
			
			BlastFactory.getInstance().getDatabaseEntries(getApplicationContext());
			handler.postMessage("Database '"+getDbName()+"' created in "+finalDestDir.getAbsolutePath(), this);
			tmpDir.delete();
			// File.delete fails on a folder that still holds files, so in that case the folder is
			// registered for deletion at JVM exit instead.
			if(tmpDir.exists())
				tmpDir.deleteOnExit();
			
		} 
		catch (Exception e) 
		{
			LOGGER.error("", e);
			// An error mentioning libbz2 is posted as a message and ends the run normally; any
			// other exception is logged and rethrown as an AlgoException.
			if(e.getMessage() != null && e.getMessage().contains("libbz2"))
			{
				
				handler.postMessage("Error: "+e.getMessage(), this);
				return;
			}
			throw new AlgoException(e);
		}
		finally 
		{
			// Runs on every path out of the try, removing the FASTA temp folder.
			FileUtil.deleteDirectory(tempDir);

		}
	}

	/**
	 * Look-ahead iterator that yields the wrapped sequences except those of length 0; for example,
	 * lengths 0, 5, 0, 0, 3 yield only the 5 and the 3.
	 */
	private static class BasicSequenceIteratorWrapper implements Iterator<BasicSequence>
	{

		private Iterator<? extends BasicSequence> wrappedIterator;
		private BasicSequence nextNonEmptySequence;

		public BasicSequenceIteratorWrapper(Iterator<? extends BasicSequence> iter)
		{
			wrappedIterator = iter;
			// Prefetching here makes hasNext correct before the first call to next.
			advanceWrappedIteratorToNextNonEmptySequence();
		}

		@Override
		public boolean hasNext()
		{
			return nextNonEmptySequence != null;
		}

		@Override
		public BasicSequence next()
		{
			if (nextNonEmptySequence == null)
				throw new NoSuchElementException();
			BasicSequence bs = nextNonEmptySequence;
			advanceWrappedIteratorToNextNonEmptySequence();
			return bs;
		}

		private void advanceWrappedIteratorToNextNonEmptySequence()
		{
			if (!wrappedIterator.hasNext())
			{
				nextNonEmptySequence = null;
				return;
			}

			nextNonEmptySequence = wrappedIterator.next();
			// Recurses once per consecutive empty sequence until a non-empty one or the end is
			// reached.
			if (nextNonEmptySequence.getLength() == 0)
				advanceWrappedIteratorToNextNonEmptySequence();
		}
	}
	
	private String getDbName() 
	{
		return getParams().getName();
		
	}

	/**
	 * Builds a new interpreter over the same parameters on each call, so every read sees the
	 * current stored values.
	 */
	private MakeBlastDbParameters getParams() {
		return new MakeBlastDbParameters(getParameters());
	}

	@Override
	public String getName() {
		return "Create BLAST Database";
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
