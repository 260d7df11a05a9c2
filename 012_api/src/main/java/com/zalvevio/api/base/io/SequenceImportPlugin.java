package com.zalvevio.api.base.io;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListSequenceConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupBuilder;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;
import java.util.UUID;

/**
 * Plugin for importing data into sequences.
 * 
 * <p>
 * To implement an import plugin, implement {@link #getSequences(BufferedInputStream, String, SequenceConsumer, Activity)}
 * , which gets passed a SequenceConsumer, and then putting data into the consumer using the methods in
 * {@link SequenceConsumer}.
 * 
 * <p>
 * Several methods can be overridden, in order to modify the functionality of the import.
 * 
 */
public abstract class SequenceImportPlugin extends ImportPlugin
{

	/**
	 * A "file" entry in argsMap takes precedence over name; it must be a File, or the cast fails
	 * with ClassCastException.
	 */
	@Override
	public ClcObject[] doImport(final BufferedInputStream in, final String name,
			final Map<String, ? extends Object> argsMap, final Activity activity)
					throws IOException, ParseException, PersistenceException
	{
		if (argsMap != null)
		{
			File file = (File) argsMap.get("file");
			if (file != null)
			{
				return doImport(in, file.getName(), activity);
			}
		}
		return doImport(in, name, activity);
	}

	/**
	 * When several sequences are imported, this method also sets the name of the sequence list and adds a history
	 * entry about the import.
	 */
	@SuppressWarnings({"deprecation"})
	@Override
	public final ClcObject[] doImport(final BufferedInputStream bStream, final String name, final Activity activity)
					throws IOException, ParseException, PersistenceException
	{
		// This history entry is attached only to a sequence list result, never to a single
		// returned sequence.
		HistoryEntry historyEntry = new HistoryEntry("Imported using " + getName(), getApplicationContext());
		String defaultName = getDefaultName(name);
		// The read group's sample is the default name, so it is "NoName" when no usable name was
		// given.
		ReadGroup readGroup = createDefaultReadGroup(defaultName);
		SequenceListSequenceConsumer consumer = FactoryManager.getInstance().getSequenceListFactory()
				.createSequenceConsumer(readGroup);
		try
		{
			this.getSequences(bStream, name, consumer, activity);
		}
		catch (InterruptedException e)
		{
			// An interrupted import discards partial results and returns null rather than
			// throwing.
			cleanup(consumer);
			return null;
		}
		catch (IOException ex)
		{
			cleanup(consumer);
			throw ex;
		}
		catch (ParseException ex)
		{
			cleanup(consumer);
			throw ex;
		}
		catch (PersistenceException ex)
		{
			cleanup(consumer);
			throw ex;
		}

		// A single sequence is returned as is, without list naming or history.
		if (consumer.isSingleton())
		{
			Sequence seq = consumer.getSingletonSequence();
			return new ClcObject[] {seq};
		}
		else
		{
			{
				SequenceList list = consumer.getSequenceList();
				// An empty import returns null; the list's usage count is raised and lowered once,
				// as in cleanup.
				if (list.size() == 0)
				{
					list.increaseUsage();
					list.decreaseUsage();
					return null;
				}

				// The name and history changes are made inside a no-undo block.
				list.startNoUndoBlock();
				// Names starting with CLC_PREFIX make the list take the first sequence's name; the
				// list is non-empty here, so index 0 exists.
				list.setName(useNameOfFirstSequence(name) ? list.getSequence(0).getName() : defaultName);
				list.addHistory(historyEntry);
				list.endNoUndoBlock();
				list.getStatistics();
				return new ClcObject[] {list};
			}
		}
	}

	/**
	 * Raises and lowers the usage count of whatever the consumer built, after a failed or
	 * interrupted import.
	 */
	private void cleanup(SequenceListSequenceConsumer consumer)
	{
		if(consumer.isSingleton())
		{
			Sequence s = consumer.getSingletonSequence();
			s.increaseUsage();
			s.decreaseUsage();
		}
		else
		{
			SequenceList l = consumer.getSequenceList(); 
			l.increaseUsage();
			l.decreaseUsage();
		}

	}



	private static final String NO_NAME = "NoName";
	public static final String CLC_PREFIX = "" + 'C' + '_' + 'L' + '_' + 'C';

	private boolean useNameOfFirstSequence(String fileName)
	{
		return fileName != null && fileName.startsWith(CLC_PREFIX);
	}

	/**
	 * Examples: null, blank, CLC_PREFIX-prefixed or ".fa" give "NoName"; "reads.fa" gives "reads";
	 * "a.tar.gz" gives "a.tar", since only the last extension is removed.
	 */
	private String getDefaultName(String providedName)
	{
		if (providedName == null)
		{
			return NO_NAME;
		}
		else if (providedName.startsWith(CLC_PREFIX))
		{
			return NO_NAME;
		}
		else
		{
			providedName = providedName.trim();
			if (providedName.length() == 0)
			{
				return NO_NAME;
			}
			else
			{ // remove any extension
				int lastDot = providedName.lastIndexOf('.');
				if (lastDot >= 0)
				{
					providedName = providedName.substring(0, lastDot).trim();
					if (providedName.length() == 0)
					{
						return NO_NAME;
					}
					else
					{
						return providedName;
					}
				}
				else
				{
					return providedName;
				}
			}
		}
	}

	/**
	 * This is the method that should be overridden when implementing a SequenceImportPlugin.
	 * 
	 * <p>
	 * <code>consumer.consume(Sequence s)</code> may be called multiple times for each sequence import,
	 * <code>consumer.setAlphabet(a)</code>, might be called in advance if the parser is able to detect the alphabet.
	 * 
	 * @param byteStream
	 *            the stream to read from
	 * @param streamName
	 *            the name of the stream
	 * @param consumer
	 *            the consumer receiving the sequence data
	 * @param activity
	 *            the progress listener
	 */
	public void getSequences(final BufferedInputStream byteStream, final String streamName,
			final SequenceConsumer consumer, final Activity activity)
					throws IOException, ParseException, PersistenceException, InterruptedException
	{
		// Subclasses must override this; the default always throws.
		throw new UnsupportedOperationException(
				"Override getSequences(" + BufferedInputStream.class.getSimpleName() + ", " + String.class.getSimpleName() +
				", " + SequenceConsumer.class.getSimpleName() + ", "
						+ Activity.class.getSimpleName() + ") to avoid this.");
	}

	/**
	 * Creates a read group with a random id for the given sample.
	 */
	private static ReadGroup createDefaultReadGroup(String sampleName)
	{
		ReadGroupBuilder readGroupBuilder = FactoryManager.getInstance().getReadGroupFactory().createReadGroupBuilder();
		// A random id keeps each import's read group distinct even when sample names repeat.
		readGroupBuilder.setId(UUID.randomUUID().toString());
		readGroupBuilder.setSample(sampleName);
		readGroupBuilder.setPlatform(null);
		ReadGroup readGroup = readGroupBuilder.finish();
		return readGroup;
	}
}
