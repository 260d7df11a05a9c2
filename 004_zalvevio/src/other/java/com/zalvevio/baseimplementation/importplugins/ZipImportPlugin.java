/*
 * Registers a file filter and identity for archive files. The filter covers the zip, gz and tar
 * extensions. The import method returns null and produces no objects. The name, version and key
 * follow the same pattern as the other import plugins.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

/**
 * ImportPlugin for zip files.
 */
public class ZipImportPlugin extends ImportPlugin {
    //~ Methods ----------------------------------------------------------------

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.ImportPlugin#createFileFilter()
     */
    public ClcFileFilter createFileFilter() {
        // Three extensions are listed. The second argument is the description shown for the
        // filter.
        return new ClcFileFilter(new String[] { "zip", "gz", "tar" },
            "Archive file (.zip, .gz, .tar)");
    }

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.ImportPlugin#doImport(java.io.BufferedInputStream, java.lang.String, com.zalvevio.api.base.process.Activity)
     */
    @Override
    public ClcObject[] doImport(BufferedInputStream stream, String name,
        Activity activity) throws IOException, ParseException, PersistenceException {
        // doImport returns null, not an empty array, so a caller that uses the result must check
        // for null. The stream is neither read nor closed here.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.ImportPlugin#getName()
     */
    public String getName() {
        return "Zip Importer";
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
     * @see com.zalvevio.api.base.io.ImportPlugin#getClassKey()
     */
    @Override
    public String getClassKey() {
        // The key is "zip" for all three extensions in the filter.
        return "zip";
    }
}
