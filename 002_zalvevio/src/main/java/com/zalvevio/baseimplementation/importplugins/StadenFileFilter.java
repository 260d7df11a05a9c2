/*
 * File filter for Staden sequences, matching the sdn extension or content that sniffs as staden.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class StadenFileFilter extends ClcFileFilter {

  public StadenFileFilter() {
    super(new String[]{"sdn"}, "Staden sequence (.sdn)");
  }

  public boolean accept(File file) {

    // The format is guessed before the extension test, so guessFileFormat runs for every file.
    ImportExportFileFormat fileFormat = FileFormatSniffer.guessFileFormat(file);
    return super.accept(file) || fileFormat == ImportExportFileFormat.staden;

  }
}
