/*
 * Picks an importer for expression array text by reading the first line and then hands the whole
 * stream to it. A first line containing "Metrics" goes to MetricsImportPlugin. One containing
 * "^PLATFORM" goes to PivotImportPlugin, with a quoted-comma separator if it starts with a comma
 * or a tab separator if it starts with a tab. Any other first line, or an empty stream, yields
 * null.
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

    public ClcFileFilter createFileFilter() {
        return new ExpressionArrayDataFileFilter();
    }

    @Override
    public ClcObject[] doImport(BufferedInputStream stream, String name, Activity measurer) throws IOException, ParseException,
	    PersistenceException {
	// The mark lets reset rewind to the start after the first line is read, so the chosen plugin
	// sees the file from its first byte; 100 is the read-ahead limit given to mark.
	stream.mark(100);
	final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
	final String firstLine = bufferedReader.readLine();
	if (firstLine == null) {
	    return null;
	}
	
	if(firstLine.contains("Metrics")){
	    final MetricsImportPlugin mip = new MetricsImportPlugin();
	    stream.reset();
	    return mip.doImport(stream, name, measurer);
	} else if(firstLine.contains("^PLATFORM")){
	    if(firstLine.startsWith(",")){
		final PivotImportPlugin piv = new PivotImportPlugin("\",\"");
		stream.reset();
		return piv.doImport(stream, name, measurer);
	    } else if(firstLine.startsWith("\t")){
		final PivotImportPlugin piv = new PivotImportPlugin("\t");
		stream.reset();
		return piv.doImport(stream, name, measurer);
	    }
	}
	
	return null;
    }

    @Override
    public String getName() {
	return "Expression Array: Affymetrix metrics and pivot file importer";
    }



    @Override
    public double getVersion() {
	return 1;
    }

    @Override
    public String getClassKey() {
	return "expressionarray";
    }
}
