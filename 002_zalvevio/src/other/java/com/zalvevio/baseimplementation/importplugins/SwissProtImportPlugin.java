/*
 * Import plugin that reads SwissProt files. It wraps the byte stream in a line-numbered reader and
 * hands that, with the application context, to the EMBL reader, which passes each parsed sequence
 * to the given consumer.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.ParseException;

public class SwissProtImportPlugin extends SequenceImportPlugin {
	@Override
	public ClcFileFilter createFileFilter() {
		return new SwissProtFileFilter();
	}

	@Override
	public void getSequences(BufferedInputStream practicalStream, String practicalFileName, SequenceConsumer consumer, Activity activity) throws IOException, ParseException, PersistenceException {
		// InputStreamReader without a charset decodes with the platform default.
		LineNumberReader lnr = new LineNumberReader(new InputStreamReader(practicalStream));
		EmblReader.read(lnr, consumer, getApplicationContext());
	}

	@Override
	public String getClassKey() {
		return "swissprot";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getName() {
		return "SwissProt Importer";
	}

	@Override
	public boolean isHidden() {
		// The importer is hidden whenever ProgramInfo.isCancerProduct reports true.
		return ProgramInfo.isCancerProduct();
	}
}
