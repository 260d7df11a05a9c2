/*
 * Imports a Clustal ".aln" alignment. It reads the raw stream with FastaClustalAlignmentReader and
 * renames the resulting alignment to objectName. The result is a one-element array. The importer
 * is hidden in the cancer product.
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
import java.text.ParseException;

public class ClustalWImportPlugin extends ImportPlugin {
    public ClcFileFilter createFileFilter() {
        return new ClcFileFilter(new String[]{"aln"}, "Clustal Alignment (.aln)");
    }

    public ClcObject[] doImport(BufferedInputStream is, String objectName, Activity activity) throws IOException, ParseException, PersistenceException {
        // The reader receives the buffered stream directly. Any charset handling is left to it,
        // and it gets the application context for its own use.
        Alignment al = FastaClustalAlignmentReader.readAlignment(is, getApplicationContext());
        al.setName(objectName);
        return new ClcObject[]{al};
    }

    public String getClassKey() {
        return "clustalw";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getName() {
        return "ClustalW Importer";
    }

    public boolean isHidden() {
        return ProgramInfo.isCancerProduct();
    }

}
