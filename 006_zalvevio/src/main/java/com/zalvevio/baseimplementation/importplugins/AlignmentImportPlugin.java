/*
 * Imports a file accepted by PhylipFilter as a single alignment. The stream is parsed by
 * PhylipAlignParser with the application context, renamed to the suggested name and returned in a
 * one-element array.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.baseimplementation.importplugins.filters.PhylipFilter;
import com.zalvevio.baseimplementation.importplugins.parsers.phylip.PhylipAlignParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;

public class AlignmentImportPlugin extends ImportPlugin {


    public ClcFileFilter createFileFilter() {
        return new PhylipFilter();
    }

    public ClcObject[] doImport(BufferedInputStream input, String name, Activity activity) throws IOException, ParseException, PersistenceException{
        // InputStreamReader decodes the stream with the platform default charset. The activity is
        // not used here, so no progress or cancellation is checked during parsing.
        Alignment alignment = PhylipAlignParser.parse(new InputStreamReader(input), getApplicationContext());
        alignment.setName(name);
        return new ClcObject[] {alignment};
    }

    public String getClassKey() {
        return "phylib";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getName() {
        return "Phylip Importer";
    }
}
