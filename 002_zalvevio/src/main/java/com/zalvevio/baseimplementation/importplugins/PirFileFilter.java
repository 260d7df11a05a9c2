/*
 * File filter for PIR files, matched by the pir extension or by content that sniffs as pir.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class PirFileFilter extends ClcFileFilter {


  public PirFileFilter() {
    super(new String[]{"pir"}, "PIR (.pir)");
  }

  public boolean accept(File file) {
      // The format is computed up front, so guessFileFormat runs for every file.
      ImportExportFileFormat fileFormat = FileFormatSniffer.guessFileFormat(file);
    return super.accept(file) || fileFormat==ImportExportFileFormat.pir;

  }
}
