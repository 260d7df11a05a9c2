package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.baseimplementation.importplugins.filters.GcgFilter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

/**
 * This importplugin will import GCG sequence files.
 * <p>
 */
public class GcgImportPlugin extends SequenceImportPlugin {
    /**
     * Creates a filter that only accepts GCG files
     */
    public ClcFileFilter createFileFilter() {
        // A new GcgFilter is created on every call.
        return new GcgFilter();
    }

    public void getSequences(BufferedInputStream stream, String fileName, SequenceConsumer consumer,
            Activity progressMeasurer) throws IOException, ParseException, PersistenceException
            {

    	// Every GCG file is parsed as protein type, whatever its content. The raw byte stream goes
    	// to GcgParser with no reader around it, and progressMeasurer is not passed on.
    	GcgParser.parse(stream,AlphabetTools.PROTEINTYPE,consumer,this.getApplicationContext());
            }


    /**
     * getclasskey method from ImportPlugin
     *
     * @return Value of property classKey.
     */
    public String getClassKey()
    {
        // Key for this plugin, distinct from the other importers in this package.
        return "gcg";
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

    /**
     * getName method from ImportPlugin
     *
     * @return Value of property name.
     */
    public String getName()
    {
        return "GCG Importer";
    }

}
