/*
 * Imports a PHYLIP alignment file through the PHYLIP file filter. The stream is wrapped in a
 * reader using the platform default charset and handed to PhylipParser. The returned alignment is
 * renamed to objectName. Parse failures propagate to the caller as ParseException or IOException.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;

public class AlignmentImportPlugin extends ImportPlugin {
    public ClcFileFilter createFileFilter() {
        return new PhylipFileFilter();
    }

    public ClcObject[] doImport(BufferedInputStream is, String objectName, Activity activity) throws IOException, ParseException, PersistenceException {

        // The parser adds history entries before this rename, so those entries are recorded under
        // the parser's name, not objectName.
        Alignment al = PhylipParser.parsePhylip(new InputStreamReader(is),getApplicationContext());
        al.setName(objectName);
        return new ClcObject[]{ al };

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

    public boolean isHidden() {
        return ProgramInfo.isCancerProduct();
    }
}
