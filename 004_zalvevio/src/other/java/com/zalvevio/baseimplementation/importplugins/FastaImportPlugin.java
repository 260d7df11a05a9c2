/*
 * Imports sequences from FASTA text by passing the stream, wrapped in an InputStreamReader with
 * the platform default charset, to FastaReader.parse along with the consumer and the activity. The
 * two entry points differ only in the last argument. parseSequences forwards the caller's long
 * value. getSequences passes -1L. The file filter is a new FastaFileFilter on each call.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.io.parser.FastaReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;

public class FastaImportPlugin extends SequenceImportPlugin {

    public static final String PLUGIN_GROUP = "free";

    public ClcFileFilter createFileFilter() {
		return new FastaFileFilter();
	}

    /**
     * The long u is passed to FastaReader.parse unchanged.
     */
    public void parseSequences(BufferedInputStream bis, String f, SequenceConsumer c, Activity a, long u)
    throws IOException, ParseException, PersistenceException, InterruptedException {
        // f is ignored
        FastaReader.parse(new InputStreamReader(bis),c,a,u);
	}

    @Override
    public void getSequences(BufferedInputStream bis, String f, SequenceConsumer c, Activity a)
    throws IOException, ParseException, PersistenceException, InterruptedException {
        FastaReader.parse(new InputStreamReader(bis),c,a,-1L);
    }

    @Override
    public String getClassKey() {
        return "fasta";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getName() {
        return "Fasta Importer";
    }

    public static final int UNOBFUSCATED = 0;

}
