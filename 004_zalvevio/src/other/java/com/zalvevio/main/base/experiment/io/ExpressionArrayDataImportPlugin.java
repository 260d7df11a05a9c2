/*
 * Picks the metrics or pivot importer from the first line of the stream, rewinds the stream and
 * hands the whole import to that plugin. A first line containing "Metrics" goes to
 * MetricsImportPlugin. One containing "^PLATFORM" goes to PivotImportPlugin, with a
 * quote-comma-quote separator when the line begins with a comma or a tab separator when it begins
 * with a tab. Any other first line, including a "^PLATFORM" line that begins with neither, makes
 * doImport return null.
 */
package com.zalvevio.main.base.experiment.io;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;

public class ExpressionArrayDataImportPlugin extends ImportPlugin {


	public static final String PLUGIN_GROUP = "free";

	public ExpressionArrayDataImportPlugin() {
		super();
	}

	@Override
	public ClcFileFilter createFileFilter() {
		return new AffymetrixMetricsPivotFilter();
	}

	@Override
	public ClcObject[] doImport(BufferedInputStream bis, String inputFileName,	Activity activity) throws IOException, ParseException, PersistenceException {
		
		// We do not know which type of file yet, so we check and once we have it we can choose
		// the right plugin and re-use its importMethod.
		
		bis.mark(100);
		BufferedReader br = new BufferedReader(new InputStreamReader(bis));
		String firstLine = br.readLine();

		if (firstLine.contains("Metrics")) {
			MetricsImportPlugin mip = new MetricsImportPlugin();
			// reset() moves bis back to the mark set before the first line was read, so the
			// delegate parses the file from its start, header line included.
			bis.reset();
			return mip.doImport(bis, inputFileName, activity);
		}


		// The "Metrics" test runs first, so a line containing both "Metrics" and "^PLATFORM" is
		// imported as metrics.
		if (firstLine.contains("^PLATFORM")) {
			if (firstLine.startsWith(",")) {
				PivotImportPlugin mip = new PivotImportPlugin("\",\"");
				bis.reset();
				return mip.doImport(bis, inputFileName, activity);
			}
			if (firstLine.startsWith("\t")) {
				PivotImportPlugin mip = new PivotImportPlugin("\t");
				bis.reset();
				return mip.doImport(bis, inputFileName, activity);
			}
		}

		return null;
	}

	public String getName() {
		return "Expression Array: Affymetrix metrics and pivot file importer";
	}

	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return "expressionarray";
	}

}
