/*
 * File filter for SwissProt entries that accepts the swp extension or content sniffed as
 * swissprot.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class SwissProtFileFilter extends ClcFileFilter {


  public SwissProtFileFilter() {
    super(new String[]{"swp"}, "SwissProt (.swp)");
  }

  public boolean accept(File file) {
    // This is evaluated before super.accept, so sniffing runs even for files named .swp.
    ImportExportFileFormat fileFormat = FileFormatSniffer.guessFileFormat(file);
    return super.accept(file) || fileFormat == ImportExportFileFormat.swissprot;

  }
}
