package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.baseimplementation.importplugins.filters.EmblFilter;
import com.zalvevio.baseimplementation.importplugins.parsers.SeqInputOutputTools;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.ParseException;

/**
 * This importplugin will import Embl (European Molecular Biology Laboratory)
 * sequence files.
 * <p>
 */
public class EmblImportPlugin extends SequenceImportPlugin {
    /**
     * Creates a filter that only accepts embl files
     */
    public ClcFileFilter createFileFilter() {
        return new EmblFilter();
    }

    public void getSequences(BufferedInputStream stream, String fileName, SequenceConsumer consumer,
            Activity progressMeasurer) throws IOException, ParseException, PersistenceException
            {
        // LineNumberReader counts lines as they are read. The InputStreamReader has no charset
        // argument, so bytes are decoded with the platform default charset.
        LineNumberReader in = new LineNumberReader(new InputStreamReader(stream));
        // All parsing is handed to readEmbl, which feeds each sequence to the consumer. fileName
        // and progressMeasurer are not passed on.
        SeqInputOutputTools.readEmbl(in, consumer,this.getApplicationContext());
            }


    /**
     * getclasskey method from ImportPlugin
     *
     * @return Value of property classKey.
     */
    public String getClassKey()
    {
        // Returned key for this plugin; other plugins in this package each return a different one.
        return "embl";
    }

    /**
     * getName method from ImportPlugin
     *
     * @return Value of property name.
     */
    public String getName()
    {
        return "Embl Importer";
    }

    /**
     * getVersion method from Plugin
     *
     * @return Value of property version.
     */
    public double getVersion()
    {
        return 1.0;
    }

}
