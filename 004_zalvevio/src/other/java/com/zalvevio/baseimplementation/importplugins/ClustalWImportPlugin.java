/*
 * Imports a ClustalW alignment by handing the whole stream and the application context to
 * AlignmentFileImporter. It then names the result after the file and returns it as the only
 * imported object.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

/**
 * Imports ClustalW alignment files.
 */
public class ClustalWImportPlugin extends ImportPlugin {
    /**
     * Create a fileFilter for the plugin  
     */
    public ClcFileFilter createFileFilter(){
        return new ClcFileFilter(new String[]{""}, "Clustal Alignment (.aln)");
    }

    /**
     * Import the object in the given stream, with the given name.
     */
    @Override
    public ClcObject[] doImport(BufferedInputStream istream, String fileName, Activity activity)
    throws IOException, ParseException, PersistenceException
    {
        Alignment alignment = AlignmentFileImporter.importAlignment(istream, getApplicationContext());
        // The alignment takes the file name passed in, so callers must pass the name they want
        // shown.
        alignment.setName(fileName);
        return new ClcObject[]{alignment};
    }

    @Override
    public String getClassKey(){
        // This key identifies the plugin and differs from the display name returned by getName.
        return "clustalw";
    }
    
    // ---------------------------------------------------------------- 
    // Methods from Plugin
    // ---------------------------------------------------------------- 
    public double getVersion(){
        return 1.0;
    }

    public String getName(){
        return "ClustalW Importer";
    }
}
