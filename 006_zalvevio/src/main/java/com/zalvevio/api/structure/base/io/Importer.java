package com.zalvevio.api.structure.base.io;

import com.zalvevio.api.base.process.Activity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The classes that implement <code>Importer</code> are used to import information in varous formats.
 * <p>
 * Objects supporting this method must use the information provided by imported from the previous 
 * <code>ImportTarget</code>. The <code>ImportTarget</code> can not elect to recieve only
 * partially imported information. 
 * </p>
 * <p>
 * There can be several implementations of <code>Importer</code> for the same file format. Lightweight 
 * <code>Importer</code>s can be implemented to import only a fraction of the information, that the heavy 
 * weight <code>Importer</code>s will. 
 * </p>
 *
 */
public interface Importer {

  public void readFromFile(File file) throws IOException;

  /**
   * The name stands in for a file name, since a stream has none.
   */
  public void readFromStream(InputStream is, String name) throws IOException;
  
  public ImportTarget getImportTarget();
  
  public void setActivity(Activity activity); 
  
  /**
   * Caps how many molecules are read.
   */
  public void setMaxMoleculesToImport(int max);

  public void setSkipMoleculesWithIssues(boolean skipMoleculesWithIssues);
  
  /**
   * Meaningful only after a read in which skipping molecules with issues was turned on.
   */
  public int getSkippedMoleculesWithIssuesCount();
}
