/*
 * File filter for GCG sequence files, matched by the gcg extension or by content that sniffs as
 * gcg.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class GcgFileFilter extends ClcFileFilter {


  public GcgFileFilter() {
    super(new String[]{"gcg"}, "GCG sequence (protein/nucleotide) (.gcg)");
  }

  public boolean accept(File file) {

    // This runs before the extension test, so the content is sniffed even for files named .gcg.
    ImportExportFileFormat fileFormat = FileFormatSniffer.guessFileFormat(file);
    return super.accept(file) || fileFormat == ImportExportFileFormat.gcg;


  }
}
