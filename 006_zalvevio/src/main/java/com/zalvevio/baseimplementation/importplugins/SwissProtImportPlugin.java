package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.baseimplementation.importplugins.filters.SwissProtFilter;
import com.zalvevio.baseimplementation.importplugins.parsers.SeqInputOutputTools;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.ParseException;

/**
 * This class is a midleman between the ImportPlugin and the parser.
 */
public class SwissProtImportPlugin extends SequenceImportPlugin {
   /**
    * Creates the file filter for this plugin.
    */
   public ClcFileFilter createFileFilter() {
      return new SwissProtFilter();
   }

   
   /**
    * Parsing is done by SeqInputOutputTools.readSwissProt, which hands sequences to the consumer.
    * This method does not close the stream.
    */
   public void getSequences(BufferedInputStream stream, String filename, SequenceConsumer consumer, Activity progressMeasurer)
       throws IOException, ParseException, PersistenceException {
      // The stream is decoded with the platform default charset and wrapped in the
      // LineNumberReader that readSwissProt takes.
      LineNumberReader reader = new LineNumberReader(new InputStreamReader(stream));
      SeqInputOutputTools.readSwissProt(reader, consumer, getApplicationContext());
   }

   /**
    * @see com.zalvevio.api.base.io.SequenceImportPlugin#getClassKey()
    */
   @Override
   public String getClassKey() {
      return "swissprot";
   }

   /**
    * @return The version of this plugin.
    */
   @Override
   public double getVersion() {
      return 1.0;
   }

   /**
    * @return The name of this plugin.
    */
   @Override
   public String getName() {
      return "SwissProt Importer";
   }

}
