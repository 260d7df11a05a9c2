/*
 * Acts as one entry point for several RNA structure formats. getSequences picks a format plugin
 * from the file name and hands the stream and consumer to a new instance of it. Matching finds the
 * extension anywhere in the name and tries ct, col, xml or rnaml, then rna. A name that matches
 * none returns with no sequences and no error.
 */
package com.zalvevio.baseimplementation.importplugins.rna;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

public class RnaStructureImportPlugin extends SequenceImportPlugin {

    public static final String PLUGIN_GROUP = "progene";


    public ClcFileFilter createFileFilter() {
        return new RnaStructureFileFilter();
    }


    @Override
    public void getSequences(BufferedInputStream fileStream, String sourceFileName, SequenceConsumer sc,
                             Activity activity) throws IOException, ParseException, PersistenceException,
            InterruptedException {

        // Order matters: "x.rnaml" also contains ".rna" but is taken by the RNAML branch first,
        // and "a.ct.col" goes to the ct reader.
        if (sourceFileName.indexOf(".ct") >= 0) {
            new CtImportPlugin().getSequences(fileStream, sourceFileName, sc, activity);
        } else if (sourceFileName.indexOf(".col") >= 0) {
            new ColImportPlugin().getSequences(fileStream, sourceFileName, sc, activity);
        } else if ((sourceFileName.indexOf(".xml") >= 0) || (sourceFileName.indexOf(".rnaml") >= 0)) {
            new RnamlImportPlugin().getSequences(fileStream, sourceFileName, sc, activity);
        } else if (ApplicationContext.DEBUGMODE && (sourceFileName.indexOf(".rna") >= 0)) {
            new RnaImportPlugin().getSequences(fileStream, sourceFileName, sc, activity);
        }
    }


    public String getName() {
        return "RNA structure importer";
    }


    public double getVersion() {
        return 1.0;
    }


    @Override
    public String getClassKey() {
        return "rna_structure";
    }
}
