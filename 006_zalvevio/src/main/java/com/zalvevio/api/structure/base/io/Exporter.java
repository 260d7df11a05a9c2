package com.zalvevio.api.structure.base.io;

import com.zalvevio.api.base.process.Activity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The classes that implement <code>Exporter</code> are used to export information in various formats.
 * <p>
 * Objects supporting this method must use the information provided by the current <code>ImportTarget</code>
 * to define the exported information. The <code>ExportTarget</code> can not elect to recieve only
 * partially exported information. 
 * </p>
 * <p>
 * There can be several implementations of Exporter for the same file format. Lightweight Exporters
 * can be implemented to export only a fraction of the information, that the heavy weight exporters
 * will. 
 * </p>
 *
 */
public interface Exporter {

  /**
   * The output receives everything from the current target; the target cannot choose to get only
   * part of it.
   */
  public void writeToStream(OutputStream os) throws IOException;
  
  public void writeToFile(File file) throws IOException;
  
  /**
   * The target set here is what writeToStream and writeToFile export.
   */
  public void setExportTarget(ExportTarget target);
  
  public void setActivity(Activity activity); 
  
  public Activity getActivity();

}
