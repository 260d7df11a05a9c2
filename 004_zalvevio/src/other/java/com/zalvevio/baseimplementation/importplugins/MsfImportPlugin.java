/*
 * Imports a GCG MSF file as one alignment. The ClcFileFilter limits candidates to the .msf
 * extension. doImport hands the whole decoded stream to MsfAlignmentReader, renames the parsed
 * alignment after the imported file, and returns it as a one-element array. The remaining methods
 * return the fixed key, name and version that identify this importer.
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
import java.io.InputStreamReader;
import java.text.ParseException;

/**
 * ImportPlugin for importing GCG Msf alignments.
 */
public class MsfImportPlugin extends ImportPlugin {
    //~ Methods ----------------------------------------------------------------

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.ImportPlugin#createFileFilter()
     */
    public ClcFileFilter createFileFilter() {
        // Only the extension "msf" is listed. The second argument is the description shown for the
        // filter.
        return new ClcFileFilter(new String[] { "msf" },"GCG Alignment (.msf)");
    }
    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.ImportPlugin#doImport(java.io.BufferedInputStream, java.lang.String, com.zalvevio.api.base.process.Activity)
     */
    @Override
    public ClcObject[] doImport(BufferedInputStream stream, String name,
        Activity activity) throws IOException, ParseException, PersistenceException {
        // The parser reads the whole stream through a default-charset reader. Any IOException or
        // ParseException it raises goes straight to the caller, and no partial alignment is
        // returned.
        Alignment msfLignment =
            MsfAlignmentReader.parse(new InputStreamReader(stream),
                getApplicationContext());
        // The name given by the parser is replaced by the file name passed in, extension included.
        msfLignment.setName(name);
        // Each MSF file always yields exactly one object.
        return new ClcObject[] { msfLignment };
    }
    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.ImportPlugin#getClassKey()
     */
    @Override
    public String getClassKey() {
        return "msf";
    }
    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.ImportPlugin#getVersion()
     */
    public double getVersion() {
        return 1;
    }
    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.ImportPlugin#getName()
     */
    public String getName() {
        return "Msf Importer";
    }
}
