/*
 * File filter for Newick trees, matching the nwk or newick extensions, or content that sniffs as
 * newick.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class NewickFileFilter extends ClcFileFilter  {

  public NewickFileFilter() {
    super(new String[]{"nwk", "newick"}, "Newick (.nwk/.newick)");
  }

  public boolean accept(File file) {
    // Sniffing runs on every call, even when the extension alone would accept the file.
    ImportExportFileFormat imp = FileFormatSniffer.guessFileFormat(file);
    return super.accept(file) ||  imp==ImportExportFileFormat.newick ;
  }
}
