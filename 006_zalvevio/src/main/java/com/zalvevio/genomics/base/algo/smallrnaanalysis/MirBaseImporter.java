package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListSequenceConsumer;
import com.zalvevio.api.genomics.base.smallrnaanalysis.MirBaseTools;
import com.zalvevio.baseimplementation.importplugins.parsers.SeqInputOutputTools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.ParseException;

/**
 * Import MiRNAs for miRBase.
 */
public class MirBaseImporter extends SequenceImportPlugin
{

	public static final String PLUGIN_GROUP = "genomics";

	/**
	 * Returns version of import plugin.
	 * @return version number as a double
	 */
	@Override
	public double getVersion()
	{
		return 1.0;
	}

	/**
	 * Returns class key of plugin.
	 * This string is used to identify the import plugin in persistence frameworks.
	 * @return classkey
	 */
	@Override
	public String getClassKey()
	{
		return "mir_base";
	}

	/**
	 * Returns name of plugin.
	 * @return name of plugin
	 */
	@Override public String getName()
	{
		return "miRBase Import";
	}

	
	protected ClcFileFilter createFileFilter()
	{
		// Accepts a file with the .dat extension or any file sniffed as EMBL whatever its
		// extension; the sniff runs on every call, even when the extension already matches.
		return new ClcFileFilter(new String[]{"dat"}, "MiRBase (.dat)") {
			@Override
			public boolean accept(File f) {
				ImportExportFileFormat format = FileFormatSniffer.guessFileFormat(f);
				return super.accept(f) || format == ImportExportFileFormat.embl;
			}
		};
	}

	/**
	 * Get SequenceList and feed to <code>consumer</code>. Throws ParseException if file is not recognized as an
	 * EMBL file.
	 *
	 * @param stream input file describing a sequence list
	 * @param consumer destination consumer for basicSequences
	 * @param activity reporting about progress
	 * @throws ParseException if <code>stream</code> is not recognized as an EMBL file.
	 * @throws IOException
	 * @throws PersistenceException 
	 */
	public void getSequences(BufferedInputStream stream, String name, SequenceConsumer consumer, Activity activity)
					throws IOException, ParseException, PersistenceException
	{
		// Owns the temporary objects below; the finally block disposes whatever is still
		// registered, whether parsing succeeds or throws.
		TemporaryObjectManager tom = new TemporaryObjectManager();
		try {
			SequenceFactory factory = FactoryManager.getInstance().getSequenceFactory();
			SequenceListSequenceConsumer inner = FactoryManager.getInstance().getSequenceListFactory().createSequenceConsumer();
			// Registered before parsing so the consumer is cleaned up if readEmbl throws.
			tom.registerCleanupable(inner);
			LineNumberReader reader = new LineNumberReader(new InputStreamReader(stream));
			SeqInputOutputTools.readEmbl(reader, inner, getApplicationContext());
			activity.setCurrentActivity("Processing database");
			activity.setProgress(0.2);
			SequenceList list = inner.getSequenceList();
			// The list is taken out before the consumer is disposed; from here on the list is the
			// object the manager must clean up.
			tom.disposeCleanupable(inner);
			tom.registerClcObject(list);
			// Latin names are fixed inside a no-undo block, so those edits are not recorded for
			// undo.
			list.startNoUndoBlock();
			MirBaseTools.fixLatinName(list);
			list.endNoUndoBlock();
			// Progress reaches 1.0 before sequences are handed on, so the loop below reports no
			// further progress.
			activity.setProgress(1.0);
			for (BasicSequence bs: list.asIoListofBasicSequences()) {
				// Each entry is handed on as a new sequence built by the factory rather than as
				// the list's own object, since the list is disposed right after the loop.
				consumer.consume(factory.createBasicSequence(bs));
			}
			tom.disposeClcObject(list);
		} finally {
			tom.disposeAll();
		}
	}
}
