package com.zalvevio.api.base.io;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListSequenceConsumer;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

public abstract class SequenceImportPlugin extends ImportPlugin
{
	private static final String NO_NAME;

	public static final String CLC_PREFIX;

	private static final String[] strings = new String[3];

	static
	{
		NO_NAME = decode("");
		strings[0] = decode("");
		strings[1] = decode("");
		strings[2] = decode("");
		CLC_PREFIX = decode("");
	}

	/**
	 * XORs each character with a repeating five value key.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int value;
			switch (i % 5)
			{
				case 0: value = 63; break;
				case 1: value = 67; break;
				case 2: value = 7; break;
				case 3: value = 45; break;
				default: value = 8; break;
			}
			chars[i] = (char) (chars[i] ^ value);
		}
		return new String(chars).intern();
	}

	/**
	 * Uses the file stored in the option map, if any, to supply the file name.
	 */
	@Override
	public ClcObject[] doImport(BufferedInputStream bis, String fname, Map options,
		Activity monitor)
		throws IOException, ParseException, PersistenceException
	{
		if (options != null)
		{
			File file = (File) options.get(strings[0]);
			if (file != null)
			{
				return doImport(bis, file.getName(), monitor);
			}
		}
		return doImport(bis, fname, monitor);
	}

	/**
	 * Read sequences from the input stream, <code>bis</code> and, if any
	 * sequences are found, return them as an array of CLCObjects.
	 * 
	 * @param bis
	 *            specifies the input stream that will be read.
	 * @param fname
	 *            is the name of file the sequences are read from.
	 * @param monitor
	 *            can be consulted while the sequences are being read.
	 * 
	 * @return Sequences read as an array <code>CLCObject</code>s.
	 * 
	 * @exception IOException
	 *                if a low-level I/O error occurs.
	 * @exception ParseException
	 *                if malformed sequence data was encountered.
	 */
	@Override
	public final ClcObject[] doImport(BufferedInputStream bis, String fname, 
		Activity monitor)
		throws IOException, ParseException, PersistenceException
	{
		// Setup access to fname history information. 
		HistoryEntry he = new HistoryEntry(strings[2] + getName(), getApplicationContext());

		// Determine a default name for the sequences/sequence list.
		String defaultName = getDefaultName(fname);

		// Setup sequence consumer.
		SequenceListSequenceConsumer seqConsumer = FactoryManager.getInstance().getSequenceListFactory().createSequenceConsumer();

		// Read the sequences into the sequence consumer.
		try
		{
			getSequences(bis, fname, seqConsumer, monitor);
		}
		catch (InterruptedException ie)
		{
			cleanup(seqConsumer);
			return null;
		} catch (IOException e1) {
			cleanup(seqConsumer);
			throw e1;
		} catch (ParseException e2) {
			cleanup(seqConsumer);
			throw e2;
		} catch (PersistenceException e3) {
			cleanup(seqConsumer);
			throw e3;
		}

		// Punting on use of a sequence list in the singleton case.
		
		if (seqConsumer.isSingleton())
		{
			Sequence s = seqConsumer.getSingletonSequence();
			return new ClcObject[]{s};
			
		} 
		
		SequenceList sl = seqConsumer.getSequenceList();
		int n = sl.size();
		if (n == 0)
		{
			cleanup(seqConsumer);
			return null;
		}
		
		// Set the name and history of the sequence list.
		sl.startNoUndoBlock();

		String setName = null;
		if (defaultName == USE_NAME_OF_FIRST_SEQUENCE)
		{
			setName = (sl.getSequence(0)).getName();
		}
		else
			setName = defaultName;

		sl.setName(setName);
		sl.addHistory(he);
		sl.endNoUndoBlock();

		// Compute the statistics.
		sl.getStatistics();

		return new ClcObject[]{sl};
	}

	private void cleanup(SequenceListSequenceConsumer seqConsumer)
	{		
		if (seqConsumer.isSingleton())
		{
			Sequence s = seqConsumer.getSingletonSequence();
			s.increaseUsage();
			s.decreaseUsage();
		}		
		else
		{
			SequenceList sl = seqConsumer.getSequenceList();
			sl.increaseUsage();
			sl.decreaseUsage();
		}
	}


	/**
	 * Reads from the input stream, <code>bis</code>, expecting (and scanning
	 * for) the contents relevant to the concrete plugin implementation.
	 * 
	 * @param bis
	 *            specifies the input stream that will be read.
	 * @param fname
	 *            is the name of the file being read.
	 * @param seqConsumer
	 *            is a consumer of the sequential data.
	 * @param monitor
	 *            can be consulted while the sequences are being read.
	 * 
	 * @exception IOException
	 *                if a low-level I/O error occurs.
	 * @exception ParseException
	 *                if malformed sequence data was encountered.
	 */
	@Deprecated
	public void getSequences(BufferedInputStream bis, String fname, 
		SequenceConsumer seqConsumer, ProgressMeasurer monitor)
		throws IOException, ParseException, PersistenceException, InterruptedException
	{
		throw new UnsupportedOperationException(strings[1]);
	}

	public void getSequences(BufferedInputStream bis, String fname, 
		SequenceConsumer seqConsumer, Activity monitor)
		throws IOException, ParseException, PersistenceException, InterruptedException
	{
		getSequences(bis, fname, seqConsumer, new ProgressMeasurer(monitor));
	}

	
	////////////////////// HELPER METHODS /////////////////////////////////////

	/**
	 * Marker value, compared by identity, indicating that the sequence list
	 * should be named after its first sequence.
	 */
	private static final String USE_NAME_OF_FIRST_SEQUENCE = new String(NO_NAME);

	/**
	 * Returns a default name for the sequence list containing the
	 * imported sequences.
	 * 
	 * 1. If the file name starts with <code>CLC_PREFIX</code>, the marker
	 *        <code>USE_NAME_OF_FIRST_SEQUENCE</code> is returned.
	 * 2. Otherwise the trimmed file name without its suffix is returned.
	 * 
	 * Returns <code>NO_NAME</code> if the file name is null or leaves nothing
	 * after trimming and removing the suffix.
	 */
	private String getDefaultName(String fname)
	{
		String setName = null;
		if (fname != null)
		{
			if (fname.startsWith(CLC_PREFIX))
			{
				// Name of sequence list is set to the name of the
				// first contained sequence.
				setName = USE_NAME_OF_FIRST_SEQUENCE; // NB: This is not the name!
			} else if ((fname = fname.trim()).length() == 0) {
				setName = NO_NAME;
			} else {
				// Strip off a suffix
				int dot = fname.trim().lastIndexOf('.');
				if (dot >= 0)
				{
					String fnameSansSuffix = fname.substring(0, dot).trim();
					setName = fnameSansSuffix.length() != 0 ? fnameSansSuffix:NO_NAME;
				}
				else
				{
					setName = fname;
				}
			}
		}
		else
		{
			setName = NO_NAME;
		}
		return setName;
	}

	/**
	 * Add history to sequence, if none present.
	 * 
	 * Furthermore if the name is missing, set it to the supplied name.
	 */
	private void initSequence(HistoryEntry he, String defaultName, Sequence s)
	{
		// add fname history if no history already set
		if (s.getHistory().isEmpty()) {
			s.startNoUndoBlock();
			s.addHistory(he);
			s.endNoUndoBlock();
		}

		// fill in the blanks
		if (s.getName() == null || s.getName().length() == 0)
		{
			s.startNoUndoBlock();
			s.setName(defaultName);
			s.endNoUndoBlock();
		}		
	}
	

}
