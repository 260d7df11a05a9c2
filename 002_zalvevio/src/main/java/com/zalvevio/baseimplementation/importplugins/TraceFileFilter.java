/*
 * File filter for sequencing trace files, matched by one of seven listed extensions or by content
 * that sniffs as trace.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class TraceFileFilter extends ClcFileFilter {

  public TraceFileFilter() {
       // The description names only the four base extensions, while seven are listed.
       super(new String[]{"abi", "ab1", "scf", "phd","phd.1", "phd.2", "phd.3"}, "Trace files (.abi/.ab1/.scf/.phd)");
  }


  public boolean accept(File file) {
    ImportExportFileFormat fileFormat = FileFormatSniffer.guessFileFormat(file);
    return super.accept(file) || fileFormat == ImportExportFileFormat.trace;

  }
}
