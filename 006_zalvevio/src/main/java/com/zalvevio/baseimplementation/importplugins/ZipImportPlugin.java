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
 * Import plugin for archive files. The import itself yields no objects.
 */
public class ZipImportPlugin extends ImportPlugin {

   /**
    * Creates the file filter for this plugin.
    */
   public ClcFileFilter createFileFilter() {
      // Files ending in zip, gz or tar are accepted. The description lists the same three.
      return new ClcFileFilter(new String[] { "zip", "gz", "tar" }, "Archive file (.zip, .gz, .tar)");
   }

   @Override
   public ClcObject[] doImport(BufferedInputStream stream, String filename, Activity measurer) throws IOException, ParseException,
          PersistenceException {
      // Returns null rather than an empty array, so callers must handle a null result.
      return null;
   }

   /**
    * @return The name of this plugin.
    */
   @Override
   public String getName() {
      return "Zip Importer";
   }

   /**
    * @return The version of this plugin.
    */
   @Override
   public double getVersion() {
      return 1.0;
   }

   /**
    * @see com.zalvevio.api.base.io.ImportPlugin#getClassKey()
    */
   @Override
   public String getClassKey() {
      return "zip";
   }
}
