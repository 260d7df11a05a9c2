/*
 * File filter for Phylip alignments that accepts the phy extension or content sniffed as phylip.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class PhylipFileFilter extends ClcFileFilter {


  public PhylipFileFilter() {
    super(new String[]{"phy"}, "Phylip Alignment (.phy)");
  }

  public boolean accept(File file) {
    // Sniffing happens before the extension check, so guessFileFormat is called for every file.
    ImportExportFileFormat fileFormat = FileFormatSniffer.guessFileFormat(file);
    return super.accept(file) ||  fileFormat == ImportExportFileFormat.phylip;

  }
}
