/*
 * Imports RNAML files by handing the whole stream to RnamlReader. The plugin itself only supplies
 * its file filter, class key, version and display name.
 */
package com.zalvevio.baseimplementation.importplugins.rna;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

public class RnamlImportPlugin
		extends SequenceImportPlugin
{
	public static final String PLUGIN_GROUP = "rna";

	public ClcFileFilter createFileFilter()
	{
		return new RnamlFileFilter();
	}

	public void getSequences(BufferedInputStream stream, String name, SequenceConsumer consumer, Activity progressMeasurer) throws IOException, ParseException, PersistenceException
	{
		// The file name is not passed on; the reader gets the consumer, the progress activity and
		// this plugin's application context.
		RnamlReader.readWithActivity(stream, consumer, progressMeasurer, getApplicationContext());
	}

	@Override
	public String getClassKey()
	{
		return "rnaml";
	}

	@Override
	public double getVersion()
	{
		return 1.0;
	}

	@Override
	public String getName()
	{
		return "RNAML File Importer";
	}
}
