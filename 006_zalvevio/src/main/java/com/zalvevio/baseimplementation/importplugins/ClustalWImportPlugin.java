/*
 * Imports a Clustal alignment (.aln) by handing the whole stream and the application context to
 * ClustalParser. The resulting alignment is then named after the import name and returned as the
 * only object.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.baseimplementation.importplugins.parsers.clustal.ClustalParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

public class ClustalWImportPlugin extends ImportPlugin {

    public ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[]{"aln"}, "Clustal Alignment (.aln)");
    }

    @Override
    public ClcObject[] doImport(BufferedInputStream in,
            String name,
            Activity measurer)
            throws IOException,
            ParseException,
            PersistenceException {
        // The Activity argument is not passed to the parser.
        Alignment align = ClustalParser.parse(in, getApplicationContext());
        align.setName(name);
        return new ClcObject[]{align};
    }

    @Override
    public String getClassKey() {
        return "clustalw";
    }

    @Override
    public double getVersion() {
        return 1;
    }

    @Override
    public String getName() {
        return "ClustalW Importer";
    }
}
