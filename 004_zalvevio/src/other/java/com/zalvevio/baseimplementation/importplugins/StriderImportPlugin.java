/*
 * Imports DNA Strider files through the sequence-import framework. The file filter admits the
 * .strider and .str extensions. getSequences delegates all parsing to DnaStriderParser, which
 * passes each sequence to the consumer. Key, name and version identify the plugin, and the key
 * "strider" matches the first extension listed.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

/**
 * ImportPlugin for Strider format files.
 */
public class StriderImportPlugin extends SequenceImportPlugin {
    //~ Methods ----------------------------------------------------------------

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.SequenceImportPlugin#createFileFilter()
     */
    public ClcFileFilter createFileFilter() {
        // Both extensions map to the same importer. The second argument is the description shown
        // for the filter.
        return new ClcFileFilter(new String[] { "strider", "str" },
            "DNA Strider files (.str/.strider)");
    }

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.SequenceImportPlugin#getSequences(java.io.BufferedInputStream, java.lang.String, com.zalvevio.api.base.io.SequenceConsumer, com.zalvevio.api.base.process.Activity)
     */
    @Override
    public void getSequences(BufferedInputStream stream, String name,
        SequenceConsumer consumer, Activity activity)
        throws IOException, ParseException, PersistenceException {
        // The raw byte stream, the file name and the consumer are passed on together. Sequences
        // reach the caller only through the consumer, and exceptions from the parser propagate
        // unchanged. The activity argument is not forwarded.
        DnaStriderParser.readDnaStrider(stream, name, consumer, getApplicationContext());
    }

    /*
     * (non-Javadoc)
     * @see com.zalvevio.api.base.io.ImportPlugin#getClassKey()
     */
    @Override
    public String getClassKey() {
        // The key stays fixed across versions, and getVersion returns 1.
        return "strider";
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
        return "Strider Importer";
    }
}
