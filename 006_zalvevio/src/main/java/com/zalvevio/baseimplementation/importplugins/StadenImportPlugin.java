package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.baseimplementation.importplugins.filters.StadenFilter;
import com.zalvevio.baseimplementation.importplugins.parsers.StadenParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

/**
 * This class is a man-in-the-middle between the ImportPlugin and the parser.
 */
public class StadenImportPlugin extends ImportPlugin {
   /**
    * Creates the file filter for this plugin.
    */
   public ClcFileFilter createFileFilter() {
      return new StadenFilter();
   }


   /**
    * Parsing is done by StadenParser. A non-empty result is returned as a single sequence.
    */
   @Override
   public ClcObject[] doImport(BufferedInputStream stream, String filename, Activity measurer) throws IOException, ParseException,
          PersistenceException {
      Sequence s = StadenParser.parse(stream, filename, getApplicationContext());
      // The stream is closed here once parsing has returned.
      stream.close();
      // A sequence of length 0 is reported as a ParseException at offset 0 instead of being
      // returned.
      if (s.getLength() == 0)
         throw new ParseException("Empty sequence", 0);
      else
         return new ClcObject[] { s };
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
      return "Staden Importer";
   }

   /**
    * @see com.zalvevio.api.base.io.ImportPlugin#getClassKey()
    */
   @Override
   public String getClassKey() {
      return "staden";
   }

}
