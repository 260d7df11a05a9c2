/*
 * Imports GenBank text files. The byte stream is wrapped in a line-numbering reader and passed to
 * a GenbankReader, which sends each parsed sequence straight to the given consumer. After parsing,
 * the reader's warnings are kept so that getWarnings can return them.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.io.WarningAble;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.io.parser.GenbankReader;
import com.zalvevio.baseimplementation.importplugins.filters.GenbankFilter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.ParseException;
import java.util.List;

public class GenBankImportPlugin extends SequenceImportPlugin implements WarningAble {

    /**
     * Warnings from the latest getSequences call. It is null until the first parse completes, and
     * it is replaced only after parsing returns normally.
     */
    private List<String> warnings;

    public ClcFileFilter createFileFilter() {
        return new GenbankFilter();
    }

    public void getSequences(BufferedInputStream in, String name, SequenceConsumer cons, Activity measure) throws IOException, ParseException, PersistenceException, InterruptedException {
        // InputStreamReader decodes the bytes with the platform default charset.
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(in));
        GenbankReader gbp = new GenbankReader(reader, getApplicationContext());
        gbp.setActivity(measure);
        gbp.parse(cons);
        // Warnings are read only after parse returns. If parsing throws, the field keeps the
        // previous import's warnings, or null.
        warnings = gbp.getWarnings();
    }


    public String getClassKey() {
        return "genbank";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getName() {
        return "Genbank Importer";
    }

    @Override
    public List<String> getWarnings() {
        return warnings;
    }

}
