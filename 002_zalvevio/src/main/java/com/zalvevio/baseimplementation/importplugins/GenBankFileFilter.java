/*
 * File filter for GenBank files that accepts the four listed extensions, or any file whose content
 * sniffs as genbank.
 */
package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.io.FileFormatSniffer;
import com.zalvevio.api.base.io.ImportExportFileFormat;

import java.io.File;

public class GenBankFileFilter extends ClcFileFilter {

  public GenBankFileFilter() {
    super(new String[]{"gbk", "gb", "gp", "gbff"}, "GenBank (.gbk/.gb/.gp/.gbff)");
  }

  public boolean accept(File file) {
    // Sniffing runs on every call, before the cheaper extension check.
    ImportExportFileFormat fileFormat = FileFormatSniffer.guessFileFormat(file);
    return   super.accept(file) || fileFormat==ImportExportFileFormat.genbank;
  }
}
