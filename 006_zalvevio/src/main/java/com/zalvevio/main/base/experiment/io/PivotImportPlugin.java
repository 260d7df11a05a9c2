/*
 * Imports pivot-format expression files by reading the incoming byte stream as text and handing
 * it, with the separator fixed at construction, to PivotSampleSoftReader.parse. The parsed
 * expression arrays are returned as ClcObjects, and the reader is closed in a finally block
 * whether parsing returns or throws.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.main.base.data.experiment.ExpressionArray;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.List;

/**
 * Plugin for import of pivot files.
 *
 */
public class PivotImportPlugin extends ImportPlugin
{
	public static final String PLUGIN_GROUP = "free";
	// The separation in the file to import that are to be import by the plugin.
	private String separation;

	/**
	 * The separator is stored unchanged and passed to every import; the reader treats the literal
	 * quote-comma-quote value as a special case and splits the header lines differently for it.
	 */
	public PivotImportPlugin( String separation )
	{
		this.separation = separation;
	}

	@Override
	protected ClcFileFilter createFileFilter()
	{
		return new PivotFileFilter();
	}

	@Override
	public ClcObject[] doImport( final BufferedInputStream bufferedInputStream, final String filename, final Activity activity ) throws IOException, ParseException, PersistenceException
	{
		// InputStreamReader is built without a charset, so bytes are decoded with the platform
		// default encoding.
		final BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( bufferedInputStream ) );
		try
		{
			final List<ExpressionArray> listOfExpressionArrays = PivotSampleSoftReader.parse( bufferedReader, getApplicationContext(), activity, separation );
			// Passing a zero-length array lets toArray allocate a result sized to the parsed list,
			// one element per expression array.
			return listOfExpressionArrays.toArray( new ClcObject[ 0 ] );
		}
		finally
		{
			bufferedReader.close();
		}
	}

	@Override
	public String getClassKey()
	{
		return "pivot";
	}

	@Override
	public double getVersion()
	{
		return 1;
	}

	@Override
	public String getName()
	{
		return "Pivot file Importer";
	}
}
