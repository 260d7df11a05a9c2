package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.SequenceConsumer;
import com.zalvevio.api.base.io.SequenceImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.baseimplementation.importplugins.parsers.DnaStriderParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

/**
 * This class is a man-in-the-middle between the ImportPlugin and the parser.
 *
 * @see DnaStriderParser
 */
public class StriderImportPlugin extends SequenceImportPlugin {
   /**
    * Creates the file filter for this plugin.
    */
   public ClcFileFilter createFileFilter() {
      // Files ending in "strider" or "str" are accepted. The description text lists the same two
      // extensions and must be kept in step with them.
      return new ClcFileFilter(new String[] { "strider", "str" }, "DNA Strider files (.str/.strider)");
   }

   /**
    * All parsing is done by DnaStriderParser.readFile. Results reach the caller through the
    * consumer, and this method does not close the stream.
    */
   public void getSequences(BufferedInputStream stream, String filename, SequenceConsumer consumer, Activity progressMeasurer)
       throws IOException, ParseException, PersistenceException {
      DnaStriderParser.readFile(stream, filename, consumer, getApplicationContext());
   }

   /**
    * @see com.zalvevio.api.base.io.SequenceImportPlugin#getClassKey()
    */
   @Override
   public String getClassKey() {
      return "strider";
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
      return "Strider Importer";
   }

}
