/*
 * Downloads miRBase through MirBaseTools as a sequence list with a comment text. The list is named
 * from the release text in that comment, given a history entry that records the comment and
 * source, and posted as output. A parse, persistence or I/O failure posts one error message
 * instead of output. The run cannot be suspended.
 */
package com.zalvevio.api.genomics.base.algo.rnaseq.smallrna;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.IOException;
import java.text.ParseException;

public class MirBaseDownloadAlgo extends Algo 
{
	/**
	 * ID and VERSION are returned by getClassKey and getVersion.
	 */
	private static final String ID = "mir_base_download";
	private static final double VERSION = 1.0;
	public static long algoVersionUID = 0;

	public static final String NAME = "Download miRBase (legacy)";

	public MirBaseDownloadAlgo(final ApplicationContext applicationContext)
	{
		super(applicationContext);
	}

	@Override
	public boolean isSuspendable()
	{
		return false;
	}

	@Override
	public void calculate(final OutputHandler outputhandler, final CallableExecutor callableExecutor)
		throws AlgoException, InterruptedException
	{
		//Get activity
		final Activity activity = getActivity();

		try
		{
			//Get sequence list and comment
			final Pair<SequenceList, String> data = 
				MirBaseTools.downLoadMirBase(getApplicationContext(), activity);
			final SequenceList sl = data.left();
			final String comment = data.right();
			
			// The name and history changes run inside a no-undo block, which is closed before the
			// list is posted.
			sl.startNoUndoBlock();

			//Set name
			if(comment.indexOf("Release") > -1)
			{
				// The name takes everything from the first "Release" to the end of the comment:
				// "miRBase Release 22" gives "miRBase - Release 22".
				sl.setName("miRBase - " + 
						  comment.substring(comment.indexOf("Release")));
			}
			else
			{
				// A comment without "Release" gives the plain name.
				sl.setName("miRBase");
			}
			
			//Comment
			final StringBuilder commentSB = new StringBuilder(comment);
			// The history comment is the downloaded comment, then a line separator, then the
			// source.
			commentSB.append(Platform.getLineSeparator());
			commentSB.append("Downloaded from: ");
			commentSB.append("mirbase.org.pub.mirbase.CURRENT.miRNA.dat.gz");
			// The history entry is named after this algorithm.
			final HistoryEntry historyEntry = new HistoryEntry(getName(), getApplicationContext());
			historyEntry.setComment(commentSB.toString());
			sl.addHistory(historyEntry);
			
			sl.endNoUndoBlock();
			
			//Set output
			outputhandler.postOutputObjects(CreateList.of(sl), this);

		}
		catch(final ParseException e)
		{
			// All three kinds of failure lead to the same message, and no list is posted.
			showError(outputhandler);
		}
		catch(final PersistenceException e)
		{
			showError(outputhandler);
		}
		catch(final IOException e)
		{
			showError(outputhandler);
		}
		
	}
	
	private void showError(final OutputHandler outputhandler)
	{
		// The message is posted to the output handler, and no exception is thrown.
		outputhandler.postMessage("Cannot download miRBase, please check internet connection and try again", this);		
	}

	@Override
	public String getName()
	{
		return NAME;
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
