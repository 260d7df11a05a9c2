/*
 * Imports a whole file as one text object named after the file, with an "Imported" history entry
 * added inside a no-undo block.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcString;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.ParseException;

/**
 * This class is responsible for importing plain text files.
 */
public class TextImportPlugin extends ImportPlugin {
   /**
    * Creates the file filter for this plugin.
    */
   public ClcFileFilter createFileFilter() {
      return new ClcFileFilter(new String[] { "txt", "text" }, "Plain Text (.txt/.text)");
   }

   @Override
   public ClcObject[] doImport(final BufferedInputStream stream, String filename, final Activity measurer) throws IOException,
          ParseException, PersistenceException {
      // The byte array is sized by what the stream reports as available and filled by a single
      // read. The stream is closed before the bytes are turned into text.
      int length = stream.available();
      byte[] bytes = new byte[length];
      stream.read(bytes);
      stream.close();
      // Decodes with the platform default charset.
      String thetext = new String(bytes);
      // Keeps only the text before the first dot, so "notes.v1.txt" becomes "notes" and ".profile"
      // becomes an empty name.
      if (filename.indexOf('.') >= 0)
         filename = filename.substring(0, filename.indexOf('.'));
      HistoryEntry henty = new HistoryEntry("Imported", getApplicationContext());
      ClcString s = new ClcString(thetext, filename);
      s.startNoUndoBlock();
      s.addHistory(henty);
      s.endNoUndoBlock();
      return new ClcObject[] { s };
   }

   /**
    * @see com.zalvevio.api.base.io.ImportPlugin#getClassKey()
    */
   @Override
   public String getClassKey() {
      return "text";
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
      return "Plain Text Importer";
   }

}
