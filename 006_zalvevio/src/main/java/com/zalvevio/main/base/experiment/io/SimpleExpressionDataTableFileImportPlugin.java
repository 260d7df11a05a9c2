/*
 * Imports generic expression data tables by reading the stream as text and delegating parsing to
 * SimpleExpressionDataTableFileReader with the application context and activity. The parsed arrays
 * are returned as ClcObjects, and the reader is closed in a finally block. Which files are offered
 * is decided by the filter that createFileFilter returns.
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

public class SimpleExpressionDataTableFileImportPlugin extends ImportPlugin
{
	public static final String PLUGIN_GROUP = "free";

	@Override
	protected ClcFileFilter createFileFilter()
	{
		return new SimpleExpressionDataTableFileFilter();
	}

	@Override
	public ClcObject[] doImport( final BufferedInputStream bufferedInputStream, final String filename, final Activity activity ) throws IOException, ParseException, PersistenceException
	{
		// Without an explicit charset, bytes are decoded with the platform default encoding.
		final BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( bufferedInputStream ) );
		try
		{
			final List<ExpressionArray> expressionArrays = SimpleExpressionDataTableFileReader.parse( bufferedReader, getApplicationContext(), activity );
			// The result holds one ClcObject for each parsed expression array, in the order parse
			// returned them.
			return expressionArrays.toArray( new ClcObject[ 0 ] );
		}
		finally
		{
			bufferedReader.close();
		}
	}

	@Override
	public String getName()
	{
		return "Generic expression data table format importer";
	}

	@Override
	public double getVersion()
	{
		return 1;
	}

	@Override
	public String getClassKey()
	{
		// The class key is a fixed identifier for this importer, separate from the display name
		// returned by getName.
		return "expression_data_table";
	}
}
