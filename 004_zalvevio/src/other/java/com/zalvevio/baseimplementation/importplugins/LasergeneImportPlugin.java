/*
 * Lasergene sequence import plugin built on the sequence-import framework. The framework calls
 * getSequences with an open stream. The stream is read as lines and parsed by SequenceImporter,
 * which delivers each parsed sequence straight to the supplied consumer. Nothing is collected or
 * returned here. LasergeneFileFilter decides which files are offered to this importer.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.ParseException;

/**
 * ImportPlugin for Lasergene format files.
 */
public class LasergeneImportPlugin extends SequenceImportPlugin {
    //~ Methods ----------------------------------------------------------------

    public ClcFileFilter createFileFilter() {
        return new LasergeneFileFilter();
    }

    public double getVersion() {
        return 1;
    }

    @Override
    public void getSequences(BufferedInputStream stream, String name,
        SequenceConsumer consumer, Activity activity)
        throws IOException, ParseException, PersistenceException {
        // The reader uses the platform default charset. The file name and the application context
        // are passed on, so the parser can name sequences and record history. The activity
        // argument is not used.
        SequenceImporter.read(new LineNumberReader(new InputStreamReader(stream)),
            name, consumer, getApplicationContext());
    }

    @Override
    public String getClassKey() {
        return "lasergene";
    }

    public String getName() {
        return "Lasergene Importer";
    }
}
